package com.velsavia.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the license server, an outside host that can't be had here. It listens on 127.0.0.1
 * over SSL, with a key it makes for itself (through the JDK's keytool), and answers each license
 * request through the license package's own request handling. It holds no license data, so it has
 * no licenses to give: every request, refresh and release is denied.
 * <p>
 * It keeps its key in one key store, licenseserver.p12 in the temporary folder, made the first time.
 * {@link #sslContext} is also the clients' context: read from the same store, it trusts the stand-in's
 * certificate and no other.
 */
public class LicenseServer
{
	/**
	 * The password of the key store, which the clients read too.
	 */
	private static final char[] STORE_PASSWORD = "licenseserver".toCharArray();

	/**
	 * The SSL context of the server and its clients.
	 */
	static final SSLContext sslContext = makeContext(new File(System.getProperty("java.io.tmpdir"), "licenseserver.p12"));

	/**
	 * How long a license lasts without a refresh.
	 */
	private static final long LINGER = 15 * 60 * 1000L;

	private final ServerSocket serverSocket;
	private final List<LicenseInfo> clients = new ArrayList<>();
	private final boolean debug = LicenseManager.isDebugEnabled();


	/**
	 * Start serving on 127.0.0.1.
	 *
	 * @param port the port, or 0 for any free port.
	 * @throws IOException if the port cannot be opened.
	 */
	public LicenseServer(int port)
		throws IOException
	{
		this.serverSocket = sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::serve, "LicenseServer").start();
	}


	/**
	 * @return the port served.
	 */
	public int getPort()
	{
		return this.serverSocket.getLocalPort();
	}


	/**
	 * Stop serving.
	 *
	 * @throws IOException if the port could not be closed.
	 */
	public void close()
		throws IOException
	{
		this.serverSocket.close();
	}


	private void serve()
	{
		while (!this.serverSocket.isClosed())
		{
			try (Socket socket = this.serverSocket.accept())
			{
				socket.setSoTimeout(10000);
				Message message = Message.read(socket.getInputStream(), this.debug);
				if (message instanceof LicenseRequest)
					((LicenseRequest)message).handleRequest(this, socket, this.debug);
				else
					new DenialMessage(getDenialReason()).write(socket.getOutputStream(), this.debug);
			}
			catch (IOException e)
			{
				if (this.debug)
					System.out.println("License server: " + e.getMessage());
			}
		}
	}


	/**
	 * @return the server's license data: none.
	 */
	static Object getLicenseData()
	{
		return null;
	}


	long getLinger()
	{
		return LINGER;
	}


	synchronized int countLicensesInUse(String version)
	{
		int count = 0;
		for (LicenseInfo client : this.clients)
			if (client.getVersion().equals(version))
				count++;
		return count;
	}


	synchronized void removeExpiredClients()
	{
		this.clients.removeIf(LicenseInfo::isExpired);
	}


	synchronized void addClient(LicenseInfo info)
	{
		this.clients.add(info);
	}


	String getDenialReason()
	{
		return "no license is free on the license server at " + this.serverSocket.getInetAddress().getHostAddress() +
			" port " + getPort();
	}


	String getGrantContent()
	{
		return "<SERVER>" + this.serverSocket.getInetAddress().getHostAddress() + "</SERVER>";
	}


	/**
	 * The context of the stand-in's key store (made with a key pair and a self-signed certificate
	 * through the JDK's keytool the first time): its key serves, and its certificate is the only one
	 * trusted.
	 *
	 * @param store the key store.
	 */
	static SSLContext makeContext(File store)
	{
		try
		{
			if (!store.exists())
			{
				File made = File.createTempFile("licenseserver", ".p12", store.getAbsoluteFile().getParentFile());
				made.delete();
				ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" +
					File.separator + "keytool", "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost",
					"-validity", "3650", "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass:env", "STOREPASS")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
				keytool.environment().put("STOREPASS", new String(STORE_PASSWORD));
				keytool.start().waitFor();
				try
				{
					// the first store made is kept, should another program make one at the same time
					Files.createLink(store.toPath(), made.toPath());
				}
				catch (FileAlreadyExistsException e)
				{
				}
				finally
				{
					made.delete();
				}
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store))
			{
				keyStore.load(in, STORE_PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, STORE_PASSWORD);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			return context;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("could not read the license server's key store " + store, e);
		}
	}


	/**
	 * Serve until the program is stopped.
	 *
	 * @param args the port (7969 if not given).
	 */
	public static void main(String[] args)
		throws IOException
	{
		LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 7969);
		System.out.println("License server stand-in on 127.0.0.1 port " + server.getPort() + ": every request is denied.");
	}

} // class LicenseServer
