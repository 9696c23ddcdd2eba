package tw.edu.pu.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

import tw.edu.pu.act.QRCodeCaptureActivity;
import tw.edu.pu.zxing.camera.CameraManager;

/**
 * Runs the scan on the main thread: starts the preview, sends preview frames one at a time to the
 * decode thread, asks for the next frame when one holds no code, and hands a decoded code to the
 * activity.
 */
public final class CaptureActivityHandler extends Handler {
	static final int DECODE_SUCCEEDED = 1;
	static final int DECODE_FAILED = 2;

	private final QRCodeCaptureActivity activity;
	private final DecodeThread decodeThread;

	public CaptureActivityHandler(QRCodeCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
		decodeThread.start();
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DecodeThread.DECODE);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case DECODE_SUCCEEDED:
			Bitmap barcode = message.getData().getParcelable(DecodeThread.BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode);
			break;
		case DECODE_FAILED:
			// No code in that frame: decode the next one.
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DecodeThread.DECODE);
			break;
		}
	}

	/**
	 * Stops the preview and the decode thread, and drops the results still queued.
	 */
	public void quitSynchronously() {
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), DecodeThread.QUIT).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// leave it
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
