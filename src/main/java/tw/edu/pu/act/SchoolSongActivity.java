/*
 * Plays the school song and shows its lyrics in a WebView, with a SeekBar that sets the music
 * stream volume. onCreate syncs the SeekBar to the current music volume and builds the play/pause
 * listener for the song resource. It also reads title and scale from the intent and loads the
 * English lyrics page from assets. Two buttons switch between English and Chinese lyric pages.
 * Playback is turned off in onPause.
 */
package tw.edu.pu.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import tw.edu.pu.listener.PlaySongListener;
import tw.edu.pu.tool.ImageTool;

/*唱校歌子頁面*/
public class SchoolSongActivity extends BasicActivity
{
    private static final String    TAG               = "SchoolSongActivity";
    private String                 url;
    private String                 title;
    private String                 scale;
    private PlaySongListener       playSongListener  = null;
    private Button                 btnMusic          = null;
    private WebView                webView           = null;
    private AudioManager           audioManager      = null;
    private SeekBar                SoundseekBar      = null;
    /**
     * A plain WebViewClient, not attached to webView in the code here.
     */
    private WebViewClient          myClient          = new WebViewClient();
    private ProgressBar            progressbar       = null;

    @Override
    protected int getTitleThemeId()
    {
        return R.layout.school_song_title;
    }

    @Override
    protected int getTitleId()
    {
        return R.id.title_txt;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // 音量控制bar
        SoundseekBar = (SeekBar)findViewById( R.id.seekBar );
        audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        // The SeekBar range matches the music stream, so a progress value maps one-to-one to a
        // volume step, e.g. max 15 gives positions 0 to 15.
        int maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        SoundseekBar.setMax( maxVolume );
        int curVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        SoundseekBar.setProgress( curVolume );
        SoundseekBar.setOnSeekBarChangeListener( new SeekBarListener() );
        // 音量控制bar
        btnMusic = (Button)findViewById( R.id.btnPlay );
        if ( ( playSongListener != null ) && ( playSongListener.isPlaying() ) )
        {
            playSongListener.turnOff();
        }
        btnMusic.setVisibility( Button.VISIBLE );
        /*
         * 讓button按下時會有效果
         */
        new Thread()
        {
            public void run()
            {
                // PU:校歌 R.string.play_song:校歌(首頁)
                playSongListener = new PlaySongListener( btnMusic , R.raw.pu , R.string.play_song );
                playSongListener.setButtonPlayImage( R.drawable.audio_play );
                playSongListener.setButtonPauseImage( R.drawable.audio_pause );
                btnMusic.setOnClickListener( playSongListener );
            }
        }.start();

        Intent intent = this.getIntent();
        // getExtras() is called without a null check, so this activity must be started with
        // extras.
        url = intent.getExtras().getString( "url" );
        title = intent.getExtras().getString( "title" );
        scale = intent.getExtras().getString( "scale" );
        if ( title != null )
        {
            this.setTitle( title );
        }

        progressbar = (ProgressBar)findViewById( R.id.progressbar );

        // 設定webview內可縮放顯示
        webView = (WebView)findViewById( R.id.webView );
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls( true );

        // 啟用外掛元件
        webSettings.setPluginState( WebSettings.PluginState.ON );

        // 啟動JavaScript
        webSettings.setJavaScriptEnabled( true );

        try {
            if ( scale != null )
            {
                // scale must be a whole-number percentage string; a value like "1.5" throws
                // NumberFormatException, which is printed, and the default scale is kept.
                webView.setInitialScale( Integer.parseInt( scale ) );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Creates the CookieSyncManager singleton before cookies are used in the WebView.
        CookieSyncManager.createInstance( this );
        CookieManager.getInstance().setAcceptCookie( true );

        intent.getExtras().getString( "loadData" );

        webView.loadUrl( "file:///android_asset/lyric_e.html" ); // 預設載入英文歌詞
        initBtn();
    }

    @SuppressWarnings("deprecation")
    private void initBtn()
    {
        // Both buttons get the same styling: black text, 5 dp top and bottom margins and a 40 dp
        // height, each passed through ImageTool.dip2px before being set.
        Button btn1 = (Button)findViewById( R.id.btn1 );
        btn1.setTextColor( Color.BLACK );
        LinearLayout.LayoutParams btnParams1 = (LinearLayout.LayoutParams)btn1.getLayoutParams();
        btnParams1.topMargin = ImageTool.dip2px( this , 5 );
        btnParams1.bottomMargin = ImageTool.dip2px( this , 5 );
        btnParams1.height = ImageTool.dip2px( this , 40 );
        btn1.setLayoutParams( btnParams1 );
        btn1.setBackgroundResource( R.drawable.year_search_btn );
        btn1.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // History is cleared before loading, so the back-forward list does not keep the
                // other language's page.
                webView.clearHistory();
                webView.loadUrl( "file:///android_asset/lyric_e.html" );
            }
        } );
        Button btn2 = (Button)findViewById( R.id.btn2 );
        btn2.setTextColor( Color.BLACK );
        LinearLayout.LayoutParams btnParams2 = (LinearLayout.LayoutParams)btn2.getLayoutParams();
        btnParams2.topMargin = ImageTool.dip2px( this , 5 );
        btnParams2.bottomMargin = ImageTool.dip2px( this , 5 );
        btnParams2.height = ImageTool.dip2px( this , 40 );
        btn2.setLayoutParams( btnParams2 );
        btn2.setBackgroundResource( R.drawable.year_search_btn );
        btn2.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                webView.clearHistory();
                webView.loadUrl( "file:///android_asset/lyric_c.html" );
            }
        } );
    }

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        public void onProgressChanged( SeekBar seekBar , int progress , boolean fromUser )
        {
            // Only drags by the user change the volume; the flags value 0 sets it without showing
            // the system volume UI.
            if ( fromUser )
            {
                int Currentseekbar = seekBar.getProgress();
                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC , Currentseekbar , 0 );
            }
        }

        public void onStartTrackingTouch( SeekBar seekBar ) { }

        public void onStopTrackingTouch( SeekBar seekBar ) { }

    }

    @Override
    public boolean onKeyDown( int keyCode , KeyEvent event )
    {
        // A first back press finishes the activity, and the key still goes on to the base handler.
        if ( ( keyCode == KeyEvent.KEYCODE_BACK ) && ( event.getRepeatCount() == 0 ))
        {
            finish();
        }
        return super.onKeyDown( keyCode , event );
    }

    @Override
    protected void onPause()
    { // 進入背景的狀況時
        Log.d( TAG + "onPause" , "playSongListener" );
        // Stops the song whenever the activity leaves the foreground, so the song does not keep
        // playing in the background.
        if ( playSongListener != null )
        {
            playSongListener.turnOff();
        }
        super.onPause();
    }

    @Override
    protected int getFunctionButtonId()
    {
        return R.id.btFunction;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.school_song;
    }
}
