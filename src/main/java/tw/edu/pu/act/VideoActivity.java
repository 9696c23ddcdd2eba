/*
 * Plays a video from the url extra in a VideoView, using a normal layout or a fullscreen landscape
 * layout chosen by the fullscreen extra. onCreate picks the layout and wires the buttons. onResume
 * shows the progress bar, starts playback and starts a thread that polls until the video plays,
 * then messages the UI-thread handler to hide the bar. The fullscreen button opens a new
 * fullscreen instance on top of this one.
 */
package tw.edu.pu.act;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

/** 播放網路影片的Activity，可切換為全螢幕 */
public class VideoActivity extends Activity {

    private String url;
    private final int CLOSE_PROGRESSBAR = 10;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    // Views may only be changed on the UI thread, so the polling thread sends this
                    // message instead of hiding the bar itself.
                    ProgressBar bar = (ProgressBar)findViewById(R.id.progressbar);
                    bar.setVisibility(View.GONE);
                    break;
                default:break;
            }
            super.handleMessage(msg);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //取得上層bundle中的網址
        url = getIntent().getExtras().getString("url");
        // Callers must pass a bundle holding url; fullscreen is optional, and only the exact text
        // true selects the fullscreen layout.
        String fullscreen = getIntent().getExtras().getString("fullscreen");
        //是否全螢幕？
        if(fullscreen!=null && "true".equals(fullscreen)){
            // requestWindowFeature must run before setContentView, which is why the layout is set
            // last in each branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            setContentView(R.layout.video_fullscreen);
        }else{
            setContentView(R.layout.video);
        }

        //取得全螢幕button
        Button bt = (Button)findViewById(R.id.btFullscreen);
        // Either layout may lack a button, and a null lookup just skips that listener.
        if(bt!=null){
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(),
                            VideoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    bundle.putString("fullscreen", "true");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        //取得離開button
        bt = (Button)findViewById(R.id.btClose);
        if(bt!=null){
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final VideoView vv = (VideoView)findViewById(R.id.videoView);

        ProgressBar bar = ((ProgressBar)findViewById(R.id.progressbar));
        bar.setVisibility(View.VISIBLE);

        //等待影片開始播放後，通知Handler關閉進度條
        Thread th = new Thread(){
            @Override
            public void run() {
                // Polls every 100 ms until playback begins. The bar stays visible until then.
                while(!vv.isPlaying()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                Message mesg = new Message();
                mesg.what = CLOSE_PROGRESSBAR;
                handler.sendMessage(mesg);
            }
        };

        // The thread starts before playback is set up, and isPlaying stays false until vv.start
        // takes effect; an interrupt ends the thread without hiding the bar. Each resume starts a
        // new thread and restarts the video from its URI.
        th.start();

        //設定網址的路徑
        vv.setVideoURI(Uri.parse(url));
        //播放時要顯示的控制鈕(播放與暫停)
        vv.setMediaController(new MediaController(this));
        //開始執行
        vv.start();
    }
}
