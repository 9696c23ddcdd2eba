/*
 * Shows one exhibition's pictures in a Gallery that appears endless, built from the JSON array
 * passed in the "picList" extra. onCreate turns each non-null JSON object into a string map in
 * serverDataList, fills imgList with one placeholder per entry and installs ImageAdapter, which
 * maps every adapter position back to an entry with a modulo. Thumbnails come from device storage
 * or a background ImageDownloaderTask, and those found in storage are kept in dateCache by adapter
 * position. Each selection trims that cache around the visible range, shows the entry's title and
 * description, and prepares an audio button when the entry names a sound file. Tapping opens
 * GalleryZoomImageActivity, which may return an updated isLoaded array.
 */
package tw.edu.pu.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.listener.PlaySongListener;
import tw.edu.pu.resource.ImageResource;
import tw.edu.pu.tool.ImageDownloaderTask;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.view.ReflectionImage;

public class GalleryActivity extends BasicActivity
{
    private List<Bitmap> imgList;
    private Gallery gallery;
    private ProgressBar progressbarMusic;
    private Button btMusic;
    private PlaySongListener playSongListener;
    private Bundle extra;
    private final static String TAG = GalleryActivity.class.getSimpleName();
    /**
     * When true the adapter reports Integer.MAX_VALUE items so the strip scrolls without end, and
     * every position is folded back with position % serverDataList.size().
     */
    private boolean isInfinity = true;
    /**
     * One flag per entry, all false at start; it is sent to the zoom screen and replaced only by a
     * returned array of the same length.
     */
    private boolean[] isLoaded;
    /**
     * Phone thumbnail size asked of the server, 240 by 180 dp converted to pixels in onCreate.
     */
    private int picWidth;
    private int picHeight;
    private Bitmap noImageBitmap;
    private ArrayList<HashMap<String, String>> serverDataList;
    
    private ImageResource imgRes;
    private String url;
    private final int CLOSE_PROGRESSBAR = 10;
    /**
     * Decoded thumbnails keyed by raw adapter position, not by entry index, so one picture can be
     * held under several positions; releaseBitmap recycles those far from the visible range.
     */
    private HashMap<Integer, Bitmap> dateCache = new HashMap<Integer, Bitmap>();
    
    private String imgUrl;
    
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        picWidth = ImageTool.dip2px(GalleryActivity.this, 240);
        picHeight = ImageTool.dip2px(GalleryActivity.this, 180);
        imgUrl = getResources().getString(R.string.URL_IMAGE);
        imgRes = ImageResource.getInstance(GalleryActivity.this);
        
        // Placeholder fits inside half the display width on tablets or 40% of it on phones, and
        // 40% of the height in both cases.
        if (isPad){
            noImageBitmap = imgRes.getLimitedBitmap(R.drawable.unknown, getResources(), (int) (display.getWidth() * 0.5), (int) (display.getHeight() * 0.4),ImageResource.LIMIT_TYPE_FIT_INSIDE);
        }
        else{
            noImageBitmap = imgRes.getLimitedBitmap(R.drawable.unknown, getResources(), (int) (display.getWidth() * 0.4), (int) (display.getHeight() * 0.4),ImageResource.LIMIT_TYPE_FIT_INSIDE);
        }
        extra = getIntent().getExtras();
        
        // The launching intent must carry extras: "name" gives the title and "picList" the JSON
        // array; getExtras returns null when there are none.
        setTitle(extra.getString("name"));
        
        btMusic = (Button) findViewById(R.id.btMusic);
        progressbarMusic = (ProgressBar) findViewById(R.id.progressbarMusic);
        
