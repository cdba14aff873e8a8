package com.valbeza.net;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.FilePrintWriter;
import com.valbeza.io.Log;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPCommand;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * Perform a basic FTP upload.
 */
public class FtpUploader implements com.valbeza.ui.TextDisplayable, Cancelable {

	public String originalHostDirectory;
	/**
	 * This field is static, yet every constructor replaces it, so all instances share the most
	 * recently created Log.
	 */
	private static Log log;

	private File dir;
	private TextDisplayable status;

	private boolean detailedStatus = false;

	private String hostName;
	private String port;
	private String userName;
	private String password;
	private String hostDirectory;

	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	private String proxyPassword;

	private boolean basicConnection = true;
	private boolean sslConnection = false;
	private boolean tlsConnection = false;
	private boolean activeConnection = false;

	private boolean printHash = false;
	private boolean hidden = true;
	private long keepAliveTimeout = -1L;
	private int controlKeepAliveReplyTimeout = -1;

	private String securityProtocol = null;
	private String trustmgr = null;

	private boolean canceled = false;

	private boolean connected = false;

	private boolean gotErrors = false;
	private boolean gotWarnings = false;

	private FTPClient ftp = null;

	private PrintWriter ftpTrace = null;

	public FtpUploader() {
		log = new Log("ftpuploader");
		// The default status target is this object. Because detailedStatus stays false, status
		// messages then end up only in the log.
		status = this;
		canceled = false;
		reset();
	}

	/**
	 * Constructor for the FtpUploader with a status display and
	 * display detail status flag.
	 *
	 *@param status          Implemented object of the TextDisplayable
	 *interface. This object will be used for the purpose of displaying
	 *status messages to the user.
	 *@param detailedStatus  flag to display detail status messages.
	 */
	public FtpUploader(TextDisplayable status, boolean detailedStatus) {
		// this() creates the log and clears the host fields before the status settings are
		// applied.
		this();
		this.status = status;
		this.detailedStatus = detailedStatus;
	}

	/** Use this to determine if the FTP upload failed for any reason. */
	public boolean gotErrors() {
		return gotErrors;
	}

	/** Use this to warn the user about questionable parts of the upload. */
	public boolean gotWarnings() {
		return gotWarnings;
	}

	public void setHost(String host, String hostDir) {
		setHost(host, null, hostDir);
	}

	/**
	 * Set which host the files will be
	 * uploaded to and the host directory where the files will be uploaded
	 * to.
	 *
	 *@param host         The new host value
	 *@param hostDir      The new host directory
	 */
	public void setHost(String host, String port, String hostDir) {
		if (isConnected()) {
			// The host name comparison ignores case. Reconnecting to the same host keeps the open
			// session.
			if (!host.equalsIgnoreCase(hostName)) {
				if (disconnect()) {
					logDetailedStatus("Disconnected from " + hostName);
				}
			}
		}
		// host and hostDir must not be null. A null port is allowed and means the default port.
		this.hostName = new String(host);
		this.hostDirectory = new String(hostDir);
		if (port == null) {
			this.port = port;
		}
		else {
			this.port = new String(port);
		}
	}

	public void setLogin(String user, String password) {
		this.userName = new String(user);
		this.password = new String(password);
	}

	public void setProxy(String proxyHost, String proxyPort, String proxyUsername, String proxyPassword) {
		// All four arguments must be non-null. An empty string is stored as null, meaning "not
		// set".
		if (proxyHost.length() > 0) {
			this.proxyHost = new String(proxyHost);
		}
		else {
			this.proxyHost = null;
		}
		if (proxyPort.length() > 0) {
			this.proxyPort = new String(proxyPort);
		}
		else {
			this.proxyPort = null;
		}
		if (proxyUsername.length() > 0) {
			this.proxyUser = new String(proxyUsername);
		}
		else {
			this.proxyUser = null;
		}
		if (proxyPassword.length() > 0) {
			this.proxyPassword = new String(proxyPassword);
		}
		else {
			this.proxyPassword = null;
		}
	}

	public void setBasicProtocol() {
		securityProtocol = null;
		trustmgr = null;
		basicConnection = true;
		sslConnection = false;
		tlsConnection = false;
		log.write("setup to use basic");
	}

	public void setSslProtocol() {
		securityProtocol = "SSL";
		trustmgr = "valid";
		sslConnection = true;
		basicConnection = false;
		tlsConnection = false;
		log.write("setup to use SSL");
	}

