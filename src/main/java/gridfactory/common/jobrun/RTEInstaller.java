package gridfactory.common.jobrun;

import gridfactory.common.LogFile;
import gridfactory.common.Shell;
import gridfactory.common.TransferStatusUpdateControl;
import gridfactory.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an RTE package and installs it: unpacks it with tar into the RTE
 * directory, under the RTE's identifier.
 */
public class RTEInstaller {

	/**
	 * Written into an RTE's directory once it is installed.
	 */
	public static final String INSTALL_OK_FILE = ".install_ok";

	private RTECatalog.TarPackage tp;
	private String remoteRteDir;
	private String localRteDir;
	private String identifier;
	private Shell shell;
	private TransferStatusUpdateControl transferStatusUpdateControl;
	private LogFile logFile;

	// ------------------------------------------------------------------------
	/**
	 * @param tp The package to install
	 * 
	 * @param remoteRteDir The RTE directory of the shell's host
	 * 
	 * @param localRteDir The local directory to download into
	 * 
	 * @param identifier The RTE's identifier: its directory under remoteRteDir
	 * 
	 * @param shell The shell to unpack with
	 * 
	 * @param transferStatusUpdateControl Where to report transfer progress
	 * 
	 * @param logFile Where to write logs
	 */
	public RTEInstaller(RTECatalog.TarPackage tp, String remoteRteDir, String localRteDir,
			String identifier, Shell shell, TransferStatusUpdateControl transferStatusUpdateControl,
			LogFile logFile) {

		this.tp = tp;
		// Either directory may be a file: URL or start with ~; the tilde is expanded with this
		// host's home directory.
		this.remoteRteDir = Util.clearTildeLocally(Util.clearFile(remoteRteDir));
		this.localRteDir = Util.clearTildeLocally(Util.clearFile(localRteDir));
		this.identifier = identifier;
		this.shell = shell;
		this.transferStatusUpdateControl = transferStatusUpdateControl;
		this.logFile = logFile;
	}

	// ------------------------------------------------------------------------
	/**
	 * Download, unpack and mark the package as installed.
	 */
	public void install() throws Exception {
		// The last path segment names the download: .../pkgs/a.tar gives a.tar.
		String dest = tp.url.replaceFirst("^.*/([^/]+)$", "$1");
		File download = new File(localRteDir, dest);
		// The download is made on this host; tar below reads the same path through the shell, so
		// both must see it.
		localDownload(tp.url, dest, new File(localRteDir));

		// The identifier becomes a subdirectory, so one with a slash such as VM/A gives nested
		// directories.
		String installDir = remoteRteDir + "/" + identifier;
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		// mkdir -p succeeds when the directory exists; tar runs only if mkdir succeeded, and both
		// share the buffers quoted in the message.
		if (shell.exec(new String[] { "mkdir", "-p", installDir }, null, null, stdout, stderr, 0, null) != 0
				|| shell.exec(new String[] { "tar", "-xf", download.getPath(), "-C", installDir },
						null, null, stdout, stderr, 0, null) != 0) {
			throw new IOException("Could not install RTE " + identifier + ". " + stdout.toString() + ":" + stderr.toString());
		}
		// The archive is removed only after a successful unpack; on failure it stays in
		// localRteDir.
		shell.deleteFile(download.getPath());
		// Written last, so its presence means the unpack completed; an empty file is enough.
		shell.writeFile(installDir + "/" + INSTALL_OK_FILE, "", false);
		logFile.addInfo("Installed " + identifier + " from " + tp.url + " in " + installDir);
	}

	// ------------------------------------------------------------------------
	/**
	 * Copy a URL into a local file.
	 * 
	 * @param url The URL to download
	 * 
	 * @param dest The file name
	 * 
	 * @param dir The directory to put it in, created if missing
	 */
	public void localDownload(String url, String dest, File dir) throws IOException {
		dir.mkdirs();
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(new File(dir, dest));
		try {
			byte[] buffer = new byte[8192];
			long transferred = 0;
			int n;
			// read returns -1 at the end of the stream; it never returns 0 with this non-empty
			// buffer.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				transferred += n;
				// Reported after every chunk with the running total, for example 8192, then 16384.
				transferStatusUpdateControl.updateTransferStatus(url, transferred);
			}
		} finally {
			// Both streams are closed even when a read or write fails; a failed download leaves a
			// partial file.
			in.close();
			out.close();
		}
	}
}
