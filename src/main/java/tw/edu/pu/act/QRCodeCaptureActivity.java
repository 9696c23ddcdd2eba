/*
 * Runs a camera preview for barcode scanning and acts on each decoded result. onCreate sets up the
 * title bar and starts QrCodePreFix, which fetches a URL prefix from the server into qrCodeUrl.
 * The camera opens only once the preview surface exists: onResume either starts it directly or
 * waits for surfaceCreated, and onPause stops the decode handler and closes the driver.
 * handleDecode receives each result, beeps and vibrates. It then opens the text as a URL when a
 * "type" extra is present, or otherwise returns it to the caller as an ISBN.
 */
package tw.edu.pu.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.zxing.camera.CameraManager;
import tw.edu.pu.zxing.decoding.CaptureActivityHandler;
import tw.edu.pu.zxing.decoding.InactivityTimer;
import tw.edu.pu.zxing.view.ViewfinderView;

public class QRCodeCaptureActivity extends Activity implements SurfaceHolder.Callback {
  private static final String TAG = QRCodeCaptureActivity.class.getSimpleName();

  private CaptureActivityHandler handler;
  private ViewfinderView viewfinderView;
  private boolean hasSurface;
  private Vector<BarcodeFormat> decodeFormats;
  private String characterSet;
  private InactivityTimer inactivityTimer;
  private MediaPlayer mediaPlayer;
  private boolean playBeep;
  private static final float BEEP_VOLUME = 0.10f;
  private boolean vibrate;
  /**
   * Set by setPadValue from the display width in dp; it chooses the title layout.
   */
  private boolean isPad = false;
  private Bundle bundle;
  private ProgressDialog progressDialog;
  /**
   * Empty until QrCodePreFix succeeds. While it is empty, every scanned URL is opened in an
   * outside viewer.
   */
  private String qrCodeUrl = "";
  private Display display;
  private boolean rearCam = false;
  private boolean frontCam = false;
  private TextView txtResult = null;
  
  /**
   * When the beep has finished playing, rewind to queue up another one.
   */
  private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
    public void onCompletion(MediaPlayer mediaPlayer) {
      mediaPlayer.seekTo(0);
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  bundle = getIntent().getExtras();
	    // Window features must be requested before setContentView, or the call throws.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  setContentView(R.layout.qrcode_capture_page);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setPadValue();
	    
		//設置Title1
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, isPad?R.layout.ipad_title:R.layout.iphone_title);
		TextView titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("請掃瞄ISBN");
		// The same "type" key that changes the title here also picks the URL branch in
		// handleDecode.
		if(bundle.containsKey("type")) {
			titleTxt.setText(bundle.getString("title"));
		}
		
