/*
 * Runs an external program as a separate process with the resolved path as its first argument, and
 * hands both its output and error streams to an ExecLog for reading.
 */
package edb;

import java.io.File;
import java.io.IOException;

/**
 *  This class launches an external command and passes its output to an <code>ExecLog</code>.
 */
class ExecHandler
{
	private File            cmdpath;
    private String          cmd;

	private ExecLog         execlog;


	/**
     *  A relative <code>cmd</code> is resolved against the <code>bin</code> directory
	 *  of <code>XIPTOP</code> (or <code>XIP_RELEASE</code>) when that property is set.
     *
     *  @param cmd a path to the executable.
     *  @param execlog the log capturing the output of the process.
	 *  @see ExecLog
	 */
	public ExecHandler (String cmd, ExecLog execlog)
    {
		String 			xiptop;

		this.cmd = cmd;
        cmdpath = new File (cmd);

		if (!cmdpath.isAbsolute ()) {
			// XIPTOP wins when both properties are set, and when neither is set, the relative path
			// is used as given. For example, cmd "tool" with XIPTOP set to /opt/x becomes
			// /opt/x/bin/tool.
			xiptop = System.getProperty ("XIPTOP", System.getProperty ("XIP_RELEASE"));

			if (xiptop != null) {
				cmdpath = new File (new File (xiptop, "bin"), cmd);
			}
		}
		
		this.execlog = execlog;
	}


    /**
	 *  Executes the command with the specified <code>String</code> array args.
     *
     *  @param args a <code>String</code> array of command line arguments.
     *  @throws IOException if the process cannot be launched.
	 */
	public void exec (String args[]) throws IOException
    {
		int						i;
		String[]				a;
		Process					proc;

		a = new String[args.length + 1];

		a[0] = cmdpath.toString ();
		for (i = 0; i < args.length; i++) {
			a[i + 1] = args[i];
		}

		try {
			proc = Runtime.getRuntime ().exec (a);
		} catch (IOException e) {
			// The message names cmd as given, not the resolved path.
			throw new IOException ("Error launching " + cmd + ": " + e.getMessage ());
		}

		// Each stream gets its own reader thread inside ExecLog, so output from the two streams is
		// interleaved in the log in the order it arrives.
		execlog.attachInputStream (proc.getInputStream ());
        execlog.attachInputStream (proc.getErrorStream ());
	}
}
