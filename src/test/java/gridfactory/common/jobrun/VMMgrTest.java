/*
 * Tests VMMgr launching, pausing, resuming and terminating VMs from RTE tarballs built in a
 * temporary folder out of small bash runtimes, and a local SSH server for a VM whose runtime
 * defines vm_boot only. Each test writes a catalog.properties mapping RTE names to tar files and
 * builds a VMMgr over it with 4096 of memory. It then checks the registered VMs, the memory
 * accounting and, through /proc, the state of the boot process. Before each test stubs/vm is
 * packed as vm.tar; afterwards every remaining instance is terminated and any SSH server stopped.
 */
package gridfactory.common.jobrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gridfactory.common.LocalStaticShell;
import gridfactory.common.LogFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * VMMgr's jobs, driving the stand-in hypervisor RTE of stubs/vm, and an SSH
 * server that stands in for a VM without vm_kill.
 */
public class VMMgrTest {

	/**
	 * The root holds the catalog, every tarball, the rte install directory and the log, and is
	 * removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fills the OS segment of catalog keys such as VM/StandIn.<os>.url.
	 */
	private String os = LocalStaticShell.getOS();
	private VMMgr vmMgr;
	private SshServer sshd;
	/**
	 * Synchronized because SSH server threads add to it while the test thread reads it.
	 */
	private List<String> sshCommands = Collections.synchronizedList(new Vector<String>());

	@Before
	public void packStandIn() throws Exception {
		tar("vm", new File("stubs/vm"));
	}

	@After
	public void cleanUp() throws Exception {
		// Without this, boot processes from a test would outlive it; failedHaltKeepsTheVm sets
		// vmMgr to null to skip this step.
		if (vmMgr != null) {
			vmMgr.terminateAllInstances();
		}
		if (sshd != null) {
			sshd.stop(true);
		}
	}

	@Test
	public void launchInstallsDependenciesAndRegisters() throws Exception {
		tmp.newFolder("dep", "control");
		// Records the script that sources it: $0 is the boot script in the boot
		write("dep/control/runtime", "echo \"$0\" >> " + tmp.getRoot() + "/sourced\n");
		tar("dep", new File(tmp.getRoot(), "dep"));
		write("disk.img", "image");
		// VM/StandIn depends on three entries of different kinds: DEP is a tarball, IMG an image
		// file and CMD a command. The checks below show that only DEP gets its own install
		// directory.
		vmMgr = vmMgr("VM/StandIn.depends = DEP IMG CMD\nVM/StandIn.provides = SSH\n"
				+ "VM/StandIn." + os + ".url = vm.tar\nDEP." + os + ".url = dep.tar\n"
				+ "IMG." + os + ".image = disk.img\nCMD.command = bash\n");

		VirtualMachine first = vmMgr.launchVM("VM/StandIn", 512, "first");
		// With a null ID, the VM's ID becomes localhost:<ssh port>, as checked below.
		VirtualMachine second = vmMgr.launchVM("VM/StandIn", 256, null);

		assertSame(first, vmMgr.getVM("first"));
		assertEquals("first", first.getID());
		String hostPort = "localhost:" + second.getSshPort();
		assertSame(second, vmMgr.getVM(hostPort));
		assertEquals(hostPort, second.getID());
		assertEquals(2, vmMgr.getVMsNumber());

		assertEquals("running", first.getState());
		assertEquals("stub", first.getUserName());
		assertEquals("localhost", first.getHostName());
		assertTrue(first.getPassword().length() > 0);
		assertTrue(first.getSshPort() != second.getSshPort());
		assertEquals("vm_kill", first.getKillCmd());
		assertEquals("vm_pause", first.getPauseCmd());
		assertEquals("vm_resume", first.getResumeCmd());
		assertEquals(Arrays.asList("SSH"), Arrays.asList(first.getProvides()));

		File rteDir = new File(tmp.getRoot(), "rte");
		assertTrue(new File(rteDir, "DEP/" + RTEInstaller.INSTALL_OK_FILE).exists());
		String sourcedBy = new String(Files.readAllBytes(new File(tmp.getRoot(), "sourced").toPath()));
		// DEP's runtime appends its $0 to the sourced file, so this line appears only if the VM's
		// boot script sourced DEP.
		assertTrue(sourcedBy, sourcedBy.contains("/VM/StandIn/control/boot\n"));
		assertTrue(new File(rteDir, "disk.img").exists());
		assertFalse(new File(rteDir, "IMG").exists());
		assertFalse(new File(rteDir, "CMD").exists());

		// 512 + 256 = 768 used, so 4096 - 768 = 3328 free.
		assertEquals(768, vmMgr.getUsedMemory());
		assertEquals(4096 - 768, vmMgr.getFreeMemory());
	}

