/*
 * Loads bitmaps sized to a requested width and height from app drawables, from files in the app's
 * private files directory, or from an HTTP(S) URL, and keeps the results in an in-memory map.
 * Name-based requests first check the map. They then resolve the name to a drawable ID, and
 * download imageUrl plus the name only when no drawable of that name exists. Downloads are written
 * to a file and decoded through getBitmapFromStorage. Like the resource decoder, it reads the
 * bounds first, picks a power-of-two sample size with getTargetSizeScale, and finishes with an
 * exact Matrix scale from getRealTargetSizeScale. Lookups use keys made of the image name or
 * resource ID followed by _width_height, so the same image at another limit is a separate entry.
 */
package tw.edu.pu.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import tw.edu.pu.act.R;
import tw.edu.pu.tool.SystemInfoTool;

/**
 * Only getBitmapFromStorage and addBitmapToBuffer are synchronized; every other method reads and
 * writes imgMap without locking, so callers sharing the singleton across threads must order their
 * calls themselves.
 */
public class  ImageResource {
    private static final String TAG = ImageResource.class.getSimpleName();
    private String packageName = "pu";

    /**
     * Fit modes shared by the sampling step and the exact scale. FIT_INSIDE keeps both sides
     * within the limits, FIT_WIDTH and FIT_HEIGHT match one side, FIT_OUTSIDE makes both sides
     * reach the limits, and ORI keeps the sample size at 1 and the exact scale at 1.
     */
    public static final int LIMIT_TYPE_FIT_INSIDE = 0;
    public static final int LIMIT_TYPE_FIT_WIDTH = 1;
    public static final int LIMIT_TYPE_FIT_HEIGHT = 2;
    public static final int LIMIT_TYPE_ORI = 4;
    public static final int LIMIT_TYPE_FIT_OUTSIDE = 5;

    public static final int IMGFROM_LOCAL = 0;
    public static final int IMGFROM_NETWORK = 1;

    /**
     * Created lazily by getInstance and kept afterwards; it holds the first Context it was given.
     */
    private static ImageResource instance;
    /**
     * The app's private files directory. Downloads are written here under their trimmed file
     * names, and removeFileFromLocal deletes from it.
     */
    private File imgStorage;
    /**
     * Decoded bitmaps keyed by name_W_H or resourceID_W_H. During a download a bare file-name key
     * is also added; it is removed again unless both limits are 0.
     */
    private HashMap<String,Bitmap> imgMap = new HashMap<String,Bitmap>();
    /**
     * Threshold read only by addBitmapToBuffer. Eviction runs before the new entry is added, and
     * other put calls skip the check, so the map can hold more than this many entries.
     */
    private static int tempSizeLimit = 10;
    public static SSLContext sc;
    /**
     * Handed to SystemInfoTool.prepareSelfSign whenever an HTTPS connection needs its SSL context.
     */
    Context context;

    /**
     * 取得實體
     * @param context：單例模式需取得程式啟動時的資源
     * @return 當前實體
     */
    public static ImageResource getInstance(Context context){
        // Not synchronized. Later calls ignore their context argument and return the instance
        // built from the first one.
        if(instance==null){
            instance = new ImageResource(context);
        }
        return instance;
    }
    private ImageResource(Context context){
        this.context = context;
        // Only the files-directory path is taken from the context here; the context itself is kept
        // for HTTPS setup.
        imgStorage = new File(context.getFilesDir().getAbsolutePath());
    }

    private int getTargetSizeScale(BitmapFactory.Options bitmapOption,int LimitSize, int limitType){
        return getTargetSizeScale(bitmapOption,LimitSize,LimitSize,limitType,false);
    }
    private int getTargetSizeScale(BitmapFactory.Options bitmapOption,int LimitSizeW,int LimitSizeH,int limitType){
        return getTargetSizeScale(bitmapOption,LimitSizeW,LimitSizeH,limitType,false);
    }
    private int getTargetSizeScale(BitmapFactory.Options bitmapOption,int LimitSize,int limitType,boolean isNine){
        return getTargetSizeScale(bitmapOption,LimitSize,LimitSize,limitType,isNine);
    }

