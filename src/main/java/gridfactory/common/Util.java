package gridfactory.common;

/**
 * Helpers for paths and strings.
 */
public class Util {

	// ------------------------------------------------------------------------
	/**
	 * Whether this host runs Windows.
	 */
	public static boolean onWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	// ------------------------------------------------------------------------
	/**
	 * Turn a file: URL into a path; other strings are returned as they are.
	 * 
	 * @param url A path or a file: URL, e.g. file:///tmp/rte or file:~/rte
	 */
	public static String clearFile(String url) {
		return url.replaceFirst("^file:(//)?", "");
	}

	// ------------------------------------------------------------------------
	/**
	 * Replace a leading ~ with the home directory of the local user.
	 * 
	 * @param path A local path
	 */
	public static String clearTildeLocally(String path) {
		// Only a leading ~ is replaced: ~/rte gives the home directory followed by /rte.
		return path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
	}

	// ------------------------------------------------------------------------
	/**
	 * Join the elements of an array with spaces.
	 * 
	 * @param array The objects to join
	 */
	public static String arrayToString(Object[] array) {
		StringBuffer ret = new StringBuffer();
		for (Object o : array) {
			// No space before the first element: {a, b} gives "a b" and an empty array gives "".
			ret.append(ret.length() > 0 ? " " : "").append(o);
		}
		return ret.toString();
	}
}