	@Test
	public void pauseThenResume() throws Exception {
		vmMgr = standInVMMgr();
		VirtualMachine vm = vmMgr.launchVM("VM/StandIn", 512, "vm");
		long pid = pid(vm);

		vmMgr.pauseInstance("vm");
		assertEquals("T", state(pid, "T"));
		vmMgr.resumeInstance("vm");
		assertEquals("S", state(pid, "S"));
	}

	@Test
	public void terminateByIdEndsTheVmAndFreesItsMemory() throws Exception {
		vmMgr = standInVMMgr();
		VirtualMachine vm = vmMgr.launchVM("VM/StandIn", 512, "vm");
		long pid = pid(vm);

		vmMgr.terminateInstance("vm");
		// Z counts as ended, because nothing reaps the process in this JVM.
		assertTrue("ZX".contains(state(pid, "ZX")));
		assertEquals(0, vmMgr.getVMsNumber());
		assertEquals(0, vmMgr.getUsedMemory());
		assertEquals(4096, vmMgr.getFreeMemory());
	}

	@Test
	public void terminateAllInstances() throws Exception {
		vmMgr = standInVMMgr();
		long pid1 = pid(vmMgr.launchVM("VM/StandIn", 512, "vm"));
		long pid2 = pid(vmMgr.launchVM("VM/StandIn", 512, null));

		vmMgr.terminateAllInstances();
		assertEquals(0, vmMgr.getVMsNumber());
		assertTrue("ZX".contains(state(pid1, "ZX")));
		assertTrue("ZX".contains(state(pid2, "ZX")));
	}

	@Test
	public void failedBootThrowsAndUnregisters() throws Exception {
		// The boot writes to stderr and returns 1, so launching must fail.
		rte("broken", "vm_boot() { echo 'no hypervisor' >&2; return 1; }\n");
		vmMgr = vmMgr("VM/Broken." + os + ".url = broken.tar\n");
		try {
			vmMgr.launchVM("VM/Broken", 512, "vm");
			fail("boot failed silently");
		} catch (IOException e) {
			// The second attempt, with a null ID, must also leave nothing registered.
			assertEquals(0, vmMgr.getVMsNumber());
		}
		try {
			vmMgr.launchVM("VM/Broken", 512, null);
			fail("boot failed silently");
		} catch (IOException e) {
			assertEquals(0, vmMgr.getVMsNumber());
		}
	}

	@Test
	public void haltOverSshWithoutKillCommand() throws Exception {
		vmMgr = sshVMMgr(0);
		VirtualMachine vm = vmMgr.launchVM("VM/Ssh", 512, "vm");
		// Null because the runtime defines vm_boot only, so pausing fails and termination goes
		// over SSH.
		assertEquals(null, vm.getKillCmd());
		try {
			vmMgr.pauseInstance("vm");
			fail("paused without vm_pause");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("does not allow pausing"));
		}