    /**
     * Returns a power-of-two value for BitmapFactory.Options.inSampleSize, based on the bounds
     * already read into bitmapOption, by halving the tracked size until the mode's test passes.
     * Example: a 4000x3000 image with limits 1000x1000 in FIT_INSIDE fails at 2000, fails again at
     * 1000, then passes at 500 by 375. That gives 8 and a 500x375 decode, which
     * getRealTargetSizeScale later enlarges. FIT_OUTSIDE returns one step earlier, giving 4 and a
     * 1000x750 decode.
     */
    private int getTargetSizeScale(BitmapFactory.Options bitmapOption
            ,int LimitSizeW,int LimitSizeH,int limitType,boolean isNine){
        int target_width = bitmapOption.outWidth;
        int target_height = bitmapOption.outHeight;
        int scale = 1;
        Log.d(TAG,"取得限制圖檔比例(整數型)\tLimitSize:"+LimitSizeW+","+LimitSizeH+"\tLimitType:"+limitType);
        // a limit of 0 leaves that side unlimited, as in getLimitedBitmap's size check
        if(LimitSizeW == 0) LimitSizeW = Integer.MAX_VALUE;
        if(LimitSizeH == 0) LimitSizeH = Integer.MAX_VALUE;
        while(true){
            switch (limitType){
                case LIMIT_TYPE_FIT_INSIDE:
                    target_width/=2;
                    // Width is tested after halving, but height is tested as half its current
                    // value, so both sides are compared at the same step before the height halving
                    // is committed.
                    if(target_width<LimitSizeW && (target_height/2)<LimitSizeH) {
                        scale *= 2;
                        Log.d(TAG,"目標Scale: "+String.valueOf(scale));
                        return scale;
                    }
                    target_height/=2;
                    break;
                case LIMIT_TYPE_FIT_WIDTH:
                    target_width/=2;
                    if(target_width<LimitSizeW) {
                        scale *= 2;
                        Log.d(TAG,"目標Scale: "+String.valueOf(scale));
                        return scale;
                    }
                    break;
                case LIMIT_TYPE_FIT_HEIGHT:
                    target_height/=2;
                    if(target_height<LimitSizeH) {
                        scale *= 2;
                        Log.d(TAG,"目標Scale: "+String.valueOf(scale));
                        return scale;
                    }
                    break;
                case LIMIT_TYPE_ORI:
                    Log.d(TAG,"目標Scale: "+String.valueOf(scale));
                    return scale;
                case LIMIT_TYPE_FIT_OUTSIDE:
                    target_width/=2;
                    // Same test as FIT_INSIDE, but it returns the scale before doubling, so the
                    // decoded image stays twice as large as the size that would fit inside.
                    if(target_width<LimitSizeW && (target_height/2)<LimitSizeH) {
                        Log.d(TAG,"目標Scale: "+String.valueOf(scale));
                        return scale;
                    }
                    target_height/=2;
                    break;
                default:
                    continue;
            }
            // Reached only when the mode's test failed; the next pass halves the tracked size
            // again.
            scale *= 2;
        }
    }

    public Bitmap getLimitedBitmap(String imgName,Resources res,String pkName,int LimitSize,int limitType){
        return getLimitedBitmap(imgName,res,pkName,LimitSize,LimitSize,limitType);
    }
    public Bitmap getLimitedBitmap(String imgName,Resources res,String pkName,int LimitSizeW,int LimitSizeH,int limitType){
        return getLimitedBitmap(imgName,res,pkName,LimitSizeW,LimitSizeH,limitType,res.getString(R.string.URL_IMAGE));
    }
    public Bitmap getLimitedBitmap(String imgName,Resources res,String pkName,int LimitSizeW,int LimitSizeH,int limitType,boolean isBuffer){
        return getLimitedBitmap(imgName,res,pkName,LimitSizeW,LimitSizeH,limitType,res.getString(R.string.URL_IMAGE),isBuffer);
    }

    public Bitmap getLimitedBitmap(String imgName,Resources res,String pkName,int LimitSizeW,int LimitSizeH,int limitType,String imageUrl){
        return getLimitedBitmap(imgName,res,pkName,LimitSizeW,LimitSizeH,limitType,imageUrl,true);
    }

