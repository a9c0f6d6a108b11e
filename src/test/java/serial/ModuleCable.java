package serial;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import iot.DevCmdCB;
import util.EUtil;

/**
 * The tests' cable, started once for the test JVM as the README starts it by hand: socat links
 * TESTCOM (the program's end, in the work home, named to RXTX by the build) and TESTMODULE, where
 * the module stand-in answers.
 */
public class ModuleCable {
	public static final String PORT = "TESTCOM";
	public static final String MODULE = "TESTMODULE";
	private static Process socat;
	private static Process module;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { module.destroy(); socat.destroy(); }));
	}

	/** Starts what is not running yet, and opens the port at 115200 8N1 afresh. */
	public static synchronized void connect() throws Exception {
		File home = new File(EUtil.getWorkHome());
		if (socat == null || !socat.isAlive()) {
			// Old links are deleted, so the wait below sees only the new socat's links.
			new File(home, PORT).delete();
			new File(home, MODULE).delete();
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + MODULE)
					.directory(home).inheritIO().start();
			while (!new File(home, PORT).exists() || !new File(home, MODULE).exists()) EUtil.sleep(50);
		}
		if (module == null || !module.isAlive()) {
			module = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "standin.ModuleStandIn",
					MODULE, new File(home, "../stubs/module.properties").getPath())
					.directory(home).redirectErrorStream(true).start();
			// Ready once it says so; what it says after goes on to the console.
			BufferedReader says = new BufferedReader(new InputStreamReader(module.getInputStream()));
			System.out.println(says.readLine());
			// Draining the rest keeps the child from stalling on a full output pipe.
			new Thread(() -> says.lines().forEach(System.out::println)).start();
		}
		SerialItf itf = SerialItf.sharedInstance();
		// Closed first, so the port is always opened afresh with these settings.
		itf.disconnect();
		itf.set(PORT, 115200, 8, 1, "None");
		if (!itf.connect()) throw new IOException("cannot open " + PORT);
	}

	/** A line to the stand-in's standard input: "remove" or "insert". */
	public static void fixture(String line) throws IOException {
		OutputStream in = module.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
		EUtil.sleep(300);
	}

	/** Cuts the cable; the next connect() lays a new one, with a new stand-in on it. */
	public static void cut() throws InterruptedException {
		socat.destroy();
		// Waiting for the exit makes the next connect() see socat as dead and lay a new cable.
		socat.waitFor();
		stopModule();
	}

	/** Stops the stand-in, so that a test can answer on TESTMODULE itself. */
	public static void stopModule() throws InterruptedException {
		module.destroy();
		module.waitFor();
	}

	/** Runs one device command and waits for its result. */
	public static boolean call(Consumer<DevCmdCB> command) throws Exception {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		command.accept(state -> result.complete(state));
		// A command that never calls back fails the test after 60 s with a TimeoutException.
		return result.get(60, TimeUnit.SECONDS);
	}
}
