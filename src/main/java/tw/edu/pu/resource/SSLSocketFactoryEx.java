package tw.edu.pu.resource;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Sockets come from a TLS context whose only trust manager is MyX509TrustManager. The truststore
 * passed to super does not decide which servers are accepted.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
	 
	 SSLContext sslContext = SSLContext.getInstance("TLS");
	 
	 public SSLSocketFactoryEx(KeyStore truststore,Context context) throws Exception { 
	 super(truststore); 

     TrustManager tm = new MyX509TrustManager(context);
	 sslContext.init(null, new TrustManager[] { tm }, null); 
	 } 

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket; the connection manager uses this for the
		// https scheme. The host name is verified as the base factory does.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
	
	@Override
	public Socket createSocket() throws IOException {
       // Returns an unconnected socket that the connection manager connects later.
       return sslContext.getSocketFactory().createSocket();

	    }

	
	}
