/*
 * Starts the debugger: main parses arguments, then creates an AppHandler and an Edb and waits for
 * completion. Each Edb builds a DWindow and starts a thread that listens on TCP port 2400. That
 * thread wraps each accepted socket in a DConnection, using an id from the window, and passes it
 * to window.newSession.
 */
package edb;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Edb implements Runnable {

	private static int		DEFAULT_PORT = 2400;
	private DWindow			window;
	private int				port;

	public Edb(AppHandler appHandler) {
		window = new DWindow(appHandler);
		port = DEFAULT_PORT;
		(new Thread(this)).start();
	}
	
	public Edb(AppHandler appHandler, File initScript) {
		window = new DWindow(appHandler, initScript);
		port = DEFAULT_PORT;
		(new Thread(this)).start();
	}
	
	public void run() {
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			SocketChannel s;

			server.socket().bind(new InetSocketAddress(port));

			// accept blocks until a client connects; an IOException, such as the port being in
			// use, is reported to the window and ends listening.
			while ((s = server.accept()) != null) {
				window.newSession(new DConnection(s, window.getNextID()));
			}
		} catch (IOException e) {
			window.reportError(e.getMessage());
		}
	}
	
	public static void main(String[] args) {
		String filename = null;
		boolean badArgs = false;
		int i = 0;
		
		// A bare first argument is taken as the script filename.
		if (args.length > 0 && args[0].charAt(0) != '-') {
			filename = args[0];
			i = 1;
		}

		for (; i < args.length; ++i) {
			// Matching over the argument's own length accepts any case-insensitive prefix, so "-f"
			// or "-FILE" selects -filename.
			if (args[i].regionMatches(true, 0, "-filename", 0, args[i].length())) {
				if (++i == args.length)
					System.err.println("Missing path option to the filename argument.");
				else
					filename = args[i];
			} else if (args[i].regionMatches(true, 0, "-help", 0, args[i].length()))
				badArgs = true;
			else {
				System.err.println("Unknown argument<" + args[i] + ">");
				badArgs = true;
			}
		}

		if (badArgs) {
			System.out.println("usage: edb [options]");
			System.out.println("Options:");
			System.out.println("\t-filename <script>");
			System.out.println("\t-help");
			System.out.println("If the first argument does not start with a dash, it is taken");
			System.out.println("as a file for an implied filename option.");
			System.out.println();
		} else {
			AppHandler ahandler = new AppHandler();
			if (filename != null)
				new Edb(ahandler, new File(filename));
			else
				new Edb(ahandler);

			// Exiting afterwards also stops the listener thread, which is non-daemon and would
			// otherwise keep the JVM running.
			ahandler.waitForAllComplete();
		}

		System.exit(0);
	}
}
