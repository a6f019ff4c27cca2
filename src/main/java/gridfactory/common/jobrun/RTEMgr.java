package gridfactory.common.jobrun;

import java.io.IOException;
import java.util.Vector;

/**
 * Resolves runtime environments (RTEs) and their dependencies from an RTE
 * catalog.
 */
public class RTEMgr {

	private RTECatalog rteCatalog;

	// ------------------------------------------------------------------------
	/**
	 * @param catalogUrl A path, or a file: or http: URL, of the RTE catalog
	 */
	public RTEMgr(String catalogUrl) throws IOException {
		rteCatalog = new RTECatalog(catalogUrl);
	}

	// ------------------------------------------------------------------------
	public RTECatalog getRTECatalog() {
		return rteCatalog;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param rte An RTE
	 * 
	 * @return What a VM booted from it provides, or null where the catalog
	 * 			names no such RTE
	 */
	public String[] getProvides(String rte) {
		RTECatalog.MetaPackage metaPackage = rteCatalog.getMetaPackage(rte);
		// An RTE without a provides key gives an empty array, not null.
		return metaPackage == null ? null : metaPackage.provides;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param rte An RTE
	 * 
	 * @param os The host OS
	 * 
	 * @return The package of the RTE for that OS
	 * 
	 * @throws Exception Where the catalog has no such package
	 */
	public RTECatalog.TarPackage getRteTarPackage(String rte, String os) throws Exception {
		RTECatalog.TarPackage tarPackage = rteCatalog.getTarPackage(rte, os);
		if (tarPackage == null) {
			throw new Exception("The RTE catalog has no package of " + rte + " for " + os);
		}
		return tarPackage;
	}

	// ------------------------------------------------------------------------
	/**
	 * List the RTEs needed to run the given ones.
	 * 
	 * @param rtes The RTEs
	 * 
	 * @param os The host OS
	 * 
	 * @return os, then every RTE that the given ones depend on, each once and
	 * 			before the RTEs that need it, then the given RTEs
	 */
	public Vector<String> getRteDepends(Vector<String> rtes, String os) {
		Vector<String> depends = new Vector<String>();
		// The OS always comes first, whether or not the catalog names it.
		depends.add(os);
		for (String rte : rtes) {
			// All dependencies are gathered before any requested RTE is added, so a requested RTE
			// that another one needs is placed ahead of it.
			addDepends(rte, depends);
		}
		for (String rte : rtes) {
			// A requested RTE already listed as a dependency, or given twice, is not repeated.
			if (!depends.contains(rte)) {
				depends.add(rte);
			}
		}
		return depends;
	}

	// ------------------------------------------------------------------------
	/**
	 * Add the dependencies of an RTE, recursively, dependencies first.
	 */
	private void addDepends(String rte, Vector<String> depends) {
		RTECatalog.MetaPackage metaPackage = rteCatalog.getMetaPackage(rte);
		// An RTE the catalog does not name adds no dependencies, but it is still listed by the
		// caller.
		if (metaPackage == null) {
			return;
		}
		for (String dependency : metaPackage.depends) {
			// Recursing before adding puts each dependency after its own: with A depending on B
			// and C, and B on C, the result is C, B.
			addDepends(dependency, depends);
			if (!depends.contains(dependency)) {
				depends.add(dependency);
			}
		}
	}
}
