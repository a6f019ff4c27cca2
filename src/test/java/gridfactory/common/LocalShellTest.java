/*
 * Checks, with bash on this host, three exec rules: an early return on the stop pattern, a timeout
 * that throws yet keeps the output, and exit codes from scripts.
 */
package gridfactory.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

/**
 * The exec rules that VMMgr rests on.
 */
public class LocalShellTest {

	/**
	 * JUnit makes a new instance for each test, so every test starts with empty buffers.
	 */
	private LocalShell shell = new LocalShell();
	private StringBuffer stdout = new StringBuffer();
	private StringBuffer stderr = new StringBuffer();

	@Test
	public void stopPatternReturnsWhileTheProcessRuns() throws Exception {
		long start = System.currentTimeMillis();
		// The background sleep keeps stdout open as well
		int ret = shell.exec(new String[] { "bash", "-c", "echo booting; echo u:p@h:22; sleep 20 & sleep 20; exit 3" },
				null, null, stdout, stderr, 30000, "\\S+:\\S+@\\S+:\\d+");
		// The result is 0 rather than 3, because the return happens on the match, long before the
		// exit.
		assertEquals(0, ret);
		// The 10 s bound lies far below the 20 s sleeps.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals("booting\nu:p@h:22\n", stdout.toString());
	}

	@Test
	public void timeoutThrowsAndKeepsStdout() throws Exception {
		try {
			// The pattern "never" matches nothing, so only the 500 ms timeout can end this.
			shell.exec(new String[] { "bash", "-c", "echo partial; sleep 20" }, null, null, stdout, stderr, 500, "never");
			fail("no timeout");
		} catch (TimeoutException e) {
			assertEquals("partial\n", stdout.toString());
		}
	}

	@Test
	public void scriptReturnsItsExitCode() throws Exception {
		assertEquals(4, shell.exec("echo out; echo err >&2; exit 4", stdout, stderr));
		assertEquals("out\n", stdout.toString());
		assertEquals("err\n", stderr.toString());
		// stdout and stderr keep accumulating here. Only the exit code is checked.
		assertEquals(127, shell.exec("no_such_command_here", stdout, stderr));
	}
}
