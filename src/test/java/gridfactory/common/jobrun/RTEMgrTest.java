/*
 * Writes a small catalog to a temporary file and checks the order that getRteDepends returns.
 */
package gridfactory.common.jobrun;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTEMgrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dependenciesComeFirstAndOnce() throws Exception {
		File catalog = tmp.newFile("catalog.properties");
		// VM/A needs B and C, and B needs C. Visiting B adds C and then B. C is already present
		// when VM/A names it.
		Files.write(catalog.toPath(), "VM/A.depends = B C\nB.depends = C\nC.command = true\n".getBytes());
		RTEMgr rteMgr = new RTEMgr(catalog.getPath());
		Vector<String> rtes = new Vector<String>(Arrays.asList("VM/A"));
		// "Linux" is the os argument, which is always placed first.
		assertEquals(Arrays.asList("Linux", "C", "B", "VM/A"), rteMgr.getRteDepends(rtes, "Linux"));
	}
}
