/*
 * Toggles playback of one MediaPlayer from a button click and swaps the button background between
 * play and pause images. Each constructor creates the player from a raw resource id or a Uri, then
 * calls setPlayerCompletionListener. That call attaches a listener restoring the play image at the
 * end of the track and starts playback from the beginning. turnOff lets other code pause playback
 * and reset the button. Image ids of -1 mean the image is not set.
 */
package tw.edu.pu.listener;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

/**
 * 音樂播放事件
 * 
 * 請於MainActivity.java
 * 宣告欄位變數 
 * PlaySongListener playSong ;
 * 初始化
 * playSong = new PlaySongListener(myBTN,R.raw.holiday,-1);
 * playSong.setButtonPlayImage(R.drawable.play);
 * playSong.setButtonPauseImage(R.drawable.stop);
 * 放入事件
 * myBTN.setOnClickListener(playSong);
 * 關閉音樂
 * playSong.turnOff();
 * 
 */

public class PlaySongListener implements View.OnClickListener {
	private Button button;
	private  	MediaPlayer player;
	private 		int buttonTextId=-1;//暫停字串
	private 		int buttonPlayImage=-1;//播放說明圖
	private 		int buttonPauseImage=-1;//暫停說明圖
	/**
	 * In pause mode a later click resumes where playback stopped; otherwise the stop branches
	 * restart from position 0.
	 */
	private boolean isPauseMode=true;//true==暫停模式,false==停止模式
	/**
	 * 音樂播放事件的建構子
	 * @param myBTN按下按鈕
	 * @param mp3id勵如R.raw.holiday
	 * @param buttonTextId 暫停字串，無需設定請設定成 -1
	 */
	public PlaySongListener(Button myBTN,int mp3id,int buttonTextId) {
		// MediaPlayer.create returns null when the source cannot be played. turnOff, isPlaying,
		// setPlayerCompletionListener and onClick check for that.
		player = MediaPlayer.create(myBTN.getContext(), mp3id);		
		this.buttonTextId=-1;
 		button=myBTN;
		
		 setPlayerCompletionListener();
	}
/**
 * 音樂播放事件的建構子
 * @param myBTN 按下按鈕
 * @param url 播音amr路徑
 */
	public PlaySongListener(Button myBTN,Uri url) {
		player = MediaPlayer.create(myBTN.getContext(), url);		
		this.buttonTextId=-1;
 		button=myBTN;
		
		 setPlayerCompletionListener();
	}
	
	
	@Override
	public void onClick(View v) {
		// A null player means MediaPlayer.create failed, so clicks do nothing.
		if(player==null)return;
		try {
			System.out.println("按鈕被按下");
			if(!player.isPlaying()){
				// A stopped MediaPlayer must be prepared again before start, so the stop branch
				// calls prepare and seekTo(0) first.
				if(isPauseMode) {player.start();}else{
					player.stop();
					player.prepare();
			        player.seekTo(0);
			        player.start();
				}
				
				if(buttonTextId!=-1)
					button.setText("停止");
				if(buttonPauseImage!=-1)
					button.setBackgroundResource(buttonPauseImage); //播放狀態時顯示的圖
			
				
				System.out.println("按鈕被按下.stop");
			
			}else{
				
				if(isPauseMode) {player.pause();}else{
					player.stop();
				}
				player.pause();

				if(buttonTextId!=-1)
					button.setText(buttonTextId);
				if(buttonPlayImage!=-1)
					button.setBackgroundResource(buttonPlayImage); //暫停狀態時顯示的圖
				System.out.println("按鈕被按下.play");
			

			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 如果音樂在跑，按暫停或停止鍵，本method僅供前景用
	 */
	public void turnOff(){
				// Only a playing player is paused or stopped, but the button text and play image
				// are reset in every case.
				if(player!=null){
					if(player.isPlaying()){
					if(isPauseMode) {player.pause();}else{
					player.stop();
				}
				System.out.println("按鈕被按下.play");
			}}
				
			
			if(buttonTextId!=-1)
				button.setText(buttonTextId);
			if(buttonPlayImage!=-1)
				button.setBackgroundResource(buttonPlayImage); //暫停狀態時顯示的圖
		
	}
	/**
	 * 取得播放狀態 true==播放中。play
	 * @return
	 */
	public boolean isPlaying(){
		if(player==null)return false;
		return player.isPlaying();
	
	}
	public int getButtonPlayImage() {
		return buttonPlayImage;
	}
	public void setButtonPlayImage(int buttonPlayImage) {
		this.buttonPlayImage = buttonPlayImage;
	}
	public int getButtonPauseImage() {
		return buttonPauseImage;
	}
	public void setButtonPauseImage(int buttonPauseImage) {
		this.buttonPauseImage = buttonPauseImage;
	}
	
	/**
	 * Besides attaching the listener, the stop, prepare, seekTo(0) and start sequence begins
	 * playback at once. Its IllegalStateException or IOException is only printed.
	 */
	public void setPlayerCompletionListener(){
		if(player!=null){
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if(buttonPlayImage!=-1)
					  button.setBackgroundResource(buttonPlayImage);
				}
				});
				try {
					player.stop();
					player.prepare();
					player.seekTo(0);
					player.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}		
	}
	
	
	
	
}
