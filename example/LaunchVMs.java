/*
 * Builds an RTEMgr over the catalog at stubs/catalog.properties and hands it to a VMMgr, together
 * with a listener that prints download progress, a log file and an absolute RTE directory. It then
 * drives every VM through the manager alone, naming the first VM "first" so that later calls can
 * find it.
 */
import gridfactory.common.LogFile;
import gridfactory.common.TransferStatusUpdateControl;
import gridfactory.common.jobrun.RTEMgr;
import gridfactory.common.jobrun.VMMgr;
import gridfactory.common.jobrun.VirtualMachine;

import java.io.File;

/**
 * The caller's part: launches two VMs from the stand-in RTE of
 * stubs/catalog.properties, pauses, resumes and terminates them.
 */
public class LaunchVMs {

	public static void main(String[] args) throws Exception {
		RTEMgr rteMgr = new RTEMgr("stubs/catalog.properties");
		// The second argument is the running total of bytes for that URL, not the size of the
		// latest chunk.
		TransferStatusUpdateControl progress = new TransferStatusUpdateControl() {
			public void updateTransferStatus(String url, long bytesTransferred) {
				System.out.println("Downloaded " + bytesTransferred + " bytes of " + url);
			}
		};
		// getAbsolutePath resolves target/rte against the working directory, so the run must start
		// in the project root.
		VMMgr vmMgr = new VMMgr(rteMgr, progress, 2048, 60,
				new File("target/rte").getAbsolutePath(), new LogFile("target/vmmgr.log"));

		vmMgr.launchVM("VM/StandIn", 512, "first");
		// This VM gets null where the first got a name, so the later calls by name cannot reach
		// it. Only terminateAllInstances ends it.
		vmMgr.launchVM("VM/StandIn", 256, null);
		// getVMs returns a map; only its values, the VM records, are printed.
		for (VirtualMachine vm : vmMgr.getVMs().values()) {
			System.out.println(vm.getID() + ": " + vm.getState() + " " + vm.getUserName() + "@"
					+ vm.getHostName() + ":" + vm.getSshPort() + " commands: " + vm.getKillCmd()
					+ " " + vm.getPauseCmd() + " " + vm.getResumeCmd());
		}
		System.out.println("Memory used: " + vmMgr.getUsedMemory() + " MB, free: " + vmMgr.getFreeMemory() + " MB");

		vmMgr.pauseInstance("first");
		System.out.println("Paused first");
		vmMgr.resumeInstance("first");
		System.out.println("Resumed first");
		// The count printed next is taken after "first" is gone.
		vmMgr.terminateInstance("first");
		System.out.println("Terminated first; VMs: " + vmMgr.getVMsNumber());
		vmMgr.terminateAllInstances();
		System.out.println("Terminated all; VMs: " + vmMgr.getVMsNumber());
	}
}
