package gridfactory.common;

/**
 * A shell that runs commands and handles files, on this host or another.
 */
public interface Shell {

	/**
	 * Run a command.
	 * 
	 * @param cmd The command and its arguments
	 * 
	 * @param env The environment as NAME=value (null to inherit it)
	 * 
	 * @param workingDir The directory to run in (null for the current one)
	 * 
	 * @param stdout Receives the standard output
	 * 
	 * @param stderr Receives the standard error
	 * 
	 * @param timeout In milliseconds, 0 for none; past it the command is ended
	 * 			and a java.util.concurrent.TimeoutException is thrown
	 * 
	 * @param stopPattern A regular expression (null for none): 0 is returned as
	 * 			soon as a line of stdout matches it, while the command may go on
	 * 
	 * @return The exit code
	 */
	int exec(String[] cmd, String[] env, String workingDir, StringBuffer stdout,
			StringBuffer stderr, int timeout, String stopPattern) throws Exception;

	/**
	 * Run a script with bash (cmd on Windows).
	 * 
	 * @param script The text of the script
	 * 
	 * @param stdout Receives the standard output
	 * 
	 * @param stderr Receives the standard error
	 * 
	 * @return The exit code, 127 for an unknown command
	 */
	int exec(String script, StringBuffer stdout, StringBuffer stderr) throws Exception;

	/**
	 * @param path The file to write
	 * 
	 * @param content The text to write
	 * 
	 * @param append Whether to append rather than overwrite
	 */
	void writeFile(String path, String content, boolean append) throws Exception;

	/**
	 * @param path The file to delete
	 * 
	 * @return Whether it was deleted
	 */
	boolean deleteFile(String path) throws Exception;

	/**
	 * @param path The file to look for
	 */
	boolean existsFile(String path) throws Exception;

	/**
	 * Close the shell.
	 */
	void exit() throws Exception;
}