		vmMgr.terminateInstance("vm");
		// Termination runs exactly one SSH command, halt.
		assertEquals(Arrays.asList("halt"), sshCommands);
		assertEquals(0, vmMgr.getVMsNumber());
		assertEquals(0, vmMgr.getUsedMemory());
	}

	@Test
	public void failedHaltKeepsTheVm() throws Exception {
		// Every SSH command exits 1, so the halt fails.
		vmMgr = sshVMMgr(1);
		vmMgr.launchVM("VM/Ssh", 512, "vm");
		try {
			vmMgr.terminateInstance("vm");
			fail("halt failed silently");
		} catch (IOException e) {
			assertNotNull(vmMgr.getVM("vm"));
			assertEquals(512, vmMgr.getUsedMemory());
		}
		// Keeps cleanUp from calling terminateAllInstances, which would run halt against this
		// server again.
		vmMgr = null;
	}

	// ------------------------------------------------------------------------
	private VMMgr standInVMMgr() throws Exception {
		return vmMgr("VM/StandIn." + os + ".url = vm.tar\n");
	}

	/**
	 * An RTE whose runtime defines vm_boot only, printing the credentials of an
	 * SSH server that answers every command with the given exit status and
	 * accepts only those credentials.
	 */
	private VMMgr sshVMMgr(final int exitStatus) throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port, which getPort reads back once the server has
		// started.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("vmuser") && password.equals("s3cret"));
		// Ignores the streams and answers each command at once with exitStatus after recording it.
		sshd.setCommandFactory((channel, command) -> new Command() {
			private ExitCallback exitCallback;

			public void setInputStream(InputStream in) {
			}

			public void setOutputStream(OutputStream out) {
			}

			public void setErrorStream(OutputStream err) {
			}

			public void setExitCallback(ExitCallback exitCallback) {
				this.exitCallback = exitCallback;
			}

			public void start(ChannelSession channel, Environment env) {
				sshCommands.add(command);
				// The server calls setExitCallback before start, so the field is set here.
				exitCallback.onExit(exitStatus);
			}

			public void destroy(ChannelSession channel) {
			}
		});
		sshd.start();
		// Runs after sshd.start() so the real port is known. The printed user, password and port
		// match what the authenticator accepts.
		rte("ssh", "vm_boot() { echo 'vmuser:s3cret@localhost:" + sshd.getPort() + "'; }\n");
		return vmMgr("VM/Ssh." + os + ".url = ssh.tar\n");
	}

	private VMMgr vmMgr(String catalog) throws Exception {
		write("catalog.properties", catalog);
		// getFreeMemory counts down from 4096, and RTEs install under tmp/rte, where the tests and
		// pid() look.
		return new VMMgr(new RTEMgr(tmp.getRoot() + "/catalog.properties"), (url, bytes) -> {
		}, 4096, 30, tmp.getRoot() + "/rte", new LogFile(tmp.getRoot() + "/log"));
	}

	/**
	 * Make tmp/name.tar of an RTE with this runtime.
	 */
	private void rte(String name, String runtime) throws Exception {
		tmp.newFolder(name, "control");
		write(name + "/control/runtime", runtime);
		// The archive then holds ./control/runtime, the layout the RTEs here use.
		tar(name, new File(tmp.getRoot(), name));
	}

	private void tar(String name, File dir) throws Exception {
		// With -C dir and ".", the paths are relative to dir, and inheritIO shows tar's own
		// errors.
		Process tar = new ProcessBuilder("tar", "-cf", tmp.getRoot() + "/" + name + ".tar", "-C", dir.getPath(), ".")
				.inheritIO().start();
		assertEquals(0, tar.waitFor());
	}

	private void write(String path, String content) throws IOException {
		Files.write(new File(tmp.getRoot(), path).toPath(), content.getBytes());
	}

	/**
	 * The pid of a stand-in VM, from the file beside its runtime.
	 */
	private long pid(VirtualMachine vm) throws IOException {
		// The file is named after localhost:<ssh port> even when the VM was given its own ID.
		File pidFile = new File(tmp.getRoot(), "rte/VM/StandIn/control/localhost:" + vm.getSshPort() + ".pid");
		return Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
	}

	/**
	 * Wait up to 5 s for a process to reach one of the wanted states.
	 * 
	 * @return Its state: T stopped, S sleeping, Z zombie (ended; nothing reaps
	 * 			it here), X gone
	 */
	private static String state(long pid, String wanted) throws Exception {
		// X stands for a process whose /proc entry never exists.
		String state = "X";
		// 100 tries at 50 ms each make the 5 s limit.
		for (int i = 0; i < 100; i++) {
			File stat = new File("/proc/" + pid + "/stat");
			// The greedy .* stops at the last ") ", so a command name containing a parenthesis
			// still works. For example, "42 (bash) S 1 ..." yields S.
			state = stat.exists() ? new String(Files.readAllBytes(stat.toPath())).trim().replaceFirst(".*\\) (\\S).*", "$1") : "X";
			if (wanted.contains(state)) {
				break;
			}
			Thread.sleep(50);
		}
		// If no wanted state comes, the last one seen is returned, so the caller's assertion shows
		// it.
		return state;
	}
}
