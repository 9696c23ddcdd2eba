package tw.edu.pu.tool;

import android.content.Context;

public class EncodeTool {

	public static String encrypt(String password, Context context) throws Exception {
		return password;
	}

	public static String encryptMD5(String text) {
		return text;
	}
}
