/*
 * Encrypts a login password with the public key of the configured server certificate, and hashes
 * text to lowercase MD5 hex.
 */
package tw.edu.pu.tool;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

import tw.edu.pu.act.R;

/**
 * 密碼編碼工具
 */
public class EncodeTool {

	/**
	 * 以伺服器憑證(Data 的 cer)的公鑰將登入密碼做 RSA 加密，回傳 Base64 字串，由伺服器以私鑰解開比對
	 */
	public static String encrypt(String password, Context context) throws Exception {
		// Uses the same "cer" preference as SystemInfoTool.prepareSelfSign, so encryption and TLS
		// use the same certificate; the raw resource is used when the preference is unset.
		int cerId = context.getSharedPreferences("Data", Context.MODE_PRIVATE).getInt("cer", R.raw.pu_cer_2025);
		InputStream in = context.getResources().openRawResource(cerId);
		try {
			PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS#1 padding is random, so the same password gives a different string each time.
			// NO_WRAP keeps the Base64 text on one line.
			return Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
		} finally {
			in.close();
		}
	}

	/**
	 * MD5 雜湊，回傳小寫16進位字串
	 */
	public static String encryptMD5(String text) {
		StringBuilder hex = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// b & 0xff makes negative bytes positive, so each byte gives exactly two digits;
				// e.g. -1 gives "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			// On failure the method returns whatever hex was built so far, possibly "", rather
			// than throwing.
			e.printStackTrace();
		}
		return hex.toString();
	}
}
