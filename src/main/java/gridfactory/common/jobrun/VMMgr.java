package gridfactory.common.jobrun;

import gridfactory.common.Debug;
import gridfactory.common.LocalShell;
import gridfactory.common.LocalStaticShell;
import gridfactory.common.LogFile;
import gridfactory.common.Shell;
import gridfactory.common.TransferStatusUpdateControl;
import gridfactory.common.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.safehaus.uuid.UUIDGenerator;

/**
 * This class performs basic management of virtual machines. Virtual machine
 * life cycles are managed by defining commands to pause, resume, and halt them.
 * This is governed by the context of booted instances and static commands are
 * not allowed.
 * <p>
 * Contexts are stored in a hash table keyed by the VM identifier (the ID
 * passed on launch, or hostname:port if none was given).
 */
public class VMMgr {

	// Registry of known VMs, indexed by their identifiers
	private HashMap<String, VirtualMachine> vms = new HashMap<String, VirtualMachine>();
	private RTEMgr rteMgr;
	/**
	 * In MB, the sum of getMemory() over registered VMs.
	 */
	private int usedMemory = 0; 		// Defines total memory used by VMs
	private int totalMemory = -1; 		// Defines total memory available 
	/**
	 * In seconds; it is multiplied by 1000 before being passed to exec.
	 */
	private int bootTimeout = 0;  		// Seconds to wait before boot must succeed
	private LogFile logFile;
	private String rteDir;
	private TransferStatusUpdateControl transferStatusUpdateControl;

	// ---------------------- Supported VM control commands -------------------
	private final static String VM_BOOT_CMD = "vm_boot";
	private final static String VM_KILL_CMD = "vm_kill";
	private final static String VM_PAUSE_CMD = "vm_pause";
	private final static String VM_RESUME_CMD = "vm_resume";
	/**
	 * This runs inside the VM over SSH when no kill command was detected.
	 */
	private final static String HALT_CMD = "halt"; // For VMs w/o kill

	// ------------------------------------------------------------------------
	/**
	 * Allocate new resource.
	 * 
	 * @param rteMgr A reference to the runtime environment manager
	 * 
	 * @param logFile Where to write logs
	 * 
	 * @param transferStatusUpdateControl Where to report transfer progress
	 * 
	 * @param totalMemory Number of MB VMs are allowed to use.
	 * 
	 * @param bootTimeout Number of seconds booting must succeed within
	 * 
	 * @param rteDir A path to the local RTE installation directory
	 */
	public VMMgr(	RTEMgr rteMgr, 
					TransferStatusUpdateControl transferStatusUpdateControl,
					int totalMemory, int bootTimeout, String rteDir, LogFile logFile) {

		this.rteMgr 				= rteMgr;
		this.transferStatusUpdateControl	= transferStatusUpdateControl;
		this.totalMemory 			= totalMemory;
		this.bootTimeout 			= bootTimeout;
		this.rteDir 				= rteDir;	
		this.logFile 				= logFile;
	}

