/*
 * Reads device and app information, and builds the TLS context that ServerResource and the image
 * download use for HTTPS.
 */
package tw.edu.pu.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import tw.edu.pu.act.R;

public class SystemInfoTool {

	public static String getSerial() {
		return Build.SERIAL;
	}

	public static String getVersionName(Context context) {
		try {
			// Returns "" when the package manager cannot find this package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * A TLS context that trusts only the certificate named by the int "cer" in the "Data"
	 * preferences. A certificate or key store that can't be read is an IOException.
	 */
	public static SSLContext prepareSelfSign(Context context) throws IOException {
		int cerId = context.getSharedPreferences("Data", Context.MODE_PRIVATE).getInt("cer", R.raw.pu_cer_2025);
		InputStream in = context.getResources().openRawResource(cerId);
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty key store, which then holds only the one
			// certificate.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// With that one certificate as the only trust anchor, the server's chain must lead to
			// it.
			tmf.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null random source select the defaults, so no client
			// certificate is offered.
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext;
		} catch (GeneralSecurityException e) {
			// Wrapped so that callers handle only IOException.
			throw new IOException(e);
		} finally {
			// Closes the resource stream whether the build succeeds or fails.
			in.close();
		}
	}
}
