package gridfactory.common.jobrun;

/**
 * The record of a virtual machine managed by VMMgr.
 */
public class VirtualMachine {

	/**
	 * A plain record: setters store values as given, without checks.
	 */
	private String id;
	/**
	 * null until set; setState lists the values in use.
	 */
	private String state;
	private String os;
	/**
	 * In MB; 0 until set.
	 */
	private int memory;
	/**
	 * Stored and returned as the same array, not a copy, so changes to it are seen through
	 * getProvides.
	 */
	private String[] provides;
	private String userName;
	/**
	 * Held as plain text, since the login is a password login.
	 */
	private String password;
	private String hostName;
	/**
	 * 0 until set.
	 */
	private int sshPort;
	/**
	 * Each of the three commands may be null, and string concatenation then prints null.
	 */
	private String killCmd;
	private String pauseCmd;
	private String resumeCmd;

	// ------------------------------------------------------------------------
	public String getID() {
		return id;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param id The identifier the VM is registered under
	 */
	public void setID(String id) {
		this.id = id;
	}

	// ------------------------------------------------------------------------
	public String getState() {
		return state;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param state preparing, booting, running or halting
	 */
	public void setState(String state) {
		this.state = state;
	}

	// ------------------------------------------------------------------------
	public String getOS() {
		return os;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param os The RTE the VM was booted from
	 */
	public void setOS(String os) {
		this.os = os;
	}

	// ------------------------------------------------------------------------
	public int getMemory() {
		return memory;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param memory In MB
	 */
	public void setMemory(int memory) {
		this.memory = memory;
	}

	// ------------------------------------------------------------------------
	public String[] getProvides() {
		// The stored array itself, so a caller that changes it changes this record.
		return provides;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param provides What the VM's RTE provides
	 */
	public void setProvides(String[] provides) {
		this.provides = provides;
	}

	// ------------------------------------------------------------------------
	public String getUserName() {
		return userName;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param userName The user to log in as
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	// ------------------------------------------------------------------------
	public String getPassword() {
		return password;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param password The password to log in with
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	// ------------------------------------------------------------------------
	public String getHostName() {
		return hostName;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param hostName The host to reach the VM on
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	// ------------------------------------------------------------------------
	public int getSshPort() {
		return sshPort;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param sshPort The port of the VM's SSH server
	 */
	public void setSshPort(int sshPort) {
		this.sshPort = sshPort;
	}

	// ------------------------------------------------------------------------
	public String getKillCmd() {
		return killCmd;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param killCmd The runtime command that kills the VM, or null
	 */
	public void setKillCmd(String killCmd) {
		this.killCmd = killCmd;
	}

	// ------------------------------------------------------------------------
	public String getPauseCmd() {
		return pauseCmd;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param pauseCmd The runtime command that pauses the VM, or null
	 */
	public void setPauseCmd(String pauseCmd) {
		this.pauseCmd = pauseCmd;
	}

	// ------------------------------------------------------------------------
	public String getResumeCmd() {
		return resumeCmd;
	}

	// ------------------------------------------------------------------------
	/**
	 * @param resumeCmd The runtime command that resumes the VM, or null
	 */
	public void setResumeCmd(String resumeCmd) {
		this.resumeCmd = resumeCmd;
	}
}
