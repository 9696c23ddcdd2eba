/*
 * Checks X.509 certificate chains against a BKS keystore bundled as a raw resource. It does this
 * by delegating every call to a trust manager that the platform factory builds from that store.
 * SSLSocketFactoryEx installs it in its TLS context, so server certificates are judged by this
 * keystore's entries.
 */
package tw.edu.pu.resource;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import tw.edu.pu.act.R;

public class MyX509TrustManager implements X509TrustManager {

	private static final String TAG = "MyX509TrustManager";
	X509TrustManager sunJSSEX509TrustManager;

	MyX509TrustManager(Context context) throws Exception {
		Log.d(TAG, "MyX509TrustManager init");
		KeyStore ks = KeyStore.getInstance("BKS");
		// The keystore resource id can be replaced through the "cerBKS" entry in the "Data"
		// preferences; otherwise the bundled raw BKS file is used.
		int bksId = context.getSharedPreferences("Data", Context.MODE_PRIVATE)
				.getInt("cerBKS", R.raw.pu_bks_2025);// 取得憑證檔

		ks.load(context.getResources().openRawResource(bksId),
				"KEYSTORE_PASSWORD".toCharArray());// 憑證密碼
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);// 呼叫本地端TrustKey

		TrustManager tms[] = tmf.getTrustManagers();
		// Keeps the first X509TrustManager the factory returns. If none is returned the delegate
		// stays null and every check call throws NullPointerException.
		for (int i = 0; i < tms.length; i++) {
			if (tms[i] instanceof X509TrustManager) {
				sunJSSEX509TrustManager = (X509TrustManager) tms[i];
				return;
			}
		}

	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		sunJSSEX509TrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		sunJSSEX509TrustManager.checkServerTrusted(chain, authType);

	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return sunJSSEX509TrustManager.getAcceptedIssuers();
	}

}
