/*
 * Mutable holder for a socket's protocol, port, IP, mode and link flag, with a field-by-field copy
 * from another instance.
 */
package iot;

public class DevSocket {
    public static final String PROTOCOL_NONE = "None";
    public static final String PROTOCOL_TCP = "TCP";
    public static final String PROTOCOL_UDP = "UDP";

    public static final String MODE_LONG = "LONG";
    public static final String MODE_SHORT = "SHORT";

    public String protocol = PROTOCOL_NONE;
    public int port = 0;
    public String ip = "";
    public String mode = "";
    public boolean tcpLink = false;

    /**
     * Assigns every field from src; the strings are shared references, which needs no cloning
     * because Java strings are immutable.
     */
    public void copy(DevSocket src) {
        this.protocol = src.protocol;
        this.port = src.port;
        this.ip = src.ip;
        this.mode = src.mode;
        this.tcpLink = src.tcpLink;
    }
}