        try
        {
            // The list is created before parsing so a malformed picList leaves it empty rather
            // than null; the catch only logs, and entries parsed before the failure stay in the
            // list.
            serverDataList = new ArrayList<HashMap<String,String>>();
            JSONArray jsonobj = new JSONArray(extra.getString("picList"));
            for (int i = 0; i < jsonobj.length(); i++)
            {
                HashMap<String, String> local_poi = new HashMap<String, String>();
                //跳過空值
                if (!jsonobj.isNull(i)) { 
                    JSONObject jObj = jsonobj.getJSONObject(i);
                    Iterator<String> it = jObj.keys();
                    while (it.hasNext())
                    {
                        String cur_key = it.next();
                        // Every value is stored through getString, so numbers and nested objects
                        // are kept as their text form.
                        local_poi.put(cur_key, jObj.getString(cur_key));
                    }
                    serverDataList.add(local_poi);
                }
            }
        }
        catch (Exception e)
        {
            Log.d("Loal POI Json to Map Exception", ""+e.toString());
        }
        
        gallery = (Gallery) findViewById(R.id.gallery);
        // imgList holds one placeholder per entry; the adapter reads only its size and emptiness,
        // while the shown bitmaps come from dateCache, storage or a download.
        imgList = new ArrayList<Bitmap>(serverDataList.size());
        
        isLoaded = new boolean[serverDataList.size()];
        int imgListSize = serverDataList.size();
        for (int i=0; i < imgListSize; i++){
            imgList.add(i,noImageBitmap);
            isLoaded[i] = false;
        }
        
