package gridfactory.common;

/**
 * Facts about the local host.
 */
public class LocalStaticShell {

	// ------------------------------------------------------------------------
	/**
	 * The OS of this host as RTE catalogs name it: the first word of os.name
	 * (Linux, Windows, Mac).
	 */
	public static String getOS() {
		// Mac OS X gives Mac and Linux stays Linux; catalog keys <rte>.<os>.url must use the same
		// word.
		return System.getProperty("os.name").split(" ")[0];
	}
}
