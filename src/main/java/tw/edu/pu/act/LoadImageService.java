/*
 * Loads bitmaps in the background and keeps them in a static cache, so other code can request
 * images by key without holding a service reference. getImage returns a cached bitmap, or queues
 * the key (and an optional URL) and returns null. A polling thread broadcasts work 1006 to the
 * service's own receiver while the queue has data. The receiver starts a ScanImage when none is
 * running. ScanImage moves queued keys into imageBuffer, loads every entry that is still null, and
 * notifies the registered handler. Two try-lock flags guard the shared maps. Static settings such
 * as size, corners, URL and handler are shared by all callers until resetService restores the
 * defaults.
 */
package tw.edu.pu.act;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import tw.edu.pu.resource.ImageResource;

public class LoadImageService extends Service {
    private final static String TAG = LoadImageService.class.getSimpleName();
    static public final String SERVICE_NAME = LoadImageService.class.getPackage().getName() + "." + TAG;
    /**
     * Maps a key to its bitmap. A null value marks a key that is waiting to be loaded.
     */
    private static HashMap<String, Bitmap> imageBuffer = new HashMap<String, Bitmap>(0);
    /**
     * Keys requested through getImage; values are only ever null and only the keys are read.
     */
    private static HashMap<String, Bitmap> imageTempBuffer = new HashMap<String, Bitmap>(0);
    /**
     * Per-key source URL. A key listed here is fetched from that URL instead of through URL_IMAGE.
     */
    private static HashMap<String, String> imageUrlMap = new HashMap<String, String>(0);
    /**
     * Keeps the polling thread looping; onDestroy and work 1015 clear it.
     */
    private static boolean flag;
    /**
     * Try-lock flags that are flipped only under the class monitor. The temp key guards
     * imageTempBuffer, imageUrlMap and isTempHasData; the buffer key lets only one ScanImage run
     * at a time.
     */
    private static boolean isBufferKeyGotten = false;
    private static boolean isTempKeyGotten = false;
    /**
     * Set by getImage when it queues a key and cleared by ScanImage after copying the queue; the
     * polling thread broadcasts only while it is true.
     */
    private static boolean isTempHasData;
    private CommandReciver cmdReciver;
    private static Handler handler;
    /**
     * Null until setImageUrl or resetService runs. URL_IMAGE_DEFAULT is read in onCreate, so a
     * resetService call before the service is created sets URL_IMAGE to null.
     */
    private static String URL_IMAGE;
    private static String URL_IMAGE_DEFAULT;
    private static boolean hasRoundCorner = true;
    private static int limitW = 200;
    private static int limitH = 200;
    private static int roundCorner = 10;
    /**
     * Fallback for failed loads; it stays null until setNoImage is called.
     */
    private static Bitmap noImageBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"建立Service");
        Log.d(TAG, "SERVICE_NAME is " + SERVICE_NAME);
        flag = true;
        cmdReciver = new CommandReciver();
        URL_IMAGE_DEFAULT = this.getString(R.string.URL_IMAGE);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "start command");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SERVICE_NAME);
        // From TIRAMISU on, the receiver is registered as not exported, and loadImage addresses
        // its broadcast to this package with setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cmdReciver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cmdReciver, intentFilter);
        }
        // Each start command registers the receiver and starts another polling thread.
        loadImage();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        flag = false;
        unregisterReceiver(cmdReciver);
        super.onDestroy();
    }

    public void loadImage() {
        new Thread() {
            public void run() {
                // Checks the flag continuously and pauses 5 s only after a broadcast, so one
                // thread asks for a scan at most about every 5 s.
                while (flag) {
                    if (isTempHasData) {
                        Intent intent = new Intent();
                        intent.setAction(SERVICE_NAME);
                        intent.setPackage(getPackageName());
                        intent.putExtra("work", 1006);
                        sendBroadcast(intent);
                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * A non-blocking try: only the caller that flips the flag from false gets true. The release
     * methods clear the flag unconditionally, so only the holder should call them.
     */
    private static boolean getBufferKey() {
        synchronized (LoadImageService.class) {
            if (!isBufferKeyGotten) {
                isBufferKeyGotten = true;
                Log.d("Key", "取得");
                return true;
            }
        }
        return false;
    }

    private static boolean releaseBufferKey() {
        synchronized (LoadImageService.class) {
            isBufferKeyGotten = false;
            Log.d("Key", "釋放");
        }
        return true;
    }

    private static boolean getTempKey() {
        synchronized (LoadImageService.class) {
            if (!isTempKeyGotten) {
                isTempKeyGotten = true;
                Log.d("Key", "取得");
                return true;
            }
        }
        return false;
    }

    private static boolean releaseTempKey() {
        synchronized (LoadImageService.class) {
            isTempKeyGotten = false;
            Log.d("Key", "釋放");
        }
        return true;
    }

    public static Bitmap getImage(String imageKey) {
        return getImage(imageKey, null);
    }

    public static Bitmap getImage(String imageKey, String url) {
        Log.d(TAG, "要求圖片:" + imageKey);
        // A hit can still return null when the key is queued but not yet loaded. Callers ask again
        // after the handler reports progress.
        if (!imageBuffer.containsKey(imageKey)) {
            // Spins until the temp key is free, because ScanImage may be copying the queue.
            while (true) {
                if (getTempKey()) {
                    break;
                }
            }
            imageTempBuffer.put(imageKey, null);
            // A blank or null URL is ignored, so the key loads through the URL_IMAGE path.
            if (url != null && url.trim().length() > 0) {
                imageUrlMap.put(imageKey, url);
            }
            isTempHasData = true;
            releaseTempKey();
            return null;
        }
        return imageBuffer.get(imageKey);
    }

    private class CommandReciver extends BroadcastReceiver {
        private String TAG = "CommandReciver";
        private int times = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            int work = intent.getIntExtra("work", -1);
            Log.d(TAG, "work=" + work);
            switch (work) {
            case 1015:
                flag = false;
                stopSelf();
                Log.d(TAG, "stop service");
                break;
            case 1006:
                // If a scan is already running, this request is dropped. isTempHasData stays true
                // for keys queued meanwhile, so a later broadcast starts another scan.
                if (getBufferKey()) {
                    // Size limits are captured now; changes made later apply only to the next
                    // scan. The argument 10 is not read.
                    new ScanImage(getResources(), getPackageName(), limitW, limitH, ImageResource.LIMIT_TYPE_FIT_INSIDE).execute(10);
                    Log.d(TAG, "Ready to scan image:" + (times++));
                }
                break;
            }
        }
    }

    private class ScanImage extends AsyncTask<Integer, Integer, String> {
        private String TAG = "ScanImage";
        private Resources res;
        private String packageName;
        private int limitSizeW;
        private int limitSizeH;
        private int limitType;

        public ScanImage(Resources resource, String packageName, int limitSizeW, int limitSizeH, int limitType) {
            res = resource;
            this.packageName = packageName;
            this.limitSizeW = limitSizeW;
            this.limitSizeH = limitSizeH;
            this.limitType = limitType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            while (true) {
                if (getTempKey()) {
                    break;
                }
            }
            // imageTempBuffer is never cleared, so each scan walks every key ever requested.
            // containsKey keeps loaded bitmaps from being reset to null.
            for (Map.Entry<String, Bitmap> temp : imageTempBuffer.entrySet()) {
                if (imageBuffer.containsKey(temp.getKey())) {
                    continue;
                } else {
                    imageBuffer.put(temp.getKey(), null);
                }
            }
            isTempHasData = false;
            releaseTempKey();
            // Only null entries are loaded. Replacing a value under an existing key does not
            // change the map's structure during this iteration.
            for (Map.Entry<String, Bitmap> buffer : imageBuffer.entrySet()) {
                if (buffer.getValue() == null) {
                    if (handler != null) {
                        // The handler receives 1008 before each load, 1005 after each load, and
                        // one more 1005 when the scan ends.
                        handler.sendEmptyMessage(1008);
                    }
                    String FilePath = buffer.getKey();
                    Log.d(TAG, "讀取圖檔:" + FilePath);
                    Bitmap orgBitmap;
                    if (imageUrlMap.containsKey(FilePath)) {
                        orgBitmap = ImageResource.getInstance(getApplicationContext()).getLimitedBitmapFromURL(res, FilePath, limitSizeW, limitSizeH, limitType, imageUrlMap.get(FilePath));
                    } else {
                        orgBitmap = ImageResource.getInstance(getApplicationContext()).getLimitedBitmap(FilePath, res, packageName, limitSizeW, limitSizeH, limitType, URL_IMAGE);
                    }
                    // A failed load stores noImageBitmap, so the key is not loaded again. If
                    // hasRoundCorner is false and noImageBitmap is null, the entry stays null and
                    // is retried on the next scan.
                    if (orgBitmap != null) {
                        if (hasRoundCorner) {
                            imageBuffer.put(buffer.getKey(), ImageResource.toRoundCorner(orgBitmap, roundCorner));
                        } else {
                            imageBuffer.put(buffer.getKey(), orgBitmap);
                        }
                    } else {
                        if (hasRoundCorner) {
                            imageBuffer.put(buffer.getKey(), ImageResource.toRoundCorner(noImageBitmap, roundCorner));
                        } else {
                            imageBuffer.put(buffer.getKey(), noImageBitmap);
                        }
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(1005);
                    }
                }
            }
            if (handler != null) {
                handler.sendEmptyMessage(1005);
            }
            System.gc();
            // The buffer key is released last, so the next 1006 can start a new scan only after
            // this one has fully finished.
            releaseBufferKey();
            return "取圖完成準備更新";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * One static handler is shared by all callers; null turns notifications off.
     */
    public static void setHandler(Handler handler) {
        LoadImageService.handler = handler;
    }

    public static void setImageUrl(String customURL) {
        LoadImageService.URL_IMAGE = customURL;
    }

    public static void setLimitW(int limitW) {
        LoadImageService.limitW = limitW;
    }

    public static void setLimitH(int limitH) {
        LoadImageService.limitH = limitH;
    }

    public static void setHasRoundCorner(boolean hasRoundCorner) {
        LoadImageService.hasRoundCorner = hasRoundCorner;
    }

    public static void setRoundCorner(int roundCorner) {
        LoadImageService.roundCorner = roundCorner;
    }

    /**
     * Restores the field defaults and the default URL, and clears the fallback image.
     */
    public static void resetService() {
        LoadImageService.setImageUrl(URL_IMAGE_DEFAULT);
        LoadImageService.setLimitW(200);
        LoadImageService.setLimitH(200);
        LoadImageService.setRoundCorner(10);
        LoadImageService.setHasRoundCorner(true);
        noImageBitmap = null;
    }

    /**
     * Decodes the resource at the current limitW and limitH, so the limits should be set before
     * this is called.
     */
    public void setNoImage(int id, Resources res) {
        noImageBitmap = ImageResource.getInstance(getApplicationContext()).getLimitedBitmap(id, res, limitW, limitH, ImageResource.LIMIT_TYPE_FIT_INSIDE);
    }
}