	// ------------------------------------------------------------------------
	/** 
	 * Launch a new virtual machine. 
	 * 
	 * @param rte The operating system to be booted (GridFactory RTE)
	 * 
	 * @param memory The number of MB memory this VM should be allowed to use
	 * 			
	 * @param vmId The ID to register the VM under (null to use hostname:port)
	 */ 
	public VirtualMachine launchVM(String rte, int memory, String vmId)  throws Exception {
		
		Shell shell = new LocalShell();
		String tmpVMId = null;

		// -------------------------------------------------------
		// Get resource dependencies - consider only one VM 
		// -------------------------------------------------------
		Vector<String> os = new Vector<String>();
		os.add(rte);

		// The list holds only the requested RTE, so only its dependencies are resolved for this
		// host's OS.
		Vector<String> depends = rteMgr.getRteDepends(os, LocalStaticShell.getOS());

		// ------------------------------------------------------------------------
		// Create virtual machine context and register it using the ID provided.
		// A VM ID can be made when booting this machine if it's needed
		// ------------------------------------------------------------------------
		VirtualMachine vm = new VirtualMachine();
		vm.setState("preparing");
		vm.setOS(rte);
		vm.setMemory(memory);
		// Get VM provides
		vm.setProvides(rteMgr.getProvides(rte));

		// The VM is registered before anything is installed, so it is visible in the "preparing"
		// and "booting" states. Without an ID it sits under "TMP_ID-" plus a time-based UUID until
		// boot reports host and port.
		if (vmId != null){
			// Store the VM with the given VM ID
			vms.put(vmId, vm);
		} else {
			// Store the VM with a generated temporary ID
			tmpVMId = "TMP_ID-" + UUIDGenerator.getInstance().generateTimeBasedUUID().toString();
			vms.put(tmpVMId, vm);
		}

		// A launch that fails from here on takes its VM out of the registry again
		try {
		// ---------------------------------------------------------------------
		// Install/download dependencies and the master runtime on localhost
		// ---------------------------------------------------------------------

		// Install dependencies
		installDependencies(rte, shell, depends);

		// Make driver RTE
		installRTE(rte, 			// This packages identifier
				   rteMgr.getRteTarPackage(rte, LocalStaticShell.getOS()), // Get the tar package 
				   shell);     			// Use any shell to install - typically local

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		vm.setState("booting");

		String runtime = null;
		String boot = null;

		// ---------------------------------------------------------------------
		// Determine user name, password, and connections string by invoking:
		//	     runtime   vm_boot  <memory>
		//
		// Where boot echoes:
		//	     username:password@hostname:port 
		// ---------------------------------------------------------------------		
		if (Util.onWindows()) {
			// Forward slashes become backslashes, then doubled backslashes collapse into one.
			// Example: "C:/rte/" + "\\" + "X" yields "C:\rte\\X", which becomes "C:\rte\X".
			String pathToControl = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
					+ "\\" + rte
					+ "\\" + "control"
					).replaceAll("/", "\\\\").replaceAll("\\\\\\\\", "\\\\");

			// The quotes keep a control path that contains spaces as a single batch token.
			runtime = "\"" + pathToControl + "\\" + "runtime"  + "\"";
			boot = "\"" + pathToControl + "\\boot.bat" + "\"";

			// Execute required commands through runtime (add depends)
			String vmCmd = "@echo off" + getVMDependsLines(rte, depends);
			
			vmCmd += "\n" +
			runtime 					+ " 1 " + "\n" + // Prepend ID to args for proper response parsing
			VM_BOOT_CMD 				+ " " +
			Integer.toString(memory);

			shell.writeFile(	boot, 
					vmCmd, 
					false);

			// ------------------------------------------------------------------------
			// Run boot script, parse stdout for connection properties
			// ------------------------------------------------------------------------
			Debug.debug("bootTimeout: " + bootTimeout,2);
			int ret = 0;
			try {
				// bootTimeout is in seconds and exec takes milliseconds, so 300 becomes 300000. A
				// TimeoutException is only printed and leaves ret at 0, so execution goes on to
				// parse whatever stdout holds.
				ret = shell.exec(new String[] { boot }, null, null, stdout, stderr, bootTimeout * 1000, "\\S+:\\S+@\\S+:\\d+");
			}catch (TimeoutException e){
				e.printStackTrace();
			}
			if (ret !=0){
				throw new IOException("Could not setup VM " + rte + ". " + ret + ":" + stdout.toString() + ":" + stderr.toString());
			}
		} else {
			// Path to the control scripts directory
			String pathToControl = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
					+ "/" + rte
					+ "/" + "control"
					).replaceAll("\\/\\/", "/");

			runtime = (pathToControl + "/" + "runtime").replaceAll("//", "/");
			boot    = (pathToControl + "/boot");

			// Execute required commands through runtime
			String vmCmd = "#!/bin/bash" + getVMDependsLines(rte,depends);
			
			// Sourcing runs runtime in the script's own shell, so commands it defines, such as
			// vm_boot, can be called on the next line.
			vmCmd +=   		"\n" +
			"source " 					+ runtime 			+ " 1" 
			+ "\n" +
			VM_BOOT_CMD 				+ " " + 
			Integer.toString(memory);

			shell.writeFile(	boot, 
					vmCmd, 
					false);

			// Ensure that script is executable
			if ( shell.exec(new String[]{"chmod", "+x", boot}, null, pathToControl, stdout, stderr,0,null) !=0 || stderr.length() > 0){
				throw new IOException("Could not setup VM " + rte + ". " + stdout.toString() + ":" + stderr.toString());
			}
			// ------------------------------------------------------------------------
			// Run boot script, parse stdout for connection properties
			// ------------------------------------------------------------------------
			int ret = 0;
			try {
				// As on Windows, a TimeoutException leaves ret at 0, and the boot output is then
				// parsed as it stands.
				ret = shell.exec(new String[] { boot }, null, pathToControl, stdout, stderr, bootTimeout * 1000, "\\S+:\\S+@\\S+:\\d+");
			}catch (TimeoutException e){
				e.printStackTrace();
			}
			if (ret !=0){
				throw new IOException("Could not setup VM " + rte + ". " + ret + ":" + stdout.toString() + ":" + stderr.toString());
			}

		}