	  init();
	  progressDialog = new ProgressDialog(this);
	  progressDialog.setCancelable(false);
	  progressDialog.setTitle("讀取中...");
	  progressDialog.setMessage("請稍候");
	  progressDialog.setCancelable(false);
	  progressDialog.setCanceledOnTouchOutside(false);
	  //眼睛的動畫
	  progressDialog.setIndeterminate(true); 
	  // onPreExecute shows progressDialog, so the dialog must be configured before this call.
	  new QrCodePreFix().execute("");
  }
  
  private void setPadValue() {
		int dpiWidth = ImageTool.px2dip(this, display.getWidth());
		int dpiHeight = ImageTool.px2dip(this, display.getHeight());
		Log.d(TAG, "device width dpi is " + dpiWidth + " and height dpi is " + dpiHeight);
		// The cutoff is 550 dp: a width that converts to 800 dp counts as a pad, while 360 dp does
		// not.
		if(dpiWidth >= 550) {
			isPad = true;
		} else {
			isPad = false;
		}
		Log.d(TAG, "isPad value is " + isPad);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
    if (hasSurface) {
      // The activity was paused but not stopped, so the surface still exists. Therefore
      // surfaceCreated() won't be called, so init the camera here.
      initCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    // These null values are handed to CaptureActivityHandler when the camera starts, and they are
    // reset on every resume.
    decodeFormats = null;
    characterSet = null;
    playBeep = true;
    AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
    // The beep is turned off in silent or vibrate ringer modes, but vibration stays on regardless.
    if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
      playBeep = false;
    }
    initBeepSound();
    vibrate = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The handler is stopped before the camera driver closes. Nulling it makes the next initCamera
    // build a fresh one.
    if (handler != null) {
      handler.quitSynchronously();
      handler = null;
    }
    CameraManager.get().closeDriver();
  }

  @Override
  protected void onDestroy() {
    // inactivityTimer is created in init, so this relies on onCreate having reached init.
    inactivityTimer.shutdown();
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    super.onDestroy();
  }

  private void initCamera(SurfaceHolder surfaceHolder) {
    try {
      // On failure the method returns without a handler, so nothing is decoded until a later
      // resume tries again.
      CameraManager.get().openDriver(surfaceHolder);
    } catch (IOException ioe) {
      Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
      return;
    } catch (RuntimeException e) {
      Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
      return;
    }
    
    if (handler == null) {
      handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
    }
  }

  public void surfaceCreated(SurfaceHolder holder) {
    // The guard keeps a repeated callback from opening the camera twice for one surface.
    if (!hasSurface) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    // With this false, the next onResume registers the callback and waits for a new surface.
    hasSurface = false;
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  public ViewfinderView getViewfinderView() {
    return viewfinderView;
  }

  public Handler getHandler() {
    return handler;
  }

  public void drawViewfinder() {
    viewfinderView.drawViewfinder();
  }

  public void handleDecode(Result obj, Bitmap barcode) {
    inactivityTimer.onActivity();
    viewfinderView.drawResultBitmap(barcode);
    playBeepSoundAndVibrate();
    if(bundle.containsKey("type")) {
    	String url = obj.getText().trim();
    	Log.d(TAG, "handleDecode url is " + url);
    	// If the prefix is empty, or the URL does not start with it, an ACTION_VIEW intent opens
    	// it. For a prefix P and a scanned URL P + "?id=1", WebActivity opens it instead, with the
    	// user ID as post data.
    	if("".equals(qrCodeUrl) || !url.startsWith(qrCodeUrl)) {
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            startActivity(i);
    	} else {
            MyApplication myApplication = (MyApplication) getApplication();
    		Intent intent = new Intent().setClass(QRCodeCaptureActivity.this, WebActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("postData", myApplication.UserID);
			startActivity(intent);
    	}
    } else {
    	String isbn = obj.getText().trim();
    	Log.d(TAG, "isbn is " + isbn);
    	Intent intent = new Intent();
    	intent.putExtra("title", bundle.getString("title"));
    	intent.putExtra("isbn", isbn);
    	// In ISBN mode the title and the scanned text go back to the caller with RESULT_OK, and
    	// the scanner closes.
    	setResult(RESULT_OK, intent);
    	finish();
    }
  }

  private void initBeepSound() {
    // The player is built once. It stays null if the ringer is not normal or loading failed, and
    // the null check in playBeepSoundAndVibrate then skips the beep.
    if (playBeep && mediaPlayer == null) {
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setOnCompletionListener(beepListener);
      
      AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
      try {
        mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
        // prepare runs synchronously here, so a later start plays at once.
        mediaPlayer.prepare();
      } catch (IOException e) {
        // On failure the player stays null, so the next onResume tries to load it again.
        mediaPlayer = null;
      }
    }
  }

  private void playBeepSoundAndVibrate() {
    if (playBeep && mediaPlayer != null) {
      mediaPlayer.start();
    }
    if (vibrate) {
      Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      vibrator.vibrate(VIBRATE_DURATION);
    }
  }

  /**
   * Vibration length in milliseconds for each decode.
   */
  private static final long VIBRATE_DURATION = 200L;

  private void init() {
    // This must run before onResume calls CameraManager.get().
    CameraManager.init(getApplication());
    viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    txtResult = (TextView) findViewById(R.id.txtResult);
    hasSurface = false;
    inactivityTimer = new InactivityTimer(this);
  }
  
  /**
   * 背景更新
   * 取得可帶入使用者資料的QR-Code網址
   */
  private class QrCodePreFix extends AsyncTask<String,Integer,String> {
      private String result = "";
      private String resultString = "";
      private String returnCode = "";
      private ServerResource serverResource = ServerResource.getInstance(QRCodeCaptureActivity.this);
      private String url = getResources().getString(R.string.URL_QRLINK);
	  
      protected void onPreExecute() {
  		super.onPreExecute();
  		progressDialog.show();
  	  }


  	  protected String doInBackground(String... params) {
  		try{
  			HashMap<String,String> postData = new HashMap<String, String>();
  			// This is a GET with no parameters. The JSON reply is expected to carry "result" and,
  			// on success, "items".
  			resultString = serverResource.getWebServiceDataUsingGet(url, postData);
  			JSONObject resultObj = new JSONObject(resultString);
  			returnCode = resultObj.getString("result");
  			result = "true";
  		} catch (Exception e){
				result = "false";
				Log.d(TAG,"QrCodePreFix doInBackground Exception:" + Log.getStackTraceString(e));
		}
  		return "更新完成";

  	  }
  	  
  	   protected void onPostExecute(String result) {
  	        super.onPostExecute(result);
  	        progressDialog.dismiss();
			// qrCodeUrl is set only when the reply's result is "true"; otherwise it stays empty.
			// onPostExecute runs on the UI thread, the same thread where handleDecode reads it.
			if(returnCode.equals("true")) {
	  			try{
	  				JSONObject resultObj = new JSONObject(resultString);
	  				qrCodeUrl = resultObj.getString("items");
	  			} catch(Exception e){
					Log.d(TAG,"QrCodePreFix onPostExecute Exception:" + Log.getStackTraceString(e));
	  			}
	  			Log.d(TAG, "qrCodeUrl:" + qrCodeUrl);
			}
  	   }
  	}

}