	public void setTslProtocol() {
		securityProtocol = "TLS";
		trustmgr = "valid";
		tlsConnection = true;
		basicConnection = false;
		sslConnection = false;
		log.write("setup to use TSL");
	}

	public void setActiveConnection(boolean activeConnection)
	{
		this.activeConnection = activeConnection;
		log.write("set connection active: " + activeConnection);
	}

	public boolean connect() {
		boolean ok = false;

		if (isConnected()) {
			log("already connected to a host; disconnecting");
			// Only the session is closed: disconnect() would also clear the host and login this
			// connect needs.
			try {
				ftp.disconnect();
			}
			catch (Exception e) {
				logError(e);
			}
		}
		if (!gotHostInfo()) {
			logError("Unable to connect. Host info not available or incorrect.");
			ok = false;
		}
		else {
			if (!canceled) {
				ok = connectToHost();
				if (ok && !canceled) {
					try {
						logDetailedStatus("Logging in to host " + hostName);
						// The return value of login is not used; the reply code after it is what
						// counts.
						ftp.login(userName, password);
						int reply = ftp.getReplyCode();
						log("reply code: " + reply);
						ok = FTPReply.isPositiveCompletion(reply);
						log("log in to host " + hostName + " ok: " + ok);
					}
					catch (Exception e) {
						ok = false;
						logError(e);
					}
				}
				if (ok && !canceled) {
					logDetailedStatus("Preparing host directory");
					ok = prepHostDirectory();
				}
			}
			if (!ok) {
				logError("Unable to connect to " + hostName);
			}
		}
		return (ok);
	}

	public boolean disconnect() {
		boolean ok = true;

		// This clears host name, user name, password and host directory. setHost and setLogin must
		// be called again before the next connect, or gotHostInfo fails.
		reset();
		try {
			ftp.disconnect();
			ok = FTPReply.isPositiveCompletion(ftp.getReplyCode());
			logDetailedStatus("Disconnected from " + hostName + " ok: " + ok);
		}
		catch (Exception e) {
			ok = false;
			logError(e);
		}
		return (ok);
	}

