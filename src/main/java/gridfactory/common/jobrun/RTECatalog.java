package gridfactory.common.jobrun;

import gridfactory.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * A catalog of runtime environments (RTEs): a java.util.Properties file, read
 * from a path or a URL, with these keys:
 * <pre>
 * &lt;rte&gt;.depends      RTEs that &lt;rte&gt; needs, separated by spaces
 * &lt;rte&gt;.provides     what a VM booted from &lt;rte&gt; provides, separated by spaces
 * &lt;rte&gt;.command      software found on the host by this command: never installed
 * &lt;rte&gt;.registrykey  software found on the host by this registry key: never installed
 * &lt;rte&gt;.&lt;os&gt;.url     the tar package of &lt;rte&gt; for host OS &lt;os&gt;, as LocalStaticShell.getOS() names it
 * &lt;rte&gt;.&lt;os&gt;.image   the URL of a VM image of &lt;rte&gt; for &lt;os&gt;: downloaded only, never unpacked
 * </pre>
 * A relative URL is taken relative to the catalog's own.
 */
public class RTECatalog {

	/**
	 * What the catalog says of an RTE.
	 */
	public static class MetaPackage {
		public String[] depends;
		public String[] provides;
		public String command;
		public String registrykey;
	}

	/**
	 * A tar package to install.
	 */
	public static class TarPackage {
		public String url;
	}

	/**
	 * A VM image: downloaded only.
	 */
	public static class ImagePackage extends TarPackage {
	}

	private URL url;
	private Properties properties = new Properties();

	// ------------------------------------------------------------------------
	/**
	 * Load a catalog.
	 * 
	 * @param url A path, or a file: or http: URL, of the catalog
	 */
	public RTECatalog(String url) throws IOException {
		// Anything starting with http is taken as a URL; the rest becomes an absolute file: URL,
		// so relative package URLs resolve against the catalog's directory.
		this.url = url.startsWith("http") ? new URL(url)
				: new File(Util.clearTildeLocally(Util.clearFile(url))).toURI().toURL();
		InputStream in = this.url.openStream();
		try {
			// Read as ISO 8859-1; "VM/A.depends = B C" gives key VM/A.depends and value B C.
			properties.load(in);
		} finally {
			in.close();
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * @param rte The RTE to look up
	 * 
	 * @return What the catalog says of it, or null where it names no such RTE
	 */
	public MetaPackage getMetaPackage(String rte) {
		// An RTE exists once any key starts with its name and a dot, so a single line such as
		// C.command is enough.
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(rte + ".")) {
				MetaPackage metaPackage = new MetaPackage();
				// A missing depends or provides key gives an empty array, never null.
				metaPackage.depends = getWords(rte + ".depends");
				metaPackage.provides = getWords(rte + ".provides");
				// null where the key is missing.
				metaPackage.command = properties.getProperty(rte + ".command");
				metaPackage.registrykey = properties.getProperty(rte + ".registrykey");
				return metaPackage;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param rte The RTE to look up
	 * 
	 * @param os The host OS
	 * 
	 * @return The ImagePackage or TarPackage of the RTE for that OS, or null
	 */
	public TarPackage getTarPackage(String rte, String os) throws MalformedURLException {
		// An image entry wins over a url entry for the same RTE and OS; the subclass tells the two
		// apart.
		TarPackage tarPackage = new ImagePackage();
		String location = properties.getProperty(rte + "." + os + ".image");
		if (location == null) {
			tarPackage = new TarPackage();
			location = properties.getProperty(rte + "." + os + ".url");
		}
		if (location == null) {
			return null;
		}
		// With the catalog at file:/c/catalog.properties, pkgs/a.tar gives file:/c/pkgs/a.tar;
		// absolute URLs are kept.
		tarPackage.url = new URL(url, location.trim()).toString();
		return tarPackage;
	}

	// ------------------------------------------------------------------------
	private String[] getWords(String key) {
		// A blank value gives an empty array rather than the array holding one empty string that
		// split would return.
		String value = properties.getProperty(key, "").trim();
		return value.length() == 0 ? new String[0] : value.split("\\s+");
	}
}
