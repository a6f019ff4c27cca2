package gridfactory.common;

/**
 * Debug output on stderr, filtered by level.
 */
public class Debug {

	/**
	 * Messages at or below this level are printed; 0 prints nothing.
	 */
	public static int DEBUG_LEVEL = 0;

	// ------------------------------------------------------------------------
	/**
	 * Print a debug message.
	 * 
	 * @param msg The message
	 * 
	 * @param level The level of the message (1 is the most important)
	 */
	public static void debug(String msg, int level) {
		// Level 1 is the most important; with DEBUG_LEVEL n, levels 1 to n print, and with 0
		// nothing prints.
		if (level <= DEBUG_LEVEL) {
			System.err.println(msg);
		}
	}
}
