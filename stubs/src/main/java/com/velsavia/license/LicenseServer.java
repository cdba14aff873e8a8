package com.velsavia.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the license server, an outside host that can't be had here. It listens on 127.0.0.1
 * over SSL, with a key it makes for itself (through the JDK's keytool) when the class loads, and
 * answers each license request through the license package's own request handling. It holds no
 * license data, so it has no licenses to give: every request, refresh and release is denied.
 * <p>
 * {@link #sslContext} is also the clients' context; having no shared key with the server, a client
 * accepts the server's certificate unchecked.
 */
public class LicenseServer
{
	/**
	 * The SSL context of the server and its clients.
	 */
	static final SSLContext sslContext = makeContext();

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
	 * Make a key pair with a self-signed certificate, and the context that serves with it.
	 */
	private static SSLContext makeContext()
	{
		try
		{
			File store = File.createTempFile("licenseserver", ".p12");
			store.delete();
			String password = Long.toHexString(new SecureRandom().nextLong());
			ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" +
				File.separator + "keytool", "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass:env", "STOREPASS")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			keytool.environment().put("STOREPASS", password);
			keytool.start().waitFor();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store))
			{
				keyStore.load(in, password.toCharArray());
			}
			finally
			{
				store.delete();
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), new TrustManager[] { new AnyServer() }, null);
			return context;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("could not make the license server's key", e);
		}
	}


	/**
	 * Accepts the certificate of any server.
	 */
	private static class AnyServer implements X509TrustManager
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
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
