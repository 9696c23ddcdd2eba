/*
 * Wraps another SSLSocketFactory so that each socket it creates also has TLSv1.2 enabled. Cipher
 * suites and the creation of each socket are passed straight to the delegate.
 */
package tw.edu.pu.resource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the delegate's sockets with TLSv1.2 enabled beside the protocols they already allow.
 */
public class Tls12SocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	public Tls12SocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This form layers TLS over the existing socket s; the result gets the same protocol
		// change as the other forms.
		return enableTls12(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls12(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTls12(Socket socket) {
		// Sockets that are not SSL sockets are returned unchanged.
		if (socket instanceof SSLSocket) {
			// A LinkedHashSet keeps the delegate's protocol order and makes adding TLSv1.2 do
			// nothing when it is already there; e.g. [TLSv1, TLSv1.1] becomes [TLSv1, TLSv1.1,
			// TLSv1.2].
			Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(((SSLSocket) socket).getEnabledProtocols()));
			protocols.add("TLSv1.2");
			((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}
}
