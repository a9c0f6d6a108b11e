/*
 * Drives a serial-attached module with text AT commands and keeps what it reads back in public
 * fields. Each cmd method passes cmdSendCheck, empties pending input, sends one command, sets
 * isBusy and registers a read callback. The callback clears isBusy, trims the reply with
 * preProcess, parses it into fields and reports true or false to the caller's DevCmdCB. Only one
 * command may be outstanding, so multi-step jobs such as readConfig and updateNetWorkState start
 * each next command from inside the previous callback. cmdGetinCmd sets inCmd, and an empty reply
 * or cmdRestart clears it.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialItf;
import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

public class Device {

	/**
	 * Serial settings as last read by cmdReadUart or to be written by cmdSetUart; clear sets them
	 * to 115200, 8, 1 and "None".
	 */
	public int uart_baudrate;
	public int uart_databits;
	public int uart_stopbits;
	public String uart_parity;
	
	/**
	 * One record per socket id "A", "B" and "C"; the socket and TCP link commands pick one by that
	 * id string, and clear replaces all three with new objects.
	 */
	public DevSocket socketA = new DevSocket();
	public DevSocket socketB = new DevSocket();
	public DevSocket socketC = new DevSocket();
	
	/**
	 * Filled from the parameter part of the AT+CIMI, AT+CCID, AT+GSLQ and AT+WANN replies;
	 * updateNetWorkState skips the first two reads when cimi_string is numeric.
	 */
	public String cimi_string;
	public String gcid_number;
	public String network_state;
	public int network_rsi;
	public String wanIp;
	
	/**
	 * Heartbeat settings written by cmdSetHeartBeat and read by cmdReadHeartBeat; all three drop
	 * to zero or empty when the module reports fewer than three fields.
	 */
	public int heartBeatTime = 0;
	public int heartBeatLen = 0;
	public String heartBeatStr = "";
	
	/**
	 * Login settings; a loginLen of zero is sent as "None", and a one-field reply reads back as
	 * zero and empty.
	 */
	public int loginLen = 0;
	public String loginData = "";
	
	/**
	 * Set by cmdVersion from the parameter part of the AT+VER reply; null until then.
	 */
	public String version;
	
	public String pcCOM;
	public int pcBaudrate;
	public int pcDatabits;
	public int pcStopbits;
	public String pcParity;
	
	/**
	 * True from the moment a command is sent until its read callback runs; cmdSendCheck refuses
	 * every command while it is set.
	 */
	boolean isBusy = false;
	/**
	 * Set once cmdGetinCmd gets a confirming reply; cleared by reset, by cmdRestart and by any
	 * command whose read returns an empty buffer.
	 */
	boolean inCmd = false;
	
	/**
	 * First argument given to uartRead for every AT command here; cmdGetinCmd passes 1 instead.
	 */
	private static final int readTimeout = 6;
	
	/**
	 * Restores serial defaults and empties the identity and network fields; heartbeat, login,
	 * version and the pc fields keep their values. Because the sockets become new objects, any
	 * reference to an old socket held elsewhere no longer follows this device.
	 */
	public void clear() {
		uart_baudrate = 115200;
		uart_databits = 8;
		uart_stopbits = 1;
		uart_parity = "None";
		socketA = new DevSocket();
		socketB = new DevSocket();
		socketC = new DevSocket();
		cimi_string = "";
		gcid_number = "";
		network_state = "";
		network_rsi = 0;
		wanIp = "";
	}
	
	/**
	 * Clears both state flags and sends nothing to the module; a read still pending will set
	 * isBusy false again when its callback runs.
	 */
	public void reset() {
		isBusy = false;
		inCmd = false;
	}
	
	/**
	 * Refreshes network status. When cimi_string already parses as a number the identity reads are
	 * skipped; otherwise AT+CIMI and then AT+CCID run first, and a failure at either step ends
	 * with cb(false) after a log line.
	 */
	public void updateNetWorkState(DevCmdCB cb) {
		// Checked up front so that a busy or unconnected port reports failure before cimi_string
		// is examined; each chained command checks again.
		if (cmdSendCheck(cb)) {
			if (EUtil.isNumber(cimi_string))
				_updateNetWorkState(cb);
			else {
				// The next command starts inside this callback, after the reply handler has
				// already cleared isBusy, so its own cmdSendCheck passes.
				cmdReadCimi(new DevCmdCB() {
					@Override
					public void cb(boolean state) {
						if (state) {
							cmdReadGcid(new DevCmdCB() {
								@Override
								public void cb(boolean state) {
									if (state) {
										_updateNetWorkState(cb);
									} else {
										ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadGcid failed!");
										cmdCallback(cb, false);
									}
								} } );
						} else {
							ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadCimi failed!");
							cmdCallback(cb, false);
						}
					} } );
			}
		}
	}
	
	/**
	 * Reads AT+GSLQ and then AT+WANN; cb(true) comes only after both succeed, and the first
	 * failure logs its step and gives cb(false).
	 */
	public void _updateNetWorkState(DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			cmdReadGslq(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if (state) {
						cmdReadWann(new DevCmdCB() {
							@Override
							public void cb(boolean state) {
								if (state) {
									ELog.Log(ELog.SCREENLOG, "updateNetWorkState::End!");
									cmdCallback(cb, true);
								} else {
									ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadWann failed!");
									cmdCallback(cb, false);
								}
							} } );
					} else {
						ELog.Log(ELog.SCREENLOG, "updateNetWorkState::cmdReadGslq failed!");
						cmdCallback(cb, false);
					}
				} } );
		}
	}
	
	/**
	 * Reads the whole configuration in fixed order: UART, sockets A, B and C, CIMI, CCID, GSLQ,
	 * WANN, TCP link A, B and C, heartbeat, then login. Each step starts in the callback of the
	 * one before. The first failure logs its step and ends the chain with cb(false); fields filled
	 * by earlier steps keep their new values.
	 */
	public void readConfig(DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			cmdReadUart(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if (state) {
						// The socket id is the second argument, after the callback, so A, B and C
						// are read in that order through nested calls.
						cmdReadSocket(new DevCmdCB() {
							@Override
							public void cb(boolean state) {
								if (state) {
									cmdReadSocket(new DevCmdCB() {
										@Override
										public void cb(boolean state) {
											if (state) {
												cmdReadSocket(new DevCmdCB() {
													@Override
													public void cb(boolean state) {
														if (state) {
															cmdReadCimi(new DevCmdCB() {
																@Override
																public void cb(boolean state) {
																	if (state) {
																		cmdReadGcid(new DevCmdCB() {
																			@Override
																			public void cb(boolean state) {
																				if (state) {
																					cmdReadGslq(new DevCmdCB() {
																						@Override
																						public void cb(boolean state) {
																							if (state) {
																								cmdReadWann(new DevCmdCB() {
																									@Override
																									public void cb(boolean state) {
																										if (state) {
																											// TCP link flags are read for A, B and C only after
																											// the network reads have succeeded.
																											cmdReadTcpLink(new DevCmdCB() {
																												@Override
																												public void cb(boolean state) {
																													if (state) {
																														cmdReadTcpLink(new DevCmdCB() {
																															@Override
																															public void cb(boolean state) {
																																if (state) {
																																	cmdReadTcpLink(new DevCmdCB() {
																																		@Override
																																		public void cb(boolean state) {
																																			if (state) {
																																				cmdReadHeartBeat(new DevCmdCB() {
																																					@Override
																																					public void cb(boolean state) {
																																						if (state) {
																																							// Login is the last step, so cb(true) here means
																																							// every earlier read succeeded.
																																							cmdReadLogin(new DevCmdCB() {
																																								@Override
																																								public void cb(boolean state) {
																																									if (state) {
																																										ELog.Log(ELog.SCREENLOG, "readConfig::End!");
																																										cmdCallback(cb, true);
																																									} else {
																																										ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadLogin failed!");
																																										cmdCallback(cb, false);
																																									} 
																																								} } );
																																						} else {
																																							ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadHeartBeat failed!");
																																							cmdCallback(cb, false);
																																						} 
																																					} } );
																																			} else {
																																				ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadTcpLink C failed!");
																																				cmdCallback(cb, false);
																																			} 																																					
																																		} } , "C" );
																																} else {
																																	ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadTcpLink B failed!");
																																	cmdCallback(cb, false);
																																} 																																					
																															} } , "B" );
																													} else {
																														ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadTcpLink A failed!");
																														cmdCallback(cb, false);
																													} 																																					
																												} } , "A" );
																										} else {
																											ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadWann failed!");
																											cmdCallback(cb, false);
																										} 
																									} } );
																							} else {
																								ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadGslq failed!");
																								cmdCallback(cb, false);
																							} 
																						} } );
																				} else {
																					ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadGcid failed!");
																					cmdCallback(cb, false);
																				} 
																			} } );
																	} else {
																		ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadCimi failed!");
																		cmdCallback(cb, false);
																	} 
																} } );
														} else {
															ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadSocket C failed!");
															cmdCallback(cb, false);
														} 
													} } , "C" );
											} else {
												ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadSocket B failed!");
												cmdCallback(cb, false);
											} 
										} } , "B" );
								} else {
									ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadSocket A failed!");
									cmdCallback(cb, false);
								} 
							} } , "A" );
					} else {
						ELog.Log(ELog.SCREENLOG, "readConfig::cmdReadUart failed!");
						cmdCallback(cb, false);
					} 
				} } );
		}
	}
	
	public boolean isIncmd() {
		return inCmd;
	}
	
	/**
	 * Copies the serial, socket and identity/network values from src; wanIp, version, heartbeat,
	 * login, the pc settings and both state flags are not copied. Socket data goes through
	 * DevSocket.copy into this device's existing socket objects, whose references stay unchanged.
	 */
	public void copy(Device src) {
		uart_baudrate = src.uart_baudrate;
		uart_databits = src.uart_databits;
		uart_stopbits = src.uart_stopbits;
		uart_parity = src.uart_parity;
		socketA.copy(src.socketA);
		socketB.copy(src.socketB);
		socketC.copy(src.socketC);
		cimi_string = src.cimi_string;
		gcid_number = src.gcid_number;
		network_state = src.network_state;
		network_rsi = src.network_rsi;
	}
	
	/**
	 * Builds a fresh Device and fills it through copy, so every field copy skips keeps a new
	 * instance's value, e.g. heartBeatStr is empty and version and wanIp are null.
	 */
	@Override
	public Device clone() {
		Device cln = new Device();
		cln.copy(this);
		
		return cln;
	}
	
	/**
	 * Asks the module to enter command mode. After "+++" it reads with timeout 1 and read argument
	 * 1. An "a" reply is answered with "a", and a second reply starting "+ok" sets inCmd. An exact
	 * "+++" reply is answered with a newline and also sets inCmd. Any other reply fails.
	 */
	public void cmdGetinCmd(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "+++";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			// Pending input is emptied before the send so the read sees only the reply to this
			// command.
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());

			isBusy = true;
			itf.uartRead(1, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						cmdCallback(cb, false);
					} else {
						// No preProcess here: the reply must equal "a" or "+++" exactly, so any
						// extra character means failure.
						String strRpl = EUtil.getString(buffer);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);

						if (strRpl.equals("a")) {
							String cmd = "a";
							ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
							// The second send is not preceded by uartReadClean; its read follows
							// straight after.
							itf.uartSend(cmd.getBytes(), cmd.length());
							isBusy = true;
							itf.uartRead(1, new SerialReadCB() {
								@Override
								public void cb(ByteBuffer buffer) {
									isBusy = false;
									// An empty buffer here fails without clearing inCmd, unlike
									// the AT command handlers.
									if (buffer.remaining() == 0) {
										ELog.Log(ELog.SCREENLOG, "RPL:" + "Failed!");
										cmdCallback(cb, false);
									} else {
										String strRpl = EUtil.getString(buffer);
										ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
										if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
											inCmd = true;
											cmdCallback(cb, true);
										} else {
											 cmdCallback(cb, false);
										}
									}
								}
							}, 1);
						} else if (strRpl.equals("+++")) {
							// inCmd is set and success is reported without waiting for any reply
							// to this newline.
							String cmd = "\n";
							itf.uartSend(cmd.getBytes(), cmd.length());
							inCmd = true;
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, 1);
		}
	}
	
	/**
	 * Reads the serial settings with AT+UART. The parameter must split into exactly five
	 * comma-separated fields; the first four are stored and the fifth is split off but not kept.
	 * Any other count, or a reply without "+ok=", gives cb(false) and leaves the fields unchanged.
	 */
	public void cmdReadUart(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+UART\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			// The third argument is the command length plus three, 11 for this eight-character
			// command; every AT read here follows the same rule.
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					// isBusy is cleared before anything else so that a command started from cb can
					// pass cmdSendCheck.
					isBusy = false;
					// An empty buffer counts as no reply; besides failing, it clears inCmd, so
					// isIncmd returns false afterwards.
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						// preProcess drops anything before the first "+ok" and returns an empty
						// string when there is none, which then fails the length test.
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							// The parameter lies between the four-character prefix and the last
							// four characters, e.g. "+ok=9600,8,1,None,NFC" plus four trailing
							// characters gives "9600,8,1,None,NFC", which splits into five fields.
							String strPara = strRpl.substring(4, strRpl.length()-4);
							String[] splits = strPara.split(",");
							if (splits.length == 5) {
								// A non-numeric field makes Integer.parseInt throw from inside
								// this callback, after isBusy was cleared and before cb is called.
								uart_baudrate = Integer.parseInt(splits[0]);
								uart_databits = Integer.parseInt(splits[1]);
								uart_stopbits = Integer.parseInt(splits[2]);
								uart_parity = splits[3];
								
								cmdCallback(cb, true);
							} else {
								cmdCallback(cb, false);
							}
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Writes the four serial fields with a fixed "NFC" fifth field, e.g.
	 * "AT+UART=115200,8,1,None,NFC\n". Any reply starting "+ok" counts as success; the settings
	 * are not read back afterwards.
	 */
	public void cmdSetUart(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+UART=" + uart_baudrate + ","
					+ uart_databits + ","
					+ uart_stopbits + ","
					+ uart_parity + ",NFC\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads one socket with "AT+SOCK" plus the id, e.g. "AT+SOCKB\n". The parameter must hold four
	 * fields, or one for an unused socket. Protocol "None" sets port to zero and empties ip and
	 * mode.
	 */
	public void cmdReadSocket(final DevCmdCB cb, final String sockId) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+SOCK" + sockId + "\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							String[] splits = strPara.split(",");
							// Four fields give protocol, port, ip and mode in that order; a single
							// field has to be "None", since any other protocol goes on to read
							// fields 1 to 3.
							if (splits.length == 4 || splits.length == 1) {
								DevSocket sock = null;
								if (sockId.equals("A"))
									sock = socketA;
								else if (sockId.equals("B"))
									sock = socketB;
								else if (sockId.equals("C"))
									sock = socketC;
								else {
									// An id other than "A", "B" or "C" fails here after isBusy has
									// been cleared, and no socket changes.
									cmdCallback(cb, false);
									return;
								}
								
								sock.protocol = splits[0];
								if (!sock.protocol.equals("None")) {
									sock.port = Integer.parseInt(splits[1]);
									sock.ip = splits[2];
									sock.mode = splits[3];
								} else {
									sock.port = 0;
									sock.ip = "";
									sock.mode = "";
								}
								
								cmdCallback(cb, true);
							} else {
								cmdCallback(cb, false);
							}
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Writes one socket from its fields. The id is checked before cmdSendCheck, and any id other
	 * than "A", "B" or "C" returns at once without calling cb. "None" sends only the protocol, UDP
	 * adds port and ip, and every other protocol also adds mode; e.g. UDP on port 5000 for socket
	 * B gives "AT+SOCKB=UDP,5000," then the ip and a newline.
	 */
	public void cmdSetSocket(final DevCmdCB cb, final String sockId) {
		DevSocket sock = null;
		if (sockId.equals("A"))
			sock = socketA;
		else if (sockId.equals("B"))
			sock = socketB;
		else if (sockId.equals("C"))
			sock = socketC;
		else
			return;
		
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+SOCK" + sockId + "=" + sock.protocol;
			if (sock.protocol.equals("None"))
				cmd += "\n";
			else {
				if (sock.protocol.equals("UDP")) {
					cmd += ","
						+ sock.port + ","
						+ sock.ip + "\n";
				} else {
					cmd += ","
						+ sock.port + ","
						+ sock.ip + ","
						+ sock.mode + "\n";
				}
			}
			
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			// The count passed is the byte length of the encoded command, so it matches the array
			// even when ip or mode hold characters that take more than one byte.
			itf.uartSend(cmd.getBytes(), cmd.getBytes().length);
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads AT+CIMI and stores the whole parameter in cimi_string without checking its format;
	 * updateNetWorkState later tests it with EUtil.isNumber.
	 */
	public void cmdReadCimi(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+CIMI\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							cimi_string = strPara;
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Sends AT+CCID and stores its parameter in gcid_number; a reply without "+ok=" leaves the
	 * field unchanged and fails.
	 */
	public void cmdReadGcid(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+CCID\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							gcid_number = strPara;
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads AT+GSLQ. Two fields set network_state and network_rsi, the second passed through
	 * EUtil.removeHeadBlank before parsing. Any other field count still reports success and leaves
	 * both fields as they were, whereas GslqReadCB fails in that case.
	 */
	public void cmdReadGslq(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+GSLQ\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							String[] splits = strPara.split(",");
							if (splits.length == 2) {
								network_state = splits[0];
								network_rsi = Integer.parseInt(EUtil.removeHeadBlank(splits[1]));
								
								cmdCallback(cb, true);
							} else {
								cmdCallback(cb, true);
							}
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads AT+WANN and stores its parameter in wanIp; a reply without "+ok=" fails and keeps the
	 * old value.
	 */
	public void cmdReadWann(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+WANN\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							wanIp = strPara;
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads the TCP link flag for one socket, e.g. "AT+TCPALK\n" for socket A. Only the exact
	 * parameter "on" sets tcpLink true; any other text sets it false.
	 */
	public void cmdReadTcpLink(final DevCmdCB cb, final String sockId) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+TCP" + sockId + "LK" + "\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							boolean lk = strPara.equals("on");
							// An id other than "A", "B" or "C" changes no socket but still reports
							// success.
							if (sockId.equals("A"))
								socketA.tcpLink = lk;
							else if (sockId.equals("B"))
								socketB.tcpLink = lk;
							else if (sockId.equals("C"))
								socketC.tcpLink = lk;
							
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Sends AT+RELD; success means the reply starts with "+ok" after preProcess. No fields change
	 * here.
	 */
	public void cmdReload(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+RELD\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Sends AT+UPGRADE; any non-empty reply counts as success, even one without "+ok", because the
	 * reply is only logged.
	 */
	public void cmdUpgrade(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+UPGRADE\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						cmdCallback(cb, true);
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads AT+VER and stores its parameter in version; a reply without "+ok=" fails and leaves
	 * version unchanged.
	 */
	public void cmdVersion(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+VER\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							version = strPara;
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Sends the bare "AT+" command and succeeds on a reply starting "+ok"; no fields are read or
	 * changed.
	 */
	public void cmdEmpty(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * The heartbeat string is sent as it is; read back, it is all that follows the second comma.
	 */
	public void cmdSetHeartBeat(final DevCmdCB cb) {
		// The line joins time, length and string, e.g. time 30, length 4 and "ping" give
		// "AT+HEART=30,4,ping\n". heartBeatLen is sent as stored and not compared with the string.
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+HEART=" + heartBeatTime
					+ "," + heartBeatLen
					+ "," + heartBeatStr + "\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			// Byte length again, so the count fits heartBeatStr even with multi-byte characters.
			itf.uartSend(cmd.getBytes(), cmd.getBytes().length);
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads AT+HEART. Fewer than three fields resets time, length and string to zero and empty,
	 * and that case still reports success.
	 */
	public void cmdReadHeartBeat(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+HEART\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							// The limit of 3 keeps commas inside the string: "30,4,a,b" gives time
							// 30, length 4 and string "a,b".
							String[] splits = strPara.split(",", 3);
							if (splits.length >= 3) {
								heartBeatTime = Integer.parseInt(splits[0]);
								heartBeatLen = Integer.parseInt(splits[1]);
								heartBeatStr = splits[2];
							} else {
								heartBeatTime = 0;
								heartBeatLen = 0;
								heartBeatStr = "";
							}
							
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Writes login data as length, comma and data, e.g. length 5 and "hello" give
	 * "AT+LOGIN=5,hello\n"; a loginLen of zero sends "AT+LOGIN=None\n" whatever loginData holds.
	 */
	public void cmdSetLogin(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+LOGIN=";
			if (loginLen != 0)
				cmd += loginLen + "," + loginData + "\n";
			else
				cmd += "None\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.getBytes().length);
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}
	
	/**
	 * Reads AT+LOGIN; a single field, as with "None", clears both login fields, and success is
	 * reported either way.
	 */
	public void cmdReadLogin(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+LOGIN\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			uartReadClean();
			itf.uartSend(cmd.getBytes(), cmd.length());
			
			isBusy = true;
			itf.uartRead(readTimeout, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer buffer) {
					isBusy = false;
					if (buffer.remaining() == 0) {
						ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
						inCmd = false;
						cmdCallback(cb, false);
					} else {
						String strRpl = EUtil.getString(buffer);
						strRpl = preProcess(strRpl);
						ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
						if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
							String strPara = strRpl.substring(4, strRpl.length()-4);
							// The limit of 2 keeps commas inside the data: "3,a,b" gives loginLen
							// 3 and loginData "a,b".
							String[] splits = strPara.split(",", 2);
							if (splits.length == 1) {
								loginLen = 0;
								loginData = "";
							} else if (splits.length >= 2) {
								loginLen = Integer.parseInt(splits[0]);
								loginData = splits[1];
							}
							
							cmdCallback(cb, true);
						} else {
							cmdCallback(cb, false);
						}
					}
				}
			}, cmd.length()+3);
		}
	}

	/**
	 * Sends AT+Z and reports success at once, without emptying input first or reading a reply;
	 * inCmd is cleared and isBusy is left as it was.
	 */
	public void cmdRestart(final DevCmdCB cb) {
		if (cmdSendCheck(cb)) {
			SerialItf itf = SerialItf.sharedInstance();
			String cmd = "AT+Z\n";
			ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
			itf.uartSend(cmd.getBytes(), cmd.length());
			inCmd = false;
			cmdCallback(cb, true);
		}
	}
	
	/**
	 * A null cb skips notification. The separate reply handler classes also call it, as they share
	 * this package.
	 */
	final void cmdCallback(DevCmdCB cb, boolean state) {
		if (cb != null)
			cb.cb(state);
	}
	
	/**
	 * Gate run before every command: returns true only when the shared port is connected and no
	 * read is pending. On false it has already logged and called cb(false), so callers do nothing
	 * more.
	 */
	private boolean cmdSendCheck(DevCmdCB cb) {
		SerialItf itf = SerialItf.sharedInstance();
		if (itf.isConnected()) {
			if (!isBusy)
				return true;
			else {
				ELog.Log(ELog.SCREENLOG, "Uart is busy!");
				cmdCallback(cb, false);
				return false;
			}
		} else {
			ELog.Log(ELog.SCREENLOG, "Uart is not connected!");
			cmdCallback(cb, false);
			return false;
		}
	}
	
	/**
	 * Called right before each send, except in cmdRestart and before the second send in
	 * cmdGetinCmd.
	 */
	private void uartReadClean() {
		SerialItf itf = SerialItf.sharedInstance();
		itf.uartRead(0, null, 0);	
		// zero timeout, no callback: just clean the buffer
	}
	
	/**
	 * Cuts off anything before the first "+ok", e.g. "\r\n+ok=5" becomes "+ok=5"; without "+ok" it
	 * returns an empty string, which fails the prefix tests.
	 */
	final String preProcess(String strRpl) {
		int pos = strRpl.indexOf("+ok");
		if (pos < 0)
			return "";
		
		return strRpl.substring(pos);
	}
}