        gallery.setAdapter(new ImageAdapter(imgList, this));
        gallery.setUnselectedAlpha(0.3f);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int posn, long id)
            {
                // In endless mode the position can be far past the list size; with 5 entries,
                // position 12 maps to entry 2.
                int galleryIndex = posn % serverDataList.size();
                HashMap<String, String> x = serverDataList.get(galleryIndex);
                Intent intent = new Intent(GalleryActivity.this, GalleryZoomImageActivity.class);
                intent.putExtra("imgFileName",x.get("pic"));
                // The flags and the whole list go along so the zoom screen can page through every
                // entry; request code 0 brings its reply to onActivityResult.
                intent.putExtra("isLoaded",isLoaded);
                intent.putExtra("isLoadedIndex",galleryIndex);//目前的圖片位置
                intent.putExtra("serverDataList",serverDataList);
                startActivityForResult(intent, 0);
            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The cache is trimmed around the currently visible positions before the new
                // entry's text and audio are set up.
                releaseBitmap();
                int temp_position = position % serverDataList.size();
                HashMap<String, String> local_poi = serverDataList.get(temp_position);
                
                TextView galleryTitle = (TextView) findViewById(R.id.galleryTitle);
                galleryTitle.setText(local_poi.get("name"));
                TextView galleryDesc = (TextView) findViewById(R.id.galleryDesc);
                galleryDesc.setText(local_poi.get("description"));
                
                if (playSongListener != null)
                {
                    // The double negation reduces to isPlaying() being true, so an earlier clip is
                    // turned off only while it plays.
                    if (!playSongListener.isPlaying() == false)
                    {
                        playSongListener.turnOff();
                    }
                }
                String fName = local_poi.get("fileName");
                // The URI is built even when fName is null, but it is used only in the branch
                // below, where the name is non-blank.
                final Uri song = Uri.parse(imgUrl + fName);
                
                if (fName != null && fName.trim().length() > 0) //表示有語音
                {
                    btMusic.setVisibility(View.VISIBLE);
                    progressbarMusic.setVisibility(View.VISIBLE);
                    // The listener is built on a worker thread; once it is set on the button,
                    // CLOSE_PROGRESSBAR is posted so the handler hides both progress bars on the
                    // UI thread.
                    new Thread(){
                        public void run(){
                            playSongListener = new PlaySongListener(btMusic, song);
                            playSongListener.setButtonPlayImage(R.drawable.audio_play);
                            playSongListener.setButtonPauseImage(R.drawable.audio_pause);
                            btMusic.setOnClickListener(playSongListener);
                            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
                        }
                    }.start();
                    
                }
                else{
                    btMusic.setVisibility(View.INVISIBLE);
                }
            }
            
            // Only the title changes; the description keeps whatever text it already had.
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                TextView galleryTitle = (TextView) findViewById(R.id.galleryTitle);
                galleryTitle.setText("目前線上藝廊並沒有資料");
            }
        });
        
        gallery.setFadingEdgeLength(0);
    }
    
    /**
     * Created during activity construction, so it handles messages on the main thread; worker
     * threads post codes here instead of touching views. Every message first dismisses
     * progressDialog, then 1008 shows the main progress bar, 1005 makes the adapter rebuild its
     * views, and CLOSE_PROGRESSBAR hides both progress bars.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressbar);
            progressDialog.dismiss();
            
            switch (msg.what)
            {
            
            case 1008:
            {
                progressbar.setVisibility(View.VISIBLE);
                break;
            }
            case 1005:
            {
                Log.d("ReloadImage", "通知資料已經變更");
                ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
            }
                break;
            
            case CLOSE_PROGRESSBAR:
            {
                progressbar.setVisibility(View.GONE);
                progressbarMusic.setVisibility(View.GONE);
                
            }
                break;
            
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Item and id are just the position; getView builds a new ReflectionImage on every call and
     * never reuses convertView.
     */
    private class ImageAdapter extends BaseAdapter
    {
        private List<Bitmap> imgList;
        private Context context;
        
        public ImageAdapter(List<Bitmap> imgList, Context c)
        {
            context = c;
            this.imgList = imgList;
        }
        
        @Override            
        public int getCount()
        {
            // An empty list reports zero items, which also keeps getView's modulo from ever
            // dividing by zero.
            if (imgList == null || imgList.isEmpty())
            {
                return 0;
            }
            else
            {
                if (isInfinity)
                    return Integer.MAX_VALUE;
                else
                    // imgList取得圖片列表數量為多少
                    return imgList.size();
            }
            
        }
        
        @Override
        public Object getItem(int position)
        {
            return position;
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ReflectionImage imageView = new ReflectionImage(context);
            int pos = position % serverDataList.size();
            HashMap<String, String> local_poi = serverDataList.get(pos);
            String fileName = local_poi.get("pic");
            Log.d(TAG, "fileName is " + fileName);
            Bitmap bitmap;
            
            // Entries without a pic name show the placeholder and are never cached.
            if (fileName == null || fileName.trim().length() == 0)
                bitmap = noImageBitmap;
            else
            {
                // A cache miss tries the stored copy saved under the "s_" prefix; if that is
                // absent too, an ImageDownloaderTask is started for this imageView with the URL
                // and the same "s_" name, and the placeholder is shown for now.
                bitmap = dateCache.get(position);
                if (bitmap == null)
                {
                    if (isPad){
                        // Tablets ask the server for 480 by 360; phones ask for picWidth by
                        // picHeight.
                        url = imgUrl + fileName + "&w=480&h=360";
                        
                        bitmap = ImageTool.getBitmapFromStorage(context, "s_" + fileName);
                        if (bitmap == null)
                        {
                            Context context = getApplicationContext();
                            ImageDownloaderTask imageDownloaderTask = new ImageDownloaderTask(imageView, null, context);
                            imageDownloaderTask.execute(url, "s_" + fileName);
                        }
                    }
                    else{
                        url = imgUrl + fileName + "&w=" + picWidth + "&h=" + picHeight;
                        
                        bitmap = ImageTool.getBitmapFromStorage(context, "s_" + fileName);
                        if (bitmap == null)
                        {
                            Context context = getApplicationContext();
                            ImageDownloaderTask imageDownloaderTask = new ImageDownloaderTask(imageView, null, context);
                            imageDownloaderTask.execute(url, "s_" + fileName);
                        }
                    }
                    
                    // Only bitmaps read from storage are cached here; this method never puts a
                    // downloaded image into dateCache.
                    if (bitmap != null)
                        dateCache.put(position, bitmap);
                }
            }
            if (bitmap == null)
                bitmap = noImageBitmap;
            
            // Both branches give each cell half the display width and half its height.
            if (isPad){
                imageView.setImageBitmap(bitmap);
                
                // 設定圖片外觀樣式
                imageView.setLayoutParams(new Gallery.LayoutParams((int) (display.getWidth() * 0.5), (int) (display.getHeight() * 0.5)));
            }
            else{
                imageView.setImageBitmap(bitmap);
                
                // 設定圖片外觀樣式
                imageView.setLayoutParams(new Gallery.LayoutParams((int) (display.getWidth() * 0.5), (int) (display.getHeight() * 0.5)));
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            
            return imageView;
        }
        
    }
    
    // 釋放記憶體用
    private void releaseBitmap()
    {
        // Keeps a margin of two positions on each side of the visible range; with positions 100 to
        // 102 visible, start is 98 and end 104, so cached positions 0 to 97 and 105 up to the
        // largest key are recycled and 98 to 104 kept.
        int start = gallery.getFirstVisiblePosition() - 2;
        int end = gallery.getLastVisiblePosition() + 2;
        Log.v(TAG, "gallery.getFirstVisiblePosition():" + gallery.getFirstVisiblePosition());
        Log.v(TAG, "gallery.getLastVisiblePosition():" + gallery.getLastVisiblePosition());
        Log.v(TAG, "start:" + start);
        Log.v(TAG, "end:" + end);
        
        for (int position = 0; position < start; position++)
        {
            Bitmap bitmap = dateCache.get(position);
            if (bitmap != null)
            {
                Log.v(TAG, "release position:" + position);
                dateCache.remove(position);
                // The entry is dropped from the cache along with the recycle, so a later getView
                // for that position reads it again from storage.
                bitmap.recycle();
            }
        }
        
        freeBitmapFromIndex(end);
    }
    
    private void freeBitmapFromIndex(int end)
    {
        // The upper bound is the largest cached key; with an empty cache last equals end and the
        // loop body never runs.
        int last = dateCache.isEmpty() ? end : Collections.max(dateCache.keySet());
        for (int position = end + 1; position <= last; position++)
        {
            Bitmap bitmap = dateCache.get(position);
            if (bitmap != null)
            {
                dateCache.remove(position);
                bitmap.recycle();
                Log.v(TAG, "release position:" + position);
            }
        }
    }
    
    // GalleryZoomImageActivity回傳結果時執行此方法
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        Log.d("取回request", "requestCode:" + requestCode + "\tresultCode" + resultCode);
        
        // Only result code 1 carries a flag array; it replaces the local one only when its length
        // matches the entry count, so the indexes stay aligned with serverDataList.
        if (resultCode == 1)
        {
            Bundle b = intent.getExtras();
            boolean temp[] = b.getBooleanArray("isLoaded");
            
            if (temp != null && temp.length == isLoaded.length)
                isLoaded = temp;
        }
    }
    
    @Override            
    protected void onPause()
    {
        // Any playing clip is stopped when the screen leaves the foreground.
        if (playSongListener != null)
        {
            playSongListener.turnOff();
        }
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        // The layout background is detached and the cache emptied; the cached bitmaps are dropped
        // from the map but not recycled here, and System.gc only asks for a collection.
        isLoaded = null;
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.RLayout);
        rl.getBackground().setCallback(null);
        rl.setBackgroundDrawable(null);
        if (dateCache != null)
        {
            dateCache.clear();
            System.gc();
        }
        super.onDestroy();
    }
    
    @Override
    protected int getLayoutId()
    {
        // Tablets and phones use separate layouts, which must both hold the gallery, title,
        // description, music button and progress bar ids used above.
        if (isPad){
            return R.layout.gallery_pad;
        }
        else{
            return R.layout.gallery_phone;
        }
    }
}
