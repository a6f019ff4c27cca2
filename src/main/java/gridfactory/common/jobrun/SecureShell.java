/*
 * Provides the Shell operations on another host over one JSch session, opened by the constructor.
 * Each operation becomes a command line that run executes on a new exec channel. File content and
 * script text are sent as that command's standard input. run polls every 20 ms for the stop
 * pattern, the timeout and the channel's close. On every way out it copies the collected output
 * into the caller's buffers. exit disconnects the session.
 */
package gridfactory.common.jobrun;

import gridfactory.common.LogFile;
import gridfactory.common.Shell;
import gridfactory.common.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * A shell on another host, such as a VM, over SSH with password login.
 */
public class SecureShell implements Shell {

	/**
	 * One session is opened in the constructor, used by every channel and closed by exit.
	 */
	private Session session;

	// ------------------------------------------------------------------------
	/**
	 * Log in.
	 * 
	 * @param host host:port (port 22 where none is given)
	 * 
	 * @param userName The user to log in as
	 * 
	 * @param password The user's password
	 * 
	 * @param logFile Where to write logs
	 */
	public SecureShell(String host, String userName, String password, LogFile logFile) throws Exception {
		// "vm1:2222" gives host "vm1" and port 2222. Plain "vm1" gives port 22.
		String[] hostPort = host.split(":");
		session = new JSch().getSession(userName, hostPort[0],
				hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 22);
		session.setPassword(password);
		// A VM booted a moment ago has no known host key
		session.setConfig("StrictHostKeyChecking", "no");
		// This blocks until login and throws if login fails, so a constructed SecureShell is
		// always connected.
		session.connect();
		logFile.addInfo("Logged in to " + userName + "@" + host);
	}

	// ------------------------------------------------------------------------
	public int exec(String[] cmd, String[] env, String workingDir, StringBuffer stdout,
			StringBuffer stderr, int timeout, String stopPattern) throws Exception {
		// Elements are joined with single spaces and no quoting, so the remote shell splits them
		// into words again.
		String command = Util.arrayToString(cmd);
		if (env != null) {
			// env {"A=1"} with cmd {"ls"} gives "env A=1 ls".
			command = "env " + Util.arrayToString(env) + " " + command;
		}
		if (workingDir != null) {
			// && runs the command only if cd succeeds. The cd wraps the env form, e.g. "cd /tmp &&
			// env A=1 ls".
			command = "cd " + workingDir + " && " + command;
		}
		return run(command, null, stdout, stderr, timeout, stopPattern);
	}

	// ------------------------------------------------------------------------
	public int exec(String script, StringBuffer stdout, StringBuffer stderr) throws Exception {
		// bash -s reads the script from standard input. No timeout or stop pattern applies.
		return run("bash -s", script, stdout, stderr, 0, null);
	}

	// ------------------------------------------------------------------------
	public void writeFile(String path, String content, boolean append) throws Exception {
		// The exit code and all output are discarded, so a failed write goes unnoticed.
		run("cat " + (append ? ">> " : "> ") + path, content, new StringBuffer(), new StringBuffer(), 0, null);
	}

	// ------------------------------------------------------------------------
	public boolean deleteFile(String path) throws Exception {
		// rm -f exits 0 even when the file does not exist, so a missing file also yields true.
		return run("rm -f " + path, null, new StringBuffer(), new StringBuffer(), 0, null) == 0;
	}

	// ------------------------------------------------------------------------
	public boolean existsFile(String path) throws Exception {
		// test -e exits 0 only when the path exists.
		return run("test -e " + path, null, new StringBuffer(), new StringBuffer(), 0, null) == 0;
	}

	// ------------------------------------------------------------------------
	public void exit() {
		session.disconnect();
	}

	// ------------------------------------------------------------------------
	/**
	 * Run a command line, as Shell.exec does.
	 * 
	 * @param input The text to send to its standard input (null for none)
	 */
	private int run(String command, String input, StringBuffer stdout, StringBuffer stderr,
			int timeout, String stopPattern) throws Exception {
		// Each call opens its own channel on the shared session and disconnects it in the finally
		// block.
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(command);
		// With null, the command gets no standard input.
		channel.setInputStream(input == null ? null : new ByteArrayInputStream(input.getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		channel.setOutputStream(out);
		channel.setErrStream(err);
		channel.connect();
		// With timeout 0 this value is ignored.
		long end = System.currentTimeMillis() + timeout;
		Pattern stop = stopPattern == null ? null : Pattern.compile(stopPattern);
		try {
			while (!channel.isClosed()) {
				// The pattern is tested against all stdout collected so far, not line by line.
				if (stop != null && stop.matcher(out.toString()).find()) {
					// The finally block still copies the output and disconnects the channel, which
					// leaves the remote command to the server.
					return 0;
				}
				if (timeout > 0 && System.currentTimeMillis() > end) {
					throw new TimeoutException("Timed out after " + timeout + " ms: " + command);
				}
				// Polling every 20 ms means a match or timeout is noticed within about that long.
				Thread.sleep(20);
			}
			// The exit status is read only after the channel has closed.
			return channel.getExitStatus();
		} finally {
			// Output is appended on a normal return, a stop return, a timeout or any exception. A
			// TimeoutException therefore still leaves the partial output in stdout.
			stdout.append(out.toString());
			stderr.append(err.toString());
			channel.disconnect();
		}
	}
}
