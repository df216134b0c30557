/*
 * Provides TLS sockets for Apache HttpClient that accept a server certificate only if it passes
 * two trust stores at once. The constructor builds an X509 trust manager from each store, joins
 * them in DualTrustManager and initializes one SSLContext with it. Both createSocket overrides
 * take sockets from that context, and when assignProtocol is set they limit the enabled protocols
 * to TLSv1, TLSv1.1 and TLSv1.2.
 */
package com.elvitor.easylife.crypto.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
	private boolean assignProtocol;
	/**
	 * This runs right after super() and before the rest of the constructor, so every constructor
	 * must declare NoSuchAlgorithmException.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public TlsSocketFactory(KeyStore rootTrustStore, KeyStore currTrustStore, boolean isassignProtocol)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(rootTrustStore);
		assignProtocol = isassignProtocol;

		TrustManagerFactory rootTrustManagerFactory = TrustManagerFactory.getInstance("X509");
		rootTrustManagerFactory.init(rootTrustStore);
		TrustManager[] rootTrustManagers = rootTrustManagerFactory.getTrustManagers();
		// Only the first trust manager the factory returns is used, and it is cast to
		// X509TrustManager.
		X509TrustManager rootTrustManager = (X509TrustManager) rootTrustManagers[0];

		TrustManagerFactory currTrustManagerFactory = TrustManagerFactory.getInstance("X509");
		currTrustManagerFactory.init(currTrustStore);
		TrustManager[] currTrustManagers = currTrustManagerFactory.getTrustManagers();
		X509TrustManager currTrustManager = (X509TrustManager) currTrustManagers[0];

		X509TrustManager myTrustManager = new DualTrustManager(rootTrustManager, currTrustManager);

		// Only the combined trust manager is supplied, and the null SecureRandom lets the context
		// use its default.
		sslContext.init(null, new TrustManager[]{myTrustManager}, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		if (!assignProtocol) {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		} else {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// Replaces whatever protocols the platform enables by default with exactly these
			// three.
			sslSocket.setEnabledProtocols(new String[]{"TLSv1","TLSv1.1","TLSv1.2"});

			return sslSocket;
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		if (!assignProtocol) {
			return sslContext.getSocketFactory().createSocket();
		} else {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();
			sslSocket.setEnabledProtocols(new String[]{"TLSv1","TLSv1.1","TLSv1.2"});
			
			return sslSocket;
		}
	}

	/**
	 * @return the sslContext
	 */
	public SSLContext getSslContext() {
		return sslContext;
	}

	/**
	 * Accepts a server chain only when both wrapped managers accept it; the other two methods
	 * throw UnsupportedOperationException when called.
	 */
	public class DualTrustManager implements X509TrustManager {
		// 根证书与当前证书的信任管理器
		private X509TrustManager rootTrustManager;
		private X509TrustManager currTrustManager;

		public DualTrustManager(X509TrustManager roottrustmanager, X509TrustManager currtrustmanager) {
			rootTrustManager = roottrustmanager;
			currTrustManager = currtrustmanager;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The root check runs first, and an exception from either call rejects the chain, so
			// both stores must cover the server.
			rootTrustManager.checkServerTrusted(chain, authType);
			currTrustManager.checkServerTrusted(chain, authType);
		}
	}
}