    public Bitmap getLimitedBitmap(String imgName,Resources res,String pkName,int LimitSizeW,int LimitSizeH,int limitType,String imageUrl,boolean isBuffer) {

        // Blank or null names return null before any cache or resource lookup.
        if (imgName == null || imgName.trim().length() == 0) return null;
        Bitmap bitmap = null;

        if(isBuffer) {
            bitmap = getBitmapFromBuffer(imgName, LimitSizeW, LimitSizeH);
            if (bitmap != null) return bitmap;
        }

        // Removes .jpg, .png and .gif in any letter case, wherever they occur, so the name can
        // match a drawable resource name such as photo for photo.PNG.
        String simpleName = imgName.replaceAll("(\\.[jJ][pP][gG])|(\\.[pP][nN][gG])|(\\.[gG][iI][fF])", "");
        Log.d(TAG,"簡易檔名"+simpleName);
        // getIdentifier returns 0 when pkName has no drawable with that name, and that 0 is what
        // sends the request to the network.
        int resourceID = res.getIdentifier(simpleName, "drawable", pkName);

        if (resourceID == 0) {
            bitmap = getLimitedBitmapFromServer(res, imgName, LimitSizeW,LimitSizeH, limitType, imageUrl, isBuffer);
            if(bitmap == null){
                Log.d(TAG,"2.取得圖片:找不到圖片" + imgName);
                return bitmap;
            }
            // Stored under the name with its extension, which is the same key the buffer lookup at
            // the top of this method checks.
            if(isBuffer)
                imgMap.put(imgName+"_"+LimitSizeW+"_"+LimitSizeH, bitmap);
            Log.d(TAG,"2.取得圖片:從網路取出圖片" + imgName+"\twidth:"+bitmap.getWidth()+"\theight:"+bitmap.getHeight());

            return bitmap;
        }else{
            // Drawables loaded by ID without a name are cached under the numeric ID, so this
            // second lookup can hit even when the name lookup missed.
            bitmap = getBitmapFromBuffer(resourceID, LimitSizeW, LimitSizeH);
            if (bitmap != null) return bitmap;
        }

        // Passing imgName makes addBitmapToBuffer store the decoded drawable under the name key,
        // so the next request for this name hits the first buffer check.
        return getLimitedBitmap(resourceID,imgName,  res, LimitSizeW,LimitSizeH, limitType);

    }

    /**
     *
     * @param resourceID
     * @param res
     * @param LimitSize
     * @param limitType
     * @return 回傳的bitmap都經過pool化，所以有最大限制。
     */
    public Bitmap getLimitedBitmap(int resourceID,Resources res,int LimitSize,int limitType){
        return getLimitedBitmap(resourceID,null,res,LimitSize,limitType);
    }
    public Bitmap getLimitedBitmap(int resourceID,Resources res,int LimitSizeW, int LimitSizeH,int limitType){
        return getLimitedBitmap(resourceID,res, LimitSizeW,LimitSizeH, limitType,true);
    }
    public Bitmap getLimitedBitmap(int resourceID,Resources res,int LimitSizeW, int LimitSizeH,int limitType,boolean isBuffer){
        return getLimitedBitmap(resourceID,null,res, LimitSizeW,LimitSizeH, limitType,isBuffer);
    }

    public Bitmap getLimitedBitmap(int resourceID,String imgName,Resources res,int LimitSize, int limitType){
        return getLimitedBitmap(resourceID,imgName,res,LimitSize,LimitSize,limitType);
    }

    public Bitmap getLimitedBitmap(int resourceID,String imgName,Resources res,int LimitSizeW, int LimitSizeH,int limitType){
        return getLimitedBitmap(resourceID,imgName,res,LimitSizeW,LimitSizeH,limitType,true);
    }

