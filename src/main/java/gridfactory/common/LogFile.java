package gridfactory.common;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * A log file that time-stamped lines are appended to.
 */
public class LogFile {

	private String path;

	// ------------------------------------------------------------------------
	/**
	 * @param path The file to append to
	 */
	public LogFile(String path) {
		this.path = path;
	}

	// ------------------------------------------------------------------------
	/**
	 * Log information.
	 * 
	 * @param msg The message
	 */
	public void addInfo(String msg) {
		add("INFO: " + msg);
	}

	// ------------------------------------------------------------------------
	/**
	 * Log a message, such as a warning.
	 * 
	 * @param msg The message
	 */
	public void addMessage(String msg) {
		add(msg);
	}

	// ------------------------------------------------------------------------
	private synchronized void add(String line) {
		try {
			FileWriter writer = new FileWriter(path, true);
			writer.write(new Date() + " " + line + "\n");
			writer.close();
		} catch (IOException e) {
			// Logging failures are printed only and never reach the caller.
			e.printStackTrace();
		}
	}
}