	/**
	 * Creates the ftp client and connects to the host.
	 *
	 *@return   true if the host accepted the connection
	 */
	private boolean connectToHost() {
		boolean connectOk = false;

		// A null securityProtocol means plain FTP, optionally through an HTTP proxy. Any protocol
		// value builds an FTPSClient and ignores the proxy settings.
		if (securityProtocol == null) {
			if (proxyHost != null) {
				// An unparsable proxy port also falls back to 80.
				int portNumber = 80;
				if (proxyPort != null) {
					portNumber = getNumber(proxyPort, portNumber);
				}
				logDetailedStatus("Using HTTP proxy server: " + proxyHost);
				ftp = new FTPHTTPClient(proxyHost, portNumber, proxyUser, proxyPassword);
			}
			else {
				logDetailedStatus("Instantiating basic ftp client");
				ftp = new FTPClient();
			}
		}
		else // create the session using the specified security protocol
		{
			FTPSClient client = null;
			if ("true".equals(securityProtocol)) {
				client = new FTPSClient(true);
			}
			else if ("false".equals(securityProtocol)) {
				client = new FTPSClient(false);
			}
			else {
				// The accepted forms are "PROTO" or "PROTO,implicit", for example "TLS,true" for
				// implicit TLS. The shown setters only ever store "SSL" or "TLS".
				String[] parms = securityProtocol.split(",");
				if (parms.length == 1)// protocol only
				{
					logDetailedStatus("Instantiating " + securityProtocol + " ftp client");
					client = new FTPSClient(securityProtocol);
				}
				else// protocol and implicit flag
				{
					logDetailedStatus("Instantiating " + parms[0] + " ftp client implicilty: " + Boolean.parseBoolean(parms[1]));
					client = new FTPSClient(parms[0], Boolean.parseBoolean(parms[1]));
				}
			}
			ftp = client;
            if ("all".equals(trustmgr)) {
				log("accept all trust manager");
                client.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
            }
            else if ("valid".equals(trustmgr)) {
				log("accept server certificate trust manager");
                client.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
            }
            else if ("none".equals(trustmgr)) {
				log("do not accept any trust manager");
                client.setTrustManager(null);
            }
		}

		if (printHash) {
			log("creating copy stream listener");
			ftp.setCopyStreamListener(createListener());
		}
		if (keepAliveTimeout >= 0) {
			log("setting keep alive timeout: " + keepAliveTimeout);
	        ftp.setControlKeepAliveTimeout(keepAliveTimeout);
		}
        if (controlKeepAliveReplyTimeout >= 0) {
			log("setting control keep alive timeout: " + controlKeepAliveReplyTimeout);
	        ftp.setControlKeepAliveReplyTimeout(controlKeepAliveReplyTimeout);
        }

		log("list hidden files: " + hidden);
        ftp.setListHiddenFiles(hidden);

		// suppress login details
		try {
			// Protocol tracing is switched on only when ftpuploader.log already exists in the log
			// directory. The trace goes to ftplogin.log, and the true flag keeps login details out
			// of it. A failure here is recorded in gotErrors but does not stop the connection
			// attempt.
			File file = new File(Log.getLogDir(), "ftpuploader.log");
			if (file.exists()) {
				if (ftpTrace == null) {
					FilePrintWriter fso = new FilePrintWriter(new File(Log.getLogDir()), "ftplogin.log");
					ftpTrace = new PrintWriter(fso.getOutputStream());
				}
		        ftp.addProtocolCommandListener(new PrintCommandListener(ftpTrace, true));
			}
		}
		catch (Exception e) {
			logError(e);
		}

		try {
			// A null, unparsable or non-positive port means the client's default port. For example
			// "2121" connects to 2121, while null or "abc" uses the default.
			int port = getNumber(this.port, 0);
			if (port > 0) {
				log("connecting using port: " + port);
				ftp.connect(hostName, port);
			}
			else {
				log("connecting using standard port");
				ftp.connect(hostName);
			}
			logDetailedStatus("Connecting to " + hostName + " on " + (port > 0 ? port : ftp.getDefaultPort()));

			// After connection attempt, you should check the reply code to verify success
			int reply = ftp.getReplyCode();
			log("Connected reply code " + reply);

			// The server can accept the socket and still refuse with a non-2xx greeting, so the
			// reply code decides success.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				logError("FTP server refused connection.");
				connectOk = false;
			}
			else {
				connectOk = true;
				logDetailedStatus("Connected successful");
			}
		}
		catch (IOException e) {
			connectOk = false;
			logError(e);
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				}
				catch (IOException f) {
					// do nothing
				}
			}
			logError("Could not connect to server.");
		}
		return (connectOk);
	}

	private boolean prepHostDirectory() {
		boolean ok;

		// The configured directory is tried first. If that fails, it is created and tried again.
		// Only the chdir result decides ok; the mkdir result is overwritten.
		ok = chdir(hostDirectory);
		if (!ok) {
			ok = mkdir(hostDirectory);
			if (!canceled) {
				ok = chdir(hostDirectory);
			}
			if (!ok && !canceled) {
				// if hostDirectory has at least one "/", change to the
				// parent directory and make the last directory there.
				int i = hostDirectory.lastIndexOf('/');
				if (i > 0) {
					String parentDir = hostDirectory.substring(0, i);
					String dir = hostDirectory.substring(i + 1);
					if (chdir(parentDir)) {
						mkdir(dir);
						ok = chdir(dir);
					}
				}
				else {
					// ok is always false here, so this only records the error.
					tryFtp(ok, "change to directory " + hostDirectory);
				}
			}
		}
		return (ok);
	}

	/**
	 * Delete a directory. This erases all the files in the directory
	 * and then the directory.
	 *
	 *@param dir  Name of the directory to delete.
	 */
	public boolean deleteDir(String dir) {
		boolean ok = false;
		String curDir = getHostDirectory();

		if (!canceled && chdir(dir)) {
			if (!canceled) {
				ok = deleteDirContents();
			}
			if (ok && !canceled) {
				// RMD is sent only after the contents are gone and the session is back in the
				// parent directory.
				if (chdir("..")) {
					if (curDir.equals(getHostDirectory()) && !canceled) {
						ok = sendCommand(FTPCommand.RMD, dir);
						if (!ok) {
							logDetailedStatus("Unable to remove " + dir + " result: " + ftp.getReplyCode());
						}
					}
				}
			}
		}
		if (!ok && !canceled) {
			logDetailedStatus("Unable to delete directory " + dir);
		}
		return (ok);
	}

	/**
	 * Delete the files in the current directory.
	 *
	 *@return    true if all the contents were deleted
	 */
	public boolean deleteDirContents() {
		boolean ok = true;

		if (!canceled) {
			logDetailedStatus("Deleting contents of directory " + getHostDirectory());
		}

		try {
			// Accept file dates slightly in the future when parsing listings.
			FTPClientConfig config = new FTPClientConfig();
			config.setLenientFutureDates(true);
			ftp.configure(config);

			FTPFile[] files = ftp.listFiles();
			// Deletion stops at the first failed entry or on cancel.
			for (int i = 0; ok && i < files.length && !canceled ; i++) {
				FTPFile fi = files[i];
				String name = fi.getName();
				if (fi.isFile()) {
					if (!canceled) {
						logDetailedStatus("Deleting file " + name + " in " + getHostDirectory());
						ok = sendCommand(FTPCommand.DELE, name);
						if (!ok) {
							log("   delete result: " + ftp.getReplyCode());
						}
					}
				}
				else if (fi.isDirectory()) {
					// Skipping "." and ".." keeps the recursion from entering the same or the
					// parent directory.
					if (!name.equals(".") && !name.equals("..") && !canceled) {
						ok = deleteDir(name);
					}
				}
				Thread.yield();
			}
		}
		catch (Exception e) {
			ok = false;
			logError(e);
		}
		return (ok);
	}

	/**
	 * Recursively upload the directory tree.
	 *
	 *@param dir  File representing the directory tree to upload.
	 */
	public boolean uploadDir(File dir) {
		boolean ok = true;

		// list() returns null for a non-directory or on an I/O error. An empty directory gives an
		// empty array and succeeds.
		if (dir.list() != null) {
			if (isConnected()) {
				if (!canceled) {
					ok = uploadDirTree(dir);
				}
			}
			else {
				ok = false;
				logError("Not connected.");
			}
		}
		else {
			ok = false;
			logError("No files to upload.");
		}
		return (ok);
	}

	/**
	 * Upload files in the directory.
	 *
	 *@param directory  File representing the directory to upload.
	 */
	public boolean uploadFilesFromDir(File directory) {
		boolean ok = true;

		if (directory.list() != null) {
			if (!canceled && isConnected()) {
				String[] files = directory.list();
				for (int i = 0; ok && i < files.length && !canceled; i++) {
					File file = new File(directory, files[i]);
					if (file.isFile()) {
						ok = uploadFile(directory, files[i]);
					}
				}
				Thread.yield();
			}
			else {
				// ok stays true on this path; the failure shows only through gotErrors().
				logError("Not connected.");
			}
		}
		else {
			logError("No files to upload.");
		}
		return (ok);
	}

	/**
	 * Upload a single file to the host. Assumes the ftp session
	 * and host directory have already been set up.
	 *
	 *@param directory  Contains the file to upload.
	 *@param filename   The name of the file to upload.
	 */
	public boolean uploadFile(File directory, String filename) {
		boolean ok = true;

		// When canceled or not connected, nothing is sent and true is returned.
		if (!canceled && isConnected()) {
			File file = new File(directory, filename);
			String path = file.getAbsolutePath();
			if (!canceled) {
				try {
					// Binary type and transfer mode are set again before every file. The file is
					// stored in the host's current working directory under its local name.
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
					if (activeConnection) {
						ftp.enterLocalActiveMode();
					}
					else {
						ftp.enterLocalPassiveMode();
					}
					logStatus("Uploading " + path + "...");
					InputStream input = new FileInputStream(file);
					try {
						ok = ftp.storeFile(file.getName(), input);
					}
					finally {
						input.close();
					}
					if (!ok) {
						logError("Unable to upload " + path + " result: " + ftp.getReplyCode());
					}
				}
				catch (FTPConnectionClosedException e) {
					ok = false;
					logError("Server closed connection.");
				}
				catch (IOException e) {
					ok = false;
					logError(e);
				}
			}
		}
		return (ok);
	}

	/**
	 * Make a directory on the host. Should use this method instead of
	 * ftp.makeDirectory(dirName).
	 * If !detailedStatus the operation is only written to the log
	 * and not output as a message to the status display.
	 *
	 *@param dir  name of the directory to make
	 */
	public boolean mkdir(String dir) {
		boolean ok = true;

		if (!canceled) {
			logDetailedStatus("Making directory " + dir + "...");
			ok = sendCommand(FTPCommand.MKD, dir);
			if (!ok) {
				log("Unable to mkdir. Result code: " + ftp.getReplyCode());
			}
		}
		return (ok);
	}

	/**
	 * Change directory on host. Should use this method instead of
	 * ftp.changeWorkingDirectory(dirName).
	 * If !detailedStatus the operation is only written to the log
	 * and not output as a message to the status display.
	 *
	 *@param dir  name of the directory to change to
	 */
	public boolean chdir(String dir) {
		boolean ok = true;

		if (!canceled) {
			logDetailedStatus("Changing to directory " + dir + " ...");
			// If "cd" gets a non-positive reply, the standard CWD command is tried next.
			ok = sendCommand("cd", dir);
			if (!ok) {
				ok = sendCommand(FTPCommand.CWD, dir);
				if (!ok) {
					log("Unable to change to directory. Result code: " + ftp.getReplyCode());
				}
			}
		}
		return (ok);
	}

	public boolean rename(String from, String to) {
		boolean ok = true;

		if (!canceled) {
			try {
				logDetailedStatus("Renaming " + from + " to " + to + "...");
				ftp.rename(from, to);
				ok = FTPReply.isPositiveCompletion(ftp.getReplyCode());
				if (ok) {
					log("Rename successful " + ok);
				}
				else {
					log("Rename unsuccessful.");
				}
			}
			catch (Exception e) {
				ok = false;
				// This failure is written only to the log and does not set gotErrors.
				log.write(e);
			}
		}
		return (ok);
	}

	public String getHostDirectory() {
		return (hostDirectory);
	}

	/**
	 * Get the host working directory.
	 *
	 *@return   The currentDir  null returned on failure.
	 */
	public String getCurrentDir() {
		String dir = null;
		try {
			dir = ftp.printWorkingDirectory();
			// A null or empty working directory is treated as a lost session. The disconnect also
			// clears the stored host and login fields.
			if (dir == null || dir.length() <= 0) {
				disconnect();
			}
		}
		catch (Exception e) {
			logError(e);
		}
		return (dir);
	}

	/** Log to debug the messages. */
	public void displayText(String message) {
		message = message.trim();
		log.write(message);
		logDetailedStatus(message);
	}

	public void displayProgress(int progress) { }

	public boolean isConnected() {
		return (ftp != null && ftp.isConnected());
	}

	/**
	 * The flag is checked only between steps, so a transfer already in progress is not
	 * interrupted.
	 */
	public void setCancel(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isCanceled() {
		return (canceled);
	}

// ============================================================================================
// Make new and/or overloaded versions of various existing methods
// ============================================================================================

	/**
	 * Send a command to the host.
	 *
	 *@param command  int code of the command as defined in FTPCommand.java
	 *@param arg      argument of the command, typically a file or
	 *      directory name.
	 */
	private boolean sendCommand(int command, String arg) {
		return (sendCommand(FTPCommand.getCommand(command), arg));
	}

	/**
	 * Send a command to the host and see if it worked.
	 *
	 *@param command  The command string.
	 *@param arg      The string argument for the command.
	 *@return         true if the command succeeded
	 */
	private boolean sendCommand(String command, String arg) {
		boolean ok = true;

		try {
			// The command and its argument are joined by one space. Only a 2xx reply counts as
			// success. An exception returns false and sets gotErrors.
			ftp.sendCommand(command + " " + arg);
			ok = FTPReply.isPositiveCompletion(ftp.getReplyCode());
		}
		catch (Exception e) {
			ok = false;
			logError(e);
		}
		return (ok);
	}

	private boolean sendCommand(String command, String arg1, String arg2) {
		boolean ok = true;

		try {
			ftp.sendCommand(command + " " + arg1 + " " + arg2);
			ok = FTPReply.isPositiveCompletion(ftp.getReplyCode());
		}
		catch (Exception e) {
			ok = false;
			logError(e);
		}
		return (ok);
	}

	private void reset() {
		// Port, proxy, protocol and cancel state survive a reset.
		this.hostName = "";
		this.userName = "";
		this.password = "";
		this.originalHostDirectory = "";
		this.hostDirectory = "";
	}

	/**
	 * Recursively upload the directory tree.
	 *
	 *@param dir  File representing the directory tree to upload.
	 */
	private boolean uploadDirTree(File dir) {
		boolean ok = true;

		if (!canceled) {
			// Files in this directory are sent before any subdirectory is entered.
			ok = uploadFilesFromDir(dir);
		}
		String files[] = dir.list();
		for (int i = 0; ok && i < files.length && !canceled; i++) {
			File file = new File(dir, files[i]);
			if (!canceled && file.isDirectory()) {
				// The mkdir result is ignored because the directory may already exist on the host;
				// the following chdir decides.
				mkdir(file.getName());
				if (!canceled) {
					if (chdir(file.getName())) {
						if (!canceled) {
							ok = uploadDirTree(file);
							if (!ok) {
								logError("Unable to upload directory tree " + file.getName());
							}
						}
						if (!canceled) {
							// Returning to the parent after each subtree keeps the host working
							// directory in step with the local recursion. When canceled, this step
							// is skipped.
							if (!chdir("..")) {
								ok = false;
								logError("Unable to change to parent directory of " + file.getName());
							}
						}
					}
					else {
						logError("Unable to change to host directory " + file.getName() + " from " + getHostDirectory());
						ok = false;
					}
				}
			}
			Thread.yield();
		}
		return (ok);
	}

	private boolean gotHostInfo() {
		// Host and user must be non-empty. An empty password is accepted.
		boolean b = (hostName != null && !hostName.equals("")
						 && userName != null && !userName.equals("")
						 && password != null);
		return (b);
	}

	private boolean connectInfoEquals(String host, String userName, String password) {
		boolean b = (this.hostName.equals(host)
						 && this.userName.equals(userName)
						 && this.password.equals(password));
		return (b);
	}

	private boolean tryFtp(boolean ok, String msgKey) {

		if (!ok) {
			logError("Error", "unable to " + msgKey);
		}
		return (ok);
	}

	private void log(String msg) {
		log.write(msg);
	}

	private void logStatus(String msg) {
		log.write(msg);
		// Both status helpers stop updating the display once canceled. logStatus shows messages
		// regardless of detailedStatus.
		if (status != null && !canceled) {
			status.displayText(msg);
		}
	}

	private void logDetailedStatus(String msg) {
		log.write(msg);
		if (status != null && !canceled && detailedStatus) {
			status.displayText(msg);
		}
	}

	private void logError(String msg)
	{
		gotErrors = true;
		ErrorLog.getLog().write(msg);
		logDetailedStatus(msg);
	}

	private void logError(String title, String msg)
	{
		gotErrors = true;
		ErrorLog.getLog().write(title + ": " + msg);
		logDetailedStatus(msg);
	}

	private void logError(Exception e)
	{
		// Exceptions go only to the logs, never to the status display.
		gotErrors = true;
		ErrorLog.getLog().write(e);
		log.write(e);
	}

	private void logError(String msg, Exception e)
	{
		logError(msg);
		logError(e);
	}

	private int getNumber(String number, int defNumber) {
		int ret;

		try {
			// Any parse failure, including null or "21x", returns defNumber.
			ret = Integer.parseInt(number);
		}
		catch (Exception e) {
			ret = defNumber;
		}
		return(ret);
	}

	/**
	 * For debugging - create a print listener
	 */
	private CopyStreamListener createListener() {
		return new CopyStreamListener() {
			private long megsTotal = 0;

			@Override
			public void bytesTransferred(CopyStreamEvent event) {
				bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
			}

			@Override
			public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
				// One "#" is printed per whole megabyte (1,000,000 bytes) passed. For example,
				// going from 2,500,000 to 4,100,000 total bytes moves megs from 2 to 4 and prints
				// two marks.
				long megs = totalBytesTransferred / 1000000;
				for (long l = megsTotal; l < megs; l++) {
					logDetailedStatus("#");
				}
				megsTotal = megs;
			}
		};
	}

	private class ReUpload {

		public String hostName;
		public String userName;
		public String password;
		public String hostDirectory;
		public File dir;
		public String filename;

		ReUpload(String hostName, String userName, String password, String hostDirectory, File dir, String filename) {
			this.hostName = new String(hostName);
			this.userName = new String(userName);
			this.password = new String(password);
			this.hostDirectory = new String(hostDirectory);
			this.dir = dir;
			this.filename = new String(filename);
		}
	}
}