    public Bitmap getLimitedBitmap(int resourceID,String imgName,Resources res,int LimitSizeW, int LimitSizeH,int limitType,boolean isBuffer) {
        // A negative ID is replaced by the no_image drawable at the same limits.
        if (resourceID < 0) {
            Log.d(TAG, "參數不合法(id < 0)，傳回預設無圖檔圖片");
            return getLimitedBitmap(R.drawable.no_image, res, LimitSizeW,LimitSizeH, limitType);
        }
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // When both limits are 0, the resource is decoded at full size with no scaling and then
        // cached.
        if(LimitSizeW == 0 && LimitSizeH == 0){
            Log.d(TAG,"不限制圖片大小");
            bitmap =BitmapFactory.decodeStream(res.openRawResource(resourceID));
        }else {
            Log.d(TAG,"限制圖片大小為"+LimitSizeW+","+LimitSizeH + ",開啟預先偵測圖片大小");
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
            // large resources can be measured cheaply.
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeResource(res, resourceID, options);
            }catch(Resources.NotFoundException e){
                e.printStackTrace();
                Log.d(TAG,"找不到圖片，傳回預設無圖檔圖片");
                return getLimitedBitmap(R.drawable.no_image,res, LimitSizeW,LimitSizeH, limitType,isBuffer);
            }
            int Width = options.outWidth; //原始圖片寬度
            int Height = options.outHeight; // 原始圖片高度
            Log.d(TAG, "ID:" + resourceID + "原始圖檔大小:\t" + "width:" + Width + ", height:" + Height);
            // A zero limit on one side counts as unlimited. The image takes this branch only when
            // it is smaller than every non-zero limit; for example, 300x200 against limits 0x400
            // qualifies because 200 is below 400.
            if(LimitSizeW == 0 && LimitSizeH != 0 && Height<LimitSizeH ||
                    LimitSizeW != 0 && LimitSizeH == 0 && Width<LimitSizeW ||
                    LimitSizeW != 0 && LimitSizeH != 0 && Width<LimitSizeW && Height <LimitSizeH){
                Log.d(TAG,"圖片小於限制，關閉偵測圖片大小");
                options.inJustDecodeBounds = false;
                // Small images are decoded whole and then enlarged by a float factor. For example,
                // 300x200 with limits 600x600 in FIT_INSIDE gives scaleW 2 and scaleH 3; the
                // smaller, 2, produces 600x400.
                Bitmap bmtemp = BitmapFactory.decodeStream(res.openRawResource(resourceID),null,options);
                float scale = getRealTargetSizeScale(bmtemp,LimitSizeW,LimitSizeH,limitType);
                try {
                    Log.d(TAG,"Scale:"+scale);
                    // Any exception while scaling falls back to the no_image drawable with the
                    // same limits and buffering flag.
                    bitmap = getScaledBitmap(bmtemp,scale,scale);
                }catch(Exception e){
                    Log.d(TAG,"找不到圖片，傳回預設無圖檔圖片");
                    return getLimitedBitmap(R.drawable.no_image,res, LimitSizeW,LimitSizeH, limitType,isBuffer);
                }
                Log.d(TAG, "新圖檔大小(Matrix縮放):\t" + "width:" + bitmap.getWidth() + ", \theight:" + bitmap.getHeight());
            }else {
                // Larger images are first subsampled by a power of two to limit memory use, and
                // the exact float scale then brings the sampled bitmap to the target size.
                int sampleSize = getTargetSizeScale(options, LimitSizeW,LimitSizeH, limitType);
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                // inSampleSize keeps its default when no subsampling is needed.
                if(sampleSize!=1)
                    options2.inSampleSize = sampleSize;
                Bitmap bmtemp = BitmapFactory.decodeStream(res.openRawResource(resourceID),null,options2);
                Log.d(TAG, "新圖檔大小(大圖重新取樣):\t" + "width:" + bmtemp.getWidth() + "\theight:" + bmtemp.getHeight());
                float scale = getRealTargetSizeScale(bmtemp,LimitSizeW,LimitSizeH,limitType);

                bitmap = getScaledBitmap(bmtemp,scale);
                Log.d(TAG, "最後縮放新圖檔大小:\t" + "width:" + bitmap.getWidth() + "\theight:" + bitmap.getHeight());
            }
        }
        // Cached under imgName when a non-blank one was given, otherwise under the resource ID.
        if(isBuffer)
            addBitmapToBuffer(bitmap,imgName,resourceID,LimitSizeW,LimitSizeH);
        Log.d(TAG,"取得圖片:3.從client端取出圖片(" + resourceID +")\t" + "width:" + bitmap.getWidth() + "\theight:" + bitmap.getHeight());
        return bitmap;
    }

    public Bitmap getLimitedBitmapFromServer(Resources res,  String imgName,int LimitSize, int limitType) {
        return getLimitedBitmapFromServer(res, imgName,LimitSize,LimitSize, limitType);
    }

    public Bitmap getLimitedBitmapFromServer(Resources res,  String imgName,int LimitSizeW, int LimitSizeH,int limitType) {
        return getLimitedBitmapFromServer(res, imgName, LimitSizeW,LimitSizeH, limitType,true);
    }
    public Bitmap getLimitedBitmapFromServer(Resources res,  String imgName,int LimitSizeW, int LimitSizeH,int limitType,boolean isBuffer) {
        return getLimitedBitmapFromServer(res, imgName, LimitSizeW,LimitSizeH, limitType,res.getString(R.string.URL_IMAGE),isBuffer);
    }
    public Bitmap getLimitedBitmapFromServer(Resources res,  String imgName,int LimitSizeW, int LimitSizeH,int limitType,String imageUrl) {
        return getLimitedBitmapFromServer(res, imgName, LimitSizeW,LimitSizeH, limitType,imageUrl,true);
    }
    public Bitmap getLimitedBitmapFromServer(Resources res,  String imgName,int LimitSizeW, int LimitSizeH,int limitType,String imageUrl,boolean isBuffer) {

        // The file name is appended to the base URL with no separator and no encoding, so imageUrl
        // must already end where the name belongs, for example with a slash.
        StringBuilder imageURL = new StringBuilder(imageUrl).append(imgName);
        return getLimitedBitmapFromURL(res, imgName, LimitSizeW,LimitSizeH, limitType,imageURL.toString(),isBuffer);
    }

    public Bitmap getLimitedBitmapFromURL(Resources mRes,String filename,int LimitSizeW,int LimitSizeH,int limitType,String imageUrl){
        return getLimitedBitmapFromURL(mRes,filename,LimitSizeW,LimitSizeH,limitType,imageUrl,true);
    }
    /**
     * Downloads imageUrl into imgStorage under the trimmed filename, decodes the file through
     * getBitmapFromStorage and re-keys the result in imgMap. It returns null for a blank name or
     * an unavailable response body, and after any exception it returns whatever bitmap had been
     * assigned by then.
     */
    public Bitmap getLimitedBitmapFromURL(Resources mRes,String filename,int LimitSizeW,int LimitSizeH,int limitType,String imageUrl,boolean isBuffer){
        if(filename == null || filename.trim().length() == 0) {
            Log.d(TAG, "無圖片名稱資料");
            return null;
        }
        Bitmap bitmap = null;
        // A cached filename_W_H entry skips the network entirely.
        if(isBuffer) {
            bitmap = getBitmapFromBuffer(filename, LimitSizeW, LimitSizeH);
            if (bitmap != null) return bitmap;
        }
        try {
            URL imageURL = new URL(imageUrl);

            Log.d(TAG, "imageUrl" + imageUrl);
            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
            // HTTPS connections take their socket factory from SystemInfoTool.prepareSelfSign; on
            // API level 19 and below that factory is wrapped in Tls12SocketFactory.
            if (imageURL.getProtocol().toLowerCase().equals("https")) {
                SSLSocketFactory noSSLv3Factory = null;
                if (Build.VERSION.SDK_INT <= 19) {
                    SSLContext context = SystemInfoTool.prepareSelfSign(this.context);
                    noSSLv3Factory = new Tls12SocketFactory(context.getSocketFactory());
                }else {
                    SSLContext context = SystemInfoTool.prepareSelfSign(this.context);
                    noSSLv3Factory = context.getSocketFactory();
                }
                ((HttpsURLConnection) conn).setSSLSocketFactory(noSSLv3Factory);
                ((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier());
                Log.d(TAG, "conn is HttpsURLConnection");
            }

            conn.connect();
            Log.d(TAG,"從網路取得檔案，並寫入本地端檔案");
            File asyncFile = new File(imgStorage,filename.trim());
            // An earlier copy is deleted first, so the file holds only the latest download.
            if(asyncFile.exists()){
                Log.d(TAG,"已存於本地端，砍掉圖片重新取得");
                asyncFile.delete();
            }

            asyncFile.createNewFile();
            Log.d(TAG,"產生新檔案:"+asyncFile.getName());
            InputStream is = null;
            // getInputStream throws FileNotFoundException for a not-found response; the method
            // then returns null without decoding anything.
            try {
                is = conn.getInputStream();// 將內容轉換為inputstream
            }catch (FileNotFoundException e){
                e.printStackTrace();
                return null;
            }

            FileOutputStream fosFile = new FileOutputStream(asyncFile);
            byte[] data = new byte[1024];
            int length = 0;
            // Copies in 1024-byte chunks; length limits each write so a short final read writes no
            // leftover bytes.
            while ((length = is.read(data)) != -1) {
                fosFile.write(data, 0, length);
            }
            fosFile.close();
            is.close();

            Log.d(TAG,"檔案寫入完畢:"+asyncFile.getName());
            // This call already samples, scales and caches the file under its own name with the
            // limits.
            bitmap = getBitmapFromStorage(asyncFile,LimitSizeW,LimitSizeH,limitType,mRes,isBuffer);
            if(bitmap!=null){
                // Cached under the bare filename for now. The entry is removed below when a limit
                // applies, so it stays only for requests with both limits 0.
                imgMap.put(filename, bitmap);
                Log.d(TAG,"網路原圖大小:\t"+"寬:"+bitmap.getWidth()+", \t高:"+bitmap.getHeight()+", 圖片限制:"+LimitSizeW+","+LimitSizeH);
                if(LimitSizeW != 0 || LimitSizeH != 0) {
                    // The bitmap has already been fitted, so this second scale is normally close
                    // to 1; it corrects rounding from the earlier decode and scale steps.
                    float scale = getRealTargetSizeScale(bitmap,LimitSizeW, LimitSizeH, limitType);
                    bitmap = getScaledBitmap(bitmap,scale);
                    Log.d(TAG, "新圖檔大小(SD卡大圖重新取樣):\t寬:" + bitmap.getWidth() + "\t高:" + bitmap.getHeight());
                    imgMap.remove(filename);
                    // The -1 ID never becomes part of the key here, because filename is known to
                    // be non-blank.
                    addBitmapToBuffer(bitmap, filename, -1, LimitSizeW,LimitSizeH);
                }
            }
            return bitmap;
        }catch (Exception e) {
            Log.d(TAG,"Error is "+ Log.getStackTraceString(e));
            return bitmap;
        }
    }

    /**
     * Passes every check to the platform's default hostname verifier, so host checking behaves as
     * it would on an unconfigured HttpsURLConnection.
     */
    private class MyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(
                    hostname, session);
        }

    }

    private synchronized Bitmap getBitmapFromStorage(File file,int LimitSizeW,int LimitSizeH,int limitType,Resources res){
        return getBitmapFromStorage(file,LimitSizeW,LimitSizeH,limitType,res,true);
    }
    /**
     * Decodes a stored file to fit the limits with the same two branches as the resource decoder.
     * Images smaller than both limits get a full decode plus a Matrix scale; others get a sampled
     * decode plus a Matrix scale. Any exception returns null.
     */
    private synchronized Bitmap getBitmapFromStorage(File file,int LimitSizeW,int LimitSizeH,int limitType,Resources res,boolean isBuffer){

        Bitmap bitmap=null;
        try {
            Log.d(TAG,"從檔案讀入圖片:"+file);
            // A directory path returns null before any stream is opened.
            if(file.isDirectory()) {
                Log.d(TAG, "圖徑為資料夾: " + file.toString());
                return null;
            }
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeStream returns null and only options receives the
            // size, so bitmap stays null here.
            bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            int Width = options.outWidth; //原始圖片寬度
            int Height = options.outHeight; // 原始圖片高度
            Log.d(TAG, "File:" + file.getName() + "原始圖檔大小:\t"+
                    "width:"+ Width +
                    ", height:"+ Height +
                    "\t 大小限制:width:"+ LimitSizeW +" height:"+ LimitSizeH);
            // Unlike the resource decoder, this compares the limits directly, so a limit of 0
            // always sends the file to the sampling branch.
            if(Width<LimitSizeW && Height <LimitSizeH){
                Log.d(TAG,"圖片小於限制，關閉偵測圖片大小");
                options.inJustDecodeBounds = false;
                FileInputStream fis2 = null;
                fis2 = new FileInputStream(file);
                Bitmap bmtemp = BitmapFactory.decodeStream(fis2,null,options);
                // A file that cannot be decoded is marked for deletion when the VM exits rather
                // than deleted immediately.
                if(bmtemp == null){
                    fis2.close();
                    file.deleteOnExit();
                    Log.d(TAG,"檔案"+file+"有問題，刪除本地端檔案");
                    return bmtemp;
                }
                fis2.close();
                float scale = getRealTargetSizeScale(bmtemp,LimitSizeW,LimitSizeH,limitType);
                try {
                    Log.d(TAG,"Scale:"+scale);
                    bitmap = getScaledBitmap(bmtemp,scale);;
                }catch(Exception e){
                    Log.d(TAG,"縮放圖片時發生錯誤");
                    e.printStackTrace();
                    return null;
                }
                Log.d(TAG, "新圖檔大小(Matrix縮放):\t" + "width:" + bitmap.getWidth() + ", \theight:" + bitmap.getHeight());
            }else {
                // The sample size is computed from the options filled by the bounds-only decode
                // above.
                int sampleSize = getTargetSizeScale(options, LimitSizeW, LimitSizeH, limitType);
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                if(sampleSize!=1)
                    options2.inSampleSize = sampleSize;
                Bitmap bmtemp = BitmapFactory.decodeFile(file.getPath(),options2);
                if(bmtemp == null){
                    Log.d(TAG,"大圖重新取樣失敗");
                    return null;
                }
                Log.d(TAG, "新圖檔大小(大圖重新取樣):\t" + "width:" + bmtemp.getWidth() + "\theight:" + bmtemp.getHeight());
                float scale = getRealTargetSizeScale(bmtemp,LimitSizeW,LimitSizeH,limitType);

                bitmap = getScaledBitmap(bmtemp,scale);
                Log.d(TAG, "最後縮放新圖檔大小:\t" + "width:" + bitmap.getWidth() + "\theight:" + bitmap.getHeight());
            }
            // Cached under the file's name, which is the trimmed download name.
            if(isBuffer)
                addBitmapToBuffer(bitmap,file.getName(),-1,LimitSizeW,LimitSizeH);
            return bitmap;
        }catch(Exception e){
            Log.d(TAG,"Error is "+ e.toString());
        }
        // Reached only after an exception was caught and logged.
        return null;
    }

    private Bitmap getBitmapFromBuffer(String imgName,int LimitSize){
        return getBitmapFromBuffer(imgName,LimitSize,LimitSize);
    }
    private Bitmap getBitmapFromBuffer(int resourceID,int LimitSize){
        return getBitmapFromBuffer(resourceID,LimitSize,LimitSize);
    }

    /**
     * The key format must match addBitmapToBuffer; for example, a.png with limits 200x100 is
     * looked up as a.png_200_100.
     */
    private Bitmap getBitmapFromBuffer(String imgName,int LimitSizeW,int LimitSizeH){
        Bitmap bitmap;
        Log.d(TAG,"圖檔名稱"+imgName+"\t大小限制:"+LimitSizeW+","+LimitSizeH);
        bitmap = imgMap.get(imgName+"_"+LimitSizeW+"_"+LimitSizeH);
        if(bitmap != null){
            Log.d(TAG,"1.取得圖片:從暫存取出圖片:" + imgName+"\t" + "width:" + bitmap.getWidth() + "\theight:" + bitmap.getHeight());
            return bitmap;
        }else{
            Log.d(TAG,"1.取得圖片:從暫存取出圖片:" + imgName+"\t暫存中無此圖片");
        }
        return null;
    }
    /**
     * IDs share the same map and key shape; for example, an ID of 42 with limits 200x100 becomes
     * 42_200_100, so an all-digit name would use the same key.
     */
    private Bitmap getBitmapFromBuffer(int resourceID,int LimitSizeW,int LimitSizeH){
        Bitmap bitmap;
        Log.d(TAG,"圖檔ID"+resourceID+"\t大小限制:"+LimitSizeW+","+LimitSizeH);
        bitmap = imgMap.get(resourceID+"_"+LimitSizeW+"_"+LimitSizeH);
        if(bitmap != null){
            Log.d(TAG,"1.取得圖片:從暫存取出圖片:" + resourceID+"\t" + "width:" + bitmap.getWidth() + "\theight:" + bitmap.getHeight());
            return bitmap;
        }else{
            Log.d(TAG,"1.取得圖片:從暫存取出圖片:" + resourceID+"\t暫存中無此圖片");
        }
        return null;
    }

    private Bitmap getScaledBitmap(Bitmap bitmap,float scale){
        return getScaledBitmap(bitmap,scale,scale);
    }
    /**
     * Scales the whole bitmap by the given factors with filtering enabled; for example, 1000x750
     * at 0.5 becomes 500x375.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap,float scaleW,float scaleH){
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);
        return Bitmap.createBitmap(bitmap,
                0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }
    private float getRealTargetSizeScale(Bitmap bitmap,int LimitSize,int limitType){
        return getRealTargetSizeScale(bitmap,LimitSize,LimitSize,limitType);
    }
    /**
     * Computes the exact float factor that brings the bitmap to the limits. For 500x375 with
     * limits 1000x1000, scaleW is 2.0 and scaleH is about 2.67. FIT_INSIDE takes the smaller value
     * (1000x750), and FIT_OUTSIDE takes the larger (about 1333x1000). ORI and any other type keep
     * 1.
     */
    private float getRealTargetSizeScale(Bitmap bitmap,int LimitSizeW,int LimitSizeH,int limitType){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.d(TAG,"取得限制圖檔比例(Real)\tLimitSize:"+LimitSizeW+","+LimitSizeH+"\tLimitType:"+limitType);
        float scale = 1;
        // A limit of 0 gives a factor of 0 for that side.
        float scaleW = (float)LimitSizeW / width;
        float scaleH = (float)LimitSizeH / height;
        switch (limitType) {
            case LIMIT_TYPE_FIT_INSIDE:
                if (scaleW > scaleH)
                    scale = scaleH;
                else
                    scale = scaleW;
                break;
            case LIMIT_TYPE_FIT_WIDTH:
                scale = scaleW;
                break;
            case LIMIT_TYPE_FIT_HEIGHT:
                scale = scaleH;
                break;
            case LIMIT_TYPE_FIT_OUTSIDE:
                if (scaleW >= scaleH)
                    scale = scaleW;
                else
                    scale = scaleH;
                break;
        }
        Log.d(TAG,"傳回精準scale大小:"+ scale);
        return scale;
    }

    private void addBitmapToBuffer(Bitmap bitmap,String imgName,int resourceID,int LimitSize){
        this.addBitmapToBuffer(bitmap,imgName,resourceID,LimitSize,LimitSize);
    }
    /**
     * Evicts entries until the map holds at most tempSizeLimit, then adds the new one under
     * name_W_H, or under resourceID_W_H when the name is null or blank.
     */
    private synchronized void addBitmapToBuffer(Bitmap bitmap,String imgName,int resourceID,int LimitSizeW,int LimitSizeH){
        while(imgMap.size()>tempSizeLimit){
            // HashMap key order is not insertion order, so the entry removed is not necessarily
            // the oldest one.
            imgMap.remove((String)imgMap.keySet().toArray()[0]);
        }

        if(imgName!=null && imgName.trim().length()>0)
            imgMap.put(imgName+"_"+LimitSizeW+"_"+LimitSizeH,bitmap);
        else
            imgMap.put(resourceID+"_"+LimitSizeW+"_"+LimitSizeH,bitmap);
    }
    /**
     * 將圖片從本地端砍掉
     * @param imgNames
     */
    public void removeFileFromLocal(Set<String> imgNames){
        // A null or empty set does nothing. Only files are deleted; any cached bitmaps for these
        // names stay in imgMap.
        if(imgNames==null || imgNames.size()==0)
            return;
        for(String filename:imgNames) {
            File asyncFile = new File(imgStorage,filename);
            if(asyncFile.exists()){
                asyncFile.delete();
                Log.d(TAG,"圖片刪除:"+filename);
            }
        }
    }

    public void clearCache(){
        // Drops every cached bitmap reference; System.gc only requests a collection.
        imgMap.clear();
        System.gc();
    }

    /**
     * Returns an ARGB_8888 copy of the same size with corners rounded to a radius of pixels, or
     * null when bitmap is null.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap roundCornerBitmap=null;
        if(bitmap!=null){
            roundCornerBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundCornerBitmap);
            int color = 0xff424242;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Starts from fully transparent pixels, so everything outside the rounded rectangle
            // stays transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);

            // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the
            // paint's color acts only as a mask.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return roundCornerBitmap;
    }

    /**
     * Follows the same download-and-decode path as getLimitedBitmapFromURL, with three
     * differences. It never checks the cache first, it always buffers the decoded result, and it
     * catches only MalformedURLException and IOException, so other runtime exceptions reach the
     * caller.
     */
    public Bitmap getLimitedBitmapFromURLWithWH(Resources mRes,String filename,int LimitSizeW,int LimitSizeH,int limitType,String imageUrl){
        if(filename == null || filename.trim().length() == 0) {
            Log.d(TAG, "無圖片名稱資料");
            return null;
        }
        Bitmap bitmap = null;
        try {
            URL imageURL = new URL(imageUrl);

            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
            if (imageURL.getProtocol().toLowerCase().equals("https")) {
                SSLSocketFactory noSSLv3Factory = null;
                if (Build.VERSION.SDK_INT <= 19) {
                    SSLContext context = SystemInfoTool.prepareSelfSign(this.context);
                    noSSLv3Factory = new Tls12SocketFactory(context.getSocketFactory());
                }else {
                    SSLContext context = SystemInfoTool.prepareSelfSign(this.context);
                    noSSLv3Factory = context.getSocketFactory();
                }
                Log.d(TAG, "noSSLv3Factory is " + noSSLv3Factory);
                ((HttpsURLConnection) conn).setSSLSocketFactory(noSSLv3Factory);
                ((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier());
                Log.d(TAG, "conn is HttpsURLConnection");
            }

            // 使用HttpURLConnection打開連接
            // 將得到的數據轉化成InputStream
            conn.connect();
            Log.d(TAG, "imageUrl is " + imageUrl);
            Log.d(TAG, "從網路取得檔案，並寫入本地端檔案");
            File asyncFile = new File(imgStorage, filename.trim());
            if (asyncFile.exists()) {
                Log.d(TAG, "已存於本地端，砍掉圖片重新取得");
                asyncFile.delete();
            }

            asyncFile.createNewFile();
            Log.d(TAG, "產生新檔案:" + asyncFile.getName());
            InputStream is;
            try {
                is = conn.getInputStream();// 將內容轉換為inputstream
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            FileOutputStream fosFile = new FileOutputStream(asyncFile);
            // The one-byte buffer means each byte needs its own read and write call.
            byte[] data = new byte[1];
            while (is.read(data) != -1) {
                fosFile.write(data);
            }
            fosFile.close();
            is.close();

            Log.d(TAG, "檔案寫入完畢:" + asyncFile.getName());

            //返回圖片的物件
            bitmap = getBitmapFromStorage(asyncFile, LimitSizeW, LimitSizeH, limitType, mRes);
            if (bitmap != null) {
                imgMap.put(filename, bitmap);
                Log.d(TAG, "網路原圖大小:\t" + "寬:" + bitmap.getWidth() + ", \t高:" + bitmap.getHeight() + ", 圖片限制:" + LimitSizeW + "," + LimitSizeH);
                // The same rescale and re-keying as in getLimitedBitmapFromURL: the bare filename
                // entry is replaced by filename_W_H when any limit is set.
                if (LimitSizeW != 0 || LimitSizeH != 0) {
                    float scale = getRealTargetSizeScale(bitmap, LimitSizeW, LimitSizeH, limitType);
                    bitmap = getScaledBitmap(bitmap, scale);
                    Log.d(TAG, "新圖檔大小(SD卡大圖重新取樣):\t寬:" + bitmap.getWidth() + "\t高:" + bitmap.getHeight());
                    imgMap.remove(filename);
                    addBitmapToBuffer(bitmap, filename, -1, LimitSizeW, LimitSizeH);
                }
            }
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, normally with bitmap still null.
        return bitmap;
    }



}
