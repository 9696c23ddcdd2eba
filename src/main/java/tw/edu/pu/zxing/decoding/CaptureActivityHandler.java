package tw.edu.pu.zxing.decoding;

import android.os.Handler;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

import tw.edu.pu.act.QRCodeCaptureActivity;

public class CaptureActivityHandler extends Handler {

	public CaptureActivityHandler(QRCodeCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
	}

	public void quitSynchronously() {
	}
}
