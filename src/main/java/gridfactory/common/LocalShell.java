/*
 * Runs local processes and works on local files for the Shell interface. exec starts the process
 * and closes its standard input. It then starts one daemon OutputReader thread per output stream.
 * The stdout reader also tests each line against the stop pattern and notifies anyone waiting on
 * it when a line matches. exec waits on that reader's monitor until the reader ends, a line
 * matches, or the timeout passes. The file methods first resolve file: URLs and a leading ~
 * through localFile.
 */
package gridfactory.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * A shell on this host.
 */
public class LocalShell implements Shell {

	// ------------------------------------------------------------------------
	/**
	 * Copies the lines of a stream into a buffer, and tells when one matches
	 * the stop pattern.
	 */
	private static class OutputReader extends Thread {

		private BufferedReader in;
		private StringBuffer buffer;
		/**
		 * Null when no pattern was given. The stderr reader is always built with null.
		 */
		private Pattern stopPattern;
		private boolean stopped = false;

		OutputReader(InputStream in, StringBuffer buffer, String stopPattern) {
			this.in = new BufferedReader(new InputStreamReader(in));
			this.buffer = buffer;
			this.stopPattern = stopPattern == null ? null : Pattern.compile(stopPattern);
			// If the process outlives a stop-pattern return, a reader still blocked on it does not
			// keep the JVM alive.
			setDaemon(true);
			// Reading starts at once, so a process that writes a lot is not blocked on a full pipe
			// while exec is still setting up.
			start();
		}

		public void run() {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					buffer.append(line).append("\n");
					// find() matches anywhere in the line, not just the whole line. The line is
					// already in the buffer when the waiter wakes.
					if (stopPattern != null && stopPattern.matcher(line).find()) {
						// stopped is set and notifyAll is called under this reader's monitor. exec
						// checks the flag while holding the same monitor, so a wake-up cannot be
						// lost between its check and its wait.
						synchronized (this) {
							stopped = true;
							notifyAll();
						}
					}
				}
			} catch (IOException e) {
				// The process was ended
			}
		}
	}

	// ------------------------------------------------------------------------
	public int exec(String[] cmd, String[] env, String workingDir, StringBuffer stdout,
			StringBuffer stderr, int timeout, String stopPattern) throws Exception {

		Process process = Runtime.getRuntime().exec(cmd, env, workingDir == null ? null : new File(workingDir));
		// A command that reads standard input sees end of file at once instead of waiting for
		// input.
		process.getOutputStream().close();
		OutputReader out = new OutputReader(process.getInputStream(), stdout, stopPattern);
		OutputReader err = new OutputReader(process.getErrorStream(), stderr, null);

		// When timeout is 0, end is computed but never used.
		long end = System.currentTimeMillis() + timeout;
		// A thread notifies waiters on itself when it ends
		synchronized (out) {
			// The loop checks again after each wait, because wait also returns on thread end, on
			// timeout or spuriously.
			while (out.isAlive() && !out.stopped) {
				long left = end - System.currentTimeMillis();
				if (timeout > 0 && left <= 0) {
					process.destroyForcibly();
					throw new TimeoutException("Timed out after " + timeout + " ms: " + Util.arrayToString(cmd));
				}
				// With 500 ms allowed and 200 ms gone, this waits 300 ms. wait(0) waits until
				// notified.
				out.wait(timeout > 0 ? left : 0);
			}
			// This returns 0 while the process may still run. stdout and stderr keep filling after
			// the return.
			if (out.stopped) {
				return 0;
			}
		}
		// From here on the timeout no longer applies. Both the join and waitFor block until stderr
		// closes and the process exits.
		err.join();
		return process.waitFor();
	}

	// ------------------------------------------------------------------------
	public int exec(String script, StringBuffer stdout, StringBuffer stderr) throws Exception {
		// The whole script is passed as one argument, so bash, or cmd on Windows, does all the
		// parsing.
		String[] cmd = Util.onWindows() ? new String[] { "cmd", "/c", script } : new String[] { "bash", "-c", script };
		return exec(cmd, null, null, stdout, stderr, 0, null);
	}

	// ------------------------------------------------------------------------
	public void writeFile(String path, String content, boolean append) throws IOException {
		FileWriter writer = new FileWriter(localFile(path), append);
		writer.write(content);
		writer.close();
	}

	// ------------------------------------------------------------------------
	public boolean deleteFile(String path) {
		// Returns false if the file is missing or cannot be deleted.
		return localFile(path).delete();
	}

	// ------------------------------------------------------------------------
	public boolean existsFile(String path) {
		return localFile(path).exists();
	}

	// ------------------------------------------------------------------------
	public void exit() {
	}

	// ------------------------------------------------------------------------
	/**
	 * @param path A path, a file: URL or a path starting with ~
	 */
	private static File localFile(String path) {
		return new File(Util.clearTildeLocally(Util.clearFile(path)));
	}
}