		// Remove boot script again
		shell.deleteFile(boot);

		Debug.debug("Boot stdout --> " + stdout.toString().trim(), 3);
		Debug.debug("Boot stderr --> " + stderr.toString().trim(), 3);

		// ---------------------------------------------------------------------
		// Extract login and password information from stdout string
		// ---------------------------------------------------------------------
		String[] vmCmdRet = parseVmCmdRet(stdout.toString().trim());

		Debug.debug("Boot successful: " + vmCmdRet[0] + "@" + vmCmdRet[2] + ":" + vmCmdRet[3], 3);

		// Extract connection properties
		vm.setUserName(vmCmdRet[0]);		
		vm.setPassword(vmCmdRet[1]);
		vm.setHostName(vmCmdRet[2]);
		vm.setSshPort(Integer.parseInt(vmCmdRet[3]));
		vm.setState("running");

		// ---------------------------------------------------------------------
		// Check and set allowed commands
		// ---------------------------------------------------------------------
		checkCmds(vm, runtime, shell);
		
		// Store what this VM provides
		vm.setProvides(rteMgr.getProvides(rte));
		} catch (Exception e) {
			vms.remove(tmpVMId != null ? tmpVMId : vmId);
			throw e;
		}


		// ---------------------------------------------------------------------
		// Register machine using the ID provided or generate one using connection
		// string if no ID is specified
		// ---------------------------------------------------------------------
		String vmIdentifier = vm.getHostName() + ":" + vm.getSshPort();

		// Only a VM launched without an ID is re-keyed, to host:port such as "host-1.local:2222".
		// HashMap.put replaces any VM already registered under that key.
		if (vmId==null){	// Replace temporary VM ID with the new generated one
			vms.remove(tmpVMId);
			vms.put(vmIdentifier, vm);	
			vmId = vmIdentifier;
		}

		// The ID is set after re-keying so it matches the registry key that terminateInstance
		// later removes.
		vm.setID(vmId);
		Debug.debug("identifier: " + vms.get(vmId).getID(), 3);
		Debug.debug("user: " + vms.get(vmId).getUserName(), 3);
		Debug.debug("password: ****", 3);
		// Update memory in use and return the VM

		usedMemory += memory;
		return vm;

	}

	// ------------------------------------------------------------------------
	/**
	 * Consume necessary dependencies.
	 * 
	 * @param rte The RTE to boot in the VM 
	 * 
	 * @param shell The shell object to use for installation
	 * 
	 * @param depends A list of required dependencies
	 */
	private void installDependencies(	String rte, 
			Shell shell, 
			Vector<String> depends
	) throws Exception
	{

		// The full list is logged, including entries that the loop below skips.
		Debug.debug("Installing VM dependencies "+ Util.arrayToString(depends.toArray(new String[depends.size()])), 2);
		// skip the first entry
		boolean first = true;

		
		for (String dependencyRTE : depends) {

			// The first entry is skipped only when it is not the RTE itself, and entries equal to
			// the RTE are never installed here. Example: [A, B, rte] installs only B, while [rte,
			// A] installs A. getVMDependsLines applies the same rule, so every runtime it sources
			// is one installed here.
			if (first && !dependencyRTE.equals(rte)) {
				
				first = false;
				continue;
				
			}
			
			first = false;
			
			if (!dependencyRTE.equals(rte)) {

				RTECatalog.MetaPackage metaPackage = rteMgr.getRTECatalog().getMetaPackage(dependencyRTE);
				// Meta packages given by a command or registry key are not installed
				if (metaPackage != null) {

					if (metaPackage.command != null && !metaPackage.command.equals("")) {

						continue;
					
					} else if (metaPackage.registrykey != null && !metaPackage.registrykey.equals("")) {
					
						continue;
					
					}

				}

				RTECatalog.TarPackage driverTarPackage = rteMgr.getRteTarPackage(dependencyRTE, LocalStaticShell.getOS());
				// The class names are compared for equality, so only an exact ImagePackage is
				// download-only; any other package class, subclasses included, is fully installed.
				if(driverTarPackage.getClass().getCanonicalName().equals(RTECatalog.ImagePackage.class.getCanonicalName())){
					
					downloadRTE(dependencyRTE, driverTarPackage, shell);
				
				} else {
					
					installRTE(	dependencyRTE, driverTarPackage, shell);
				
				}

			}

		}

	}

	// ------------------------------------------------------------------------
	/**
	 * Download software package to local host (download only).
	 * 
	 * @param identifier This packages identifier
	 * 
	 * @param tp TarPackage object (contains a list of .tar URLs).
	 * 
	 * @param shell This hosts shell
	 * 
	 * @throws Exception This method may throw many different exceptions
	 */
	private void downloadRTE(String identifier, RTECatalog.TarPackage tp, Shell shell) throws Exception {
		RTEInstaller rteInstaller = new RTEInstaller(tp, rteDir, rteDir, identifier, shell, 
				this.transferStatusUpdateControl,logFile);

		// Local file name is the last path component of the URL
		String dest = tp.url.replaceFirst("^.*/([^/]+)$", "$1");

		File f = new File(Util.clearTildeLocally(Util.clearFile(rteDir)));
		rteInstaller.localDownload(tp.url, dest, f);

	}

	// ------------------------------------------------------------------------
	/**
	 * Install software package to local host (download, unzip, untar, configure)
	 * 
	 * @param identifier This packages identifier
	 * 
	 * @param tp TarPackage object (contains a list of .tar URLs).
	 * 
	 * @param shell This hosts shell
	 * 
	 * @throws Exception This method may throw many different exceptions
	 */
	private void installRTE(String identifier, RTECatalog.TarPackage tp, Shell shell) throws Exception {
		// Check if already installed and only reuse this package over the given VM
		if (shell.existsFile(rteDir + "/" + identifier + "/" + RTEInstaller.INSTALL_OK_FILE)) {
			logFile.addInfo("Reusing existing installation of " + identifier);
		} else {
			// Install the RTE
			RTEInstaller rteInstaller = new RTEInstaller(tp, rteDir, rteDir, identifier, shell, 
					this.transferStatusUpdateControl,logFile);
			rteInstaller.install();
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Build the script lines that load the runtime of each dependency
	 * (skipping the first entry and the RTE itself).
	 */
	private String getVMDependsLines (String rte, Vector<String> depends) throws Exception {
		String dependencyLines = "";
		boolean first = true;
		for (String dependencyRTE : depends) {
			
			// This skip rule must match installDependencies, or a script would source the runtime
			// of a dependency that was never installed.
			if (first && !dependencyRTE.equals(rte)) {
				
				first = false;
				continue;
				
			}
			
			first = false;

			if (!dependencyRTE.equals(rte)) {


				if (Util.onWindows()) {
					// Runtime script of the dependency
					String dependencyRuntime = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
							+ "\\" + dependencyRTE
							+ "\\" + "control"
							+ "\\" + "runtime"
							+ " 1").replaceAll("/", "\\\\").replaceAll("\\\\\\\\", "\\\\");

					dependencyLines += "\n" + dependencyRuntime;

				} else {

					// Runtime script of the dependency
					String dependencyRuntime = (Util.clearTildeLocally(Util.clearFile(rteDir))
							+ "/" + dependencyRTE
							+ "/" + "control"
							+ "/" + "runtime"
							+ " 1");

					dependencyLines += "\nsource " + dependencyRuntime;				
				}

			}
		}

		return dependencyLines;
	}

	// ------------------------------------------------------------------------
	/**
	 * Try finding controlling commands for a started VM instance.
	 * 
	 * @param vm A virtual machine object to check
	 * 
	 * @param runtime The runtime command
	 * 
	 * @param shell The shell used for launching the VM
	 */
	private void checkCmds(	VirtualMachine vm,
			String runtime,
			Shell shell ) throws Exception {

		String checkKillScript = null;
		String checkPauseScript = null;
		String checkResumeScript = null;

		StringBuffer cmdStdOut = new StringBuffer();
		StringBuffer cmdStdErr = new StringBuffer();

		Vector<String> os = new Vector<String>();
		os.add(vm.getOS());

		Vector<String> depends = rteMgr.getRteDepends(os, LocalStaticShell.getOS());
		// These are the same dependency lines the boot script used, so the probes run with the
		// same runtimes loaded.
		String dependencyLines = getVMDependsLines (vm.getOS(), depends);
				
		// ---------------------------------------------------------------------
		// Setup commands for checking kill/pause and resume commands
		// ---------------------------------------------------------------------
		if (Util.onWindows()) {

			checkKillScript =   "" +
			dependencyLines + 
			"\n" + runtime 		+ " 1 " + "\n" + // Prepend ID to args for proper response parsing
			VM_KILL_CMD;

			checkPauseScript =  "" +
			dependencyLines + 
			"\n" + runtime 		+ " 1 " + "\n" +
			VM_PAUSE_CMD;

			checkResumeScript = "" +
			dependencyLines + 
			"\n" + runtime 		+ " 1 " + "\n" +
			VM_RESUME_CMD;

		} else {
			checkKillScript =  "" +
			dependencyLines + 
			"\nsource " + runtime 	+ " 1 " + "\n" + // Prepend ID to args for proper response parsing
			VM_KILL_CMD;

			checkPauseScript =  "" +
			dependencyLines + 
			"\nsource " + runtime 	+ " 1 " + "\n" +
			VM_PAUSE_CMD;

			checkResumeScript = "" +
			dependencyLines + 
			"\nsource " + runtime 	+ " 1 " + "\n" +
			VM_RESUME_CMD;
		}

		// An exit code of 1 or lower counts as "command exists", so a probe that fails with 1
		// still enables the command. The three probes share one pair of buffers, so their output
		// accumulates, and each runs the command with no VM argument.
		if (shell.exec(checkKillScript  , cmdStdOut, cmdStdErr) <= 1) {
			vm.setKillCmd(VM_KILL_CMD);
		}
		if (shell.exec(checkPauseScript , cmdStdOut, cmdStdErr) <= 1) {
			vm.setPauseCmd(VM_PAUSE_CMD);
		}
		if (shell.exec(checkResumeScript, cmdStdOut, cmdStdErr) <= 1) {
			vm.setResumeCmd(VM_RESUME_CMD);
		}

		Debug.debug("Found the following commands: " 
				+ vm.getKillCmd() + ":" 
				+ vm.getPauseCmd() + ":" 
				+ vm.getResumeCmd(), 2
		);

	}

	// ------------------------------------------------------------------------
	/**
	 * Extract returned properties from VM launch command.
	 */
	private String[] parseVmCmdRet(String output) throws IOException {

		// With MULTILINE, ^ matches at the start of any line, so the credentials line may follow
		// other boot output. Example: "Booting\nuser:pw@host-1.local:2222\nmore" gives user
		// "user", password "pw", host "host-1.local" and port "2222". The user and password cannot
		// contain ':', the password may be empty, and the host may use only letters, digits, '_',
		// '.' and '-'.
		String pat = "(?ms).*^([^:]+):([^:]*)@([a-zA-Z_0-9\\.-]+):(\\d+).*";

		if (!output.matches(pat)) {
			throw new IOException("Could not parse user:password@host:port from " + output);
		} else {
			// user:password@host:port
			String user = output.replaceFirst(pat, "$1").trim();
			// The password is not trimmed, so any spaces around it are kept as part of the
			// credential.
			String password = output.replaceFirst(pat, "$2");
			String host = output.replaceFirst(pat, "$3").trim();
			String port = output.replaceFirst(pat, "$4").trim();

			Debug.debug("user --> " + user, 3);
			Debug.debug("password --> ****", 3);
			Debug.debug("host --> " + host, 3);
			Debug.debug("port --> " + port, 3);

			return new String[] { user, password, host, port };
		}		
	}

	// ------------------------------------------------------------------------
	/** 
	 * Terminates VM instance. If the VM instance cannot be terminated
	 * (connection or other problems occurs), an exception is thrown and
	 * the VM is kept in the registry.
	 * 
	 * @param vmId Terminate a VM using it's local identifier 
	 */
	public void terminateInstance(String vmId) throws Exception {
		// vmId must be registered: get() returns null for an unknown ID, and the first call on it
		// throws a NullPointerException.
		terminateInstance(vms.get(vmId));
	} 

	// ------------------------------------------------------------------------
	/** 
	 * Pause VM instance.
	 * 
	 * @param vmId Pause a VM using it's local identifier 
	 */
	public void pauseInstance(String vmId) throws Exception {
		// vmId must be registered; an unknown ID yields null.
		pauseInstance(vms.get(vmId));
	} 

	// ------------------------------------------------------------------------
	/** 
	 * Resume VM instance.
	 * 
	 * @param vmId Resume a VM using it's local identifier 
	 */
	public void resumeInstance(String vmId) throws Exception {
		// vmId must be registered; an unknown ID yields null.
		resumeInstance(vms.get(vmId));
	} 

	// ------------------------------------------------------------------------
	/**
	 * Run a command on the remote machine over SSH.
	 * 
	 * @param vm A virtual machine object
	 * 
	 * @param command The command to run
	 * 
	 * @throws IOException 
	 */
	private int execInVM(	VirtualMachine vm, 
			String[] command)  throws Exception { 		

		Shell shell = new SecureShell(vm.getHostName() + ":" + 
				vm.getSshPort(), 
				vm.getUserName(),
				vm.getPassword(), 
				logFile);

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();

		int ret = -1;

		// A zero timeout and no pattern are passed. Either a non-zero exit or any stderr output
		// counts as failure.
		ret = shell.exec(command, null, null, stdout, stderr, 0, null);

		// Close the connection
		try {
			// A failure to close is only printed; the command's result is checked below either
			// way.
			shell.exit();
		} catch (Exception e	){
			e.printStackTrace();
		}

		if (ret != 0) {
			throw new IOException("Could not run command in VM " + vm.getHostName()
					+ ". " + stdout.toString() + ":" + stderr.toString());
		} else if (stderr != null && stderr.length() != 0) {
			throw new IOException("Could not run command in VM " + vm.getHostName()
					+ ". " + stdout.toString()	+ 	":" + stderr.toString());
		}

		return ret;
	}

	// ------------------------------------------------------------------------
	/**
	 * Terminate a virtual machine.
	 * 
	 * @param vm A VM object to terminate
	 */
	private synchronized void terminateInstance(VirtualMachine vm) throws Exception {

		vm.setState("halting");

		// --------------------------------------------------------------------
		// Determine kill script if machine can be killed
		// --------------------------------------------------------------------
		StringBuffer stdout       = new StringBuffer();
		Shell shell               = new LocalShell();
		String rte = vm.getOS();

		String runtime = null;
		String halt    = null;

		// With a kill command the VM is stopped from this host through its runtime. Otherwise the
		// halt command is sent into the VM over SSH with its own credentials.
		if (vm.getKillCmd() != null) {

			Vector<String> os = new Vector<String>();
			os.add(vm.getOS());

			Vector<String> depends = rteMgr.getRteDepends(os, LocalStaticShell.getOS());
			String dependencyLines = getVMDependsLines (vm.getOS(), depends);
			
			if (Util.onWindows()) {

				// Path to the control scripts directory
				String pathToControl = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
						+ "\\" + rte
						+ "\\" + "control"
						).replaceAll("/", "\\\\").replaceAll("\\\\\\\\", "\\\\");

				runtime = "\"" + pathToControl + "\\" + "runtime"  + "\"";
				halt = "\"" + pathToControl + "\\halt.bat" + "\"";

				// Execute required commands through runtime
				shell.writeFile(halt, 
						"@echo off" + 
						dependencyLines + "\n" + 
						runtime         + " 1 " + "\n" +
						vm.getKillCmd() + " " +
						vm.getUserName() + ":" + 
						vm.getPassword() + "@" + 
						vm.getHostName() + ":" +
						vm.getSshPort(), false);


				StringBuffer stderr       = new StringBuffer();
				
				int ret = shell.exec(new String[] { halt }, null, pathToControl, stdout, stderr, 0, null);

				// On Windows a failed kill throws, so the VM stays registered and its memory stays
				// counted.
				if (ret !=0){
					throw new IOException("Could not kill VM " + rte + ". " + ret + ":" + stdout.toString() + ":" + stderr.toString());
				}
			} else {
				// Path to the control scripts directory
				String pathToControl = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
						+ "/" + rte
						+ "/" + "control"
						).replaceAll("\\/\\/", "/");

				runtime = (pathToControl + "/" + "runtime");
				halt    = (pathToControl + "/halt");

				shell.writeFile(halt, 
						"#!/bin/bash" 	+ 
						dependencyLines + "\n" + 	
						"source " 		+ runtime       	+ 	" 1" + "\n" +
						vm.getKillCmd() + " "+
						vm.getUserName() + ":" + 
						vm.getPassword() + "@" + 
						vm.getHostName() + ":" + 
						vm.getSshPort(), false);


				StringBuffer stderr       = new StringBuffer();
				// Ensure that script is executable
				if (shell.exec(new String[]{"chmod", "+x", halt}, null, pathToControl, stdout, stderr,0,null) !=0){
					throw new IOException("Could not kill VM " + rte + ". " + stdout.toString() + ":" + stderr.toString());
				}

				int ret = shell.exec(new String[] { halt }, null, pathToControl, stdout, stderr, 0, null);

				// Here a failed kill only logs a warning, so the VM is still removed from the
				// registry below.
				if (ret !=0){
					logFile.addMessage("Warning: could not kill VM " + rte + " - probably it already exited.\n" + ret + ":" + stdout.toString() + ":" + stderr.toString());
				}
			}

			shell.deleteFile(halt);

		} else {

			// Try terminating using the halt command
			execInVM(vm,new String[] { HALT_CMD });

		}
		
		

		// If we did not get an exception the VM is removed from the registry
		vms.remove(vm.getID());
		// This mirrors the increment in launchVM, so used memory drops only when the VM leaves the
		// registry.
		usedMemory -= vm.getMemory();

		Debug.debug("Removed VM " + vm.getID() + 
				" with memory " + vm.getMemory() + " from registry. Used memory is now " + 
				usedMemory + " : " + totalMemory, 1);

	}

	// ------------------------------------------------------------------------
	/**
	 * Pause a virtual machine.
	 * 
	 * @param vm A VM object to pause
	 */
	private void pauseInstance(VirtualMachine vm) throws Exception {

		// --------------------------------------------------------------------
		// Determine pause script if machine can be paused
		// --------------------------------------------------------------------

		StringBuffer stdout       = new StringBuffer();
		Shell shell               = new LocalShell();
		String rte = vm.getOS();

		String pause = null;
		if (vm.getPauseCmd() != null) {

			Vector<String> os = new Vector<String>();
			os.add(vm.getOS());

			Vector<String> depends = rteMgr.getRteDepends(os, LocalStaticShell.getOS());
			String dependencyLines = getVMDependsLines (vm.getOS(), depends);
			
			if (Util.onWindows()) {

				// Path to the control scripts directory
				String pathToControl = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
						+ "\\" + rte
						+ "\\" + "control"
						).replaceAll("/", "\\\\").replaceAll("\\\\\\\\", "\\\\");

				String runtime = "\"" + pathToControl + "\\" + "runtime"  + "\"";
				pause = "\"" + pathToControl + "\\pause.bat" + "\"";

				// Execute required commands through runtime
				shell.writeFile(pause, 
						"@echo off" + 
						dependencyLines + "\n" + 
						runtime         + " 1 " + "\n" +
						vm.getPauseCmd() + " " +
						vm.getHostName() + ":" +
						vm.getSshPort(), false);


				StringBuffer stderr       = new StringBuffer();

				int ret = shell.exec(new String[] { pause }, null, pathToControl, stdout, stderr, 0, null);

				if (ret !=0){
					throw new IOException("Could not pause VM " + rte + ". " + ret + ":" + stdout.toString() + ":" + stderr.toString());
				}
			} else {
				// Path to the control scripts directory
				String pathToControl = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
						+ "/" + rte
						+ "/" + "control"
						).replaceAll("\\/\\/", "/");

				String runtime = (pathToControl + "/" + "runtime");
				pause    = (pathToControl + "/pause");

				shell.writeFile(pause, 
						"#!/bin/bash" 	+ 
						dependencyLines + "\n" + 	
						"source " 		+ runtime       	+   " 1" + "\n" +
						vm.getPauseCmd() + " "+
						vm.getHostName() + ":" + 
						vm.getSshPort(), false);


				StringBuffer stderr       = new StringBuffer();
				// Ensure that script is executable
				if (shell.exec(new String[]{"chmod", "+x", pause}, null, pathToControl, stdout, stderr,0,null) !=0){
					throw new IOException("Could not kill VM " + rte + ". " + stdout.toString() + ":" + stderr.toString());
				}

				int ret = shell.exec(new String[] { pause }, null, pathToControl, stdout, stderr, 0, null);

				if (ret !=0){
					throw new IOException("Could not pause VM " + rte + ". " + ret + ":" + stdout.toString() + ":" + stderr.toString());
				}
			}

			shell.deleteFile(pause);

		} else {

			// Pausing needs the vm_pause command, which checkCmds detected at boot.
			throw new Exception("This virtual machine does not allow pausing. " +
					vm.getHostName() + ":" + vm.getSshPort());
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Resume a virtual machine.
	 * 
	 * @param vm A VM object to resume
	 */
	private void resumeInstance(VirtualMachine vm) throws Exception {

		// --------------------------------------------------------------------
		// Determine resume script if machine can be resumed
		// --------------------------------------------------------------------
		StringBuffer stdout       = new StringBuffer();
		Shell shell               = new LocalShell();
		String rte = vm.getOS();

		String resume = null;
		// Resuming needs the vm_resume command, which checkCmds detected at boot.
		if (vm.getResumeCmd() != null) {
			
			Vector<String> os = new Vector<String>();
			os.add(vm.getOS());

			Vector<String> depends = rteMgr.getRteDepends(os, LocalStaticShell.getOS());
			String dependencyLines = getVMDependsLines (vm.getOS(), depends);
			
			if (Util.onWindows()) {
				// Path to the control scripts directory
				String pathToControl =
					(Util.clearTildeLocally(Util.clearFile(rteDir)) 
							+ "\\" + rte
							+ "\\" + "control"
					).replaceAll("/", "\\\\").replaceAll("\\\\\\\\", "\\\\");

				String runtime = "\"" + pathToControl + "\\" + "runtime"  + "\"";
				resume = "\"" + pathToControl + "\\resume.bat" + "\"";

				// Execute required commands through runtime
				shell.writeFile(resume, 
						"@echo off" + 
						dependencyLines + "\n" + 
						runtime         + " 1 " + "\n" +
						vm.getResumeCmd() + " " +
						vm.getHostName() + ":" +
						vm.getSshPort(), false);

				StringBuffer stderr = new StringBuffer();

				int ret = shell.exec(new String[] { resume }, null, pathToControl, stdout, stderr, 0, null);

				if (ret !=0){
					throw new IOException("Could not resume VM " + rte + ". " + ret + ":" + stdout.toString() + ":" + stderr.toString());
				}
			} else {
				// Path to the control scripts directory
				String pathToControl = (Util.clearTildeLocally(Util.clearFile(rteDir)) 
						+ "/" + rte
						+ "/" + "control"
						).replaceAll("\\/\\/", "/");

				String runtime = (pathToControl + "/" + "runtime");
				resume    = (pathToControl + "/resume");

				shell.writeFile(resume, 
						"#!/bin/bash" + 
						dependencyLines + "\n" + 	
						"source " + runtime        	+   " 1" + "\n" +
						vm.getResumeCmd() + " "+
						vm.getHostName() + ":" + 
						vm.getSshPort(), false);


				StringBuffer stderr       = new StringBuffer();
				// Ensure that script is executable
				if (shell.exec(new String[]{"chmod", "+x", resume}, null, pathToControl, stdout, stderr,0,null) !=0){
					throw new IOException("Could not kill VM " + rte + ". " + stdout.toString() + ":" + stderr.toString());
				}

				int ret = shell.exec(new String[] { resume }, null, pathToControl, stdout, stderr, 0, null);

				if (ret !=0){
					throw new IOException("Could not resume VM " + rte + ". " + ret + ":" + stdout.toString() + ":" + stderr.toString());
				}
			}

			shell.deleteFile(resume);

		} else {

			throw new Exception("This virtual machine does not allow pausing. " +
					vm.getHostName() + ":" + vm.getSshPort());
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Retrieve VM.
	 * 
	 * @param vmID The ID of the VM to retrieve
	 */
	public VirtualMachine getVM(String vmID) {

		return vms.get(vmID);  

	}

	// ------------------------------------------------------------------------
	/**
	 * Return number of VMs allocated through this class.
	 */
	public int getVMsNumber() {

		return vms.size();

	}	

	// ------------------------------------------------------------------------
	/**
	 * Returns VM registry.
	 */
	public HashMap<String, VirtualMachine> getVMs() {

		// This is the live map, not a copy, so changes made by callers change the registry itself.
		return vms;

	}

	// ------------------------------------------------------------------------
	/**
	 * Terminate all running virtual machines immediately.
	 */
	public void terminateAllInstances() {
		// Iterate over a copy, terminating removes entries from the registry
		Iterator<String> i = new Vector<String>(vms.keySet()).iterator();
		while (i.hasNext()) {
			try {
				// A failure is printed and the loop moves on; a VM whose termination throws stays
				// in the registry.
				terminateInstance(vms.get(i.next()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 
	
	public int getFreeMemory(){
		// This becomes negative if the memory of launched VMs exceeds totalMemory, because
		// launchVM never enforces the limit.
		return totalMemory - usedMemory;
	}
	
	public int getUsedMemory(){
		return usedMemory;
	} 
}
