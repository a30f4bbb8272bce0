/*
 * Wraps another SSLSocketFactory. Every createSocket overload asks the delegate for a socket and
 * then passes it to enableTls12, which limits SSL sockets to TLSv1.2. The cipher suite queries go
 * straight to the delegate.
 */
package com.evmerex.tabaccomapp.community;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory wrapper that enables only TLSv1.2 on the sockets it creates.
 */

public class TlsSocketFactory extends SSLSocketFactory
{
	/**
	 * This array is handed directly to setEnabledProtocols. It is shared by all instances, so
	 * changing it changes every socket created afterwards.
	 */
	public static final String[] enabledProtocols = { "TLSv1.2" };
	public final SSLSocketFactory delegate;

	public TlsSocketFactory(SSLSocketFactory delegate)
	{
		this.delegate = delegate;
	}

	public final Socket enableTls12(Socket socket)
	{
		// Plain sockets from the delegate are returned without changes; only SSLSocket instances
		// have their protocols set.
		if(socket instanceof SSLSocket)
		{
			((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
		}
		return socket;
	}

	// All methods below just delegate to the wrapped factory and pass the socket to enableTls12() to enable the required protocols.

	@Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// Layers an SSL socket over the existing socket s; autoClose decides whether closing the
		// new socket also closes s.
		return enableTls12(delegate.createSocket(s, host, port, autoClose));
	}

	@Override public String[] getDefaultCipherSuites()
	{
		// The cipher suites are not filtered to match the protocol restriction.
		return delegate.getDefaultCipherSuites();
	}

	@Override public String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}

	@Override public Socket createSocket(String host, int port) throws IOException
	{
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return enableTls12(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
	}
}
