/*
 * Each handler first stores the currently selected MapImageView in the shared imageView field,
 * then reads that image's scale, size and matrix. Pinch and double-tap zoom come from a touch
 * listener and GestureDetector installed only by the two-argument constructor, the one layout
 * inflation uses. onScroll either pans a zoomed image or scrolls the gallery, and onTouchEvent
 * re-centers the image on release. screenWidth and screenHeight start at 0 and must be set, since
 * fit checks, pan limits and double-tap focus all use them.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Gallery of map images that adds pinch zoom, panning of a zoomed image and vertical re-centering
 * on release. Images with isEnableGPS set get plain gallery behavior.
 */
public class MapGallery extends Gallery {
	private MapImageView imageView;
	
	public int screenWidth;
	public int screenHeight; 
	
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public MapGallery(Context context) {
		super(context);
	}
	
	public MapGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MapGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Double tap zoom
		final GestureDetector gestureDetector = new GestureDetector(context, new MySimpleGesture());
		// Two-finger pinch zoom on the selected map image
		this.setOnTouchListener(new OnTouchListener() {
			// baseValue is the finger spacing when the pinch began, or 0 until a two-finger move
			// sets it. originalScale is the image scale at the first touch down.
			float baseValue;
			float originalScale;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				View view = getSelectedView();
				if (view instanceof MapImageView) {
					imageView = (MapImageView) view;
					imageView.setScaleType(ImageView.ScaleType.MATRIX);
					if (imageView.isEnableGPS) {
						return false;
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						baseValue = 0f;
						originalScale = imageView.getScale();
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (event.getPointerCount() == 2) {
							float x = event.getX(0) - event.getX(1);
							float y = event.getY(0) - event.getY(1);
							float value = (float) Math.sqrt(x * x + y * y);
							// The first two-finger move only records the spacing, and later moves
							// scale relative to it. For example, spacing growing from 200 to 300
							// at an original scale of 1.5 zooms to 2.25.
							if (baseValue == 0f) {
								baseValue = value;
							} else {
								float scale = originalScale * (value / baseValue);
								// x + getX(1) and y + getY(1) equal the first pointer's position,
								// which becomes the zoom focus.
								imageView.zoomTo(scale, x + event.getX(1), y + event.getY(1));
					        } 
						}
					}
				}

				// Returning false lets the gallery's own onTouchEvent still receive every event.
				return false;
			}
		});

	}
	
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
		View view = getSelectedView();
			if(view instanceof MapImageView){
				imageView = (MapImageView) view;
				
				// Toggles between the scale rate and 1.0: above the rate it zooms back to the
				// rate, otherwise to 1.0. Both are focused on the screen center, with 200 as the
				// last argument.
				if(imageView.getScale() > imageView.getScaleRate()){
					imageView.zoomTo(imageView.getScaleRate(), screenWidth / 2, screenHeight / 2, 200);
				}else{
					imageView.zoomTo(1.0f, screenWidth / 2, screenHeight / 2, 200);
				}
			}
			
			return true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_UP){
			Log.d("順序", "onTouchEvent:ACTION_UP");
			View view = getSelectedView();
			if (view instanceof MapImageView) {
				imageView = (MapImageView) view;
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				if(imageView.isEnableGPS){
					return super.onTouchEvent(event);
				}
				
				float imageScale = imageView.getScale();
				float imageWidth = imageScale * imageView.getImageWidth();
				float imageHeight = imageScale * imageView.getImageHeight();
				Log.d( "MyGallery onTouchEvent","imageView.getScale()"+ imageScale);
				if((int)imageWidth <= screenWidth && (int)imageHeight <= screenHeight){
				}else{
					float[] matrixValues = new float[9];
					Matrix matrix = imageView.getImageMatrix();
					matrix.getValues(matrixValues);
					
					// Index 5 of the image matrix is the vertical translation, so top is the
					// image's top edge in view pixels.
					float top = matrixValues[5];
					float bottom = top + imageHeight;
					
					Log.i("top & bottom","top" + top+"\tbottom:"+ bottom + "\tscreenHeight:" + screenHeight);
					// Measures against the grandparent view's height, so the gallery needs two
					// view ancestors.
					int ParentHeight = ((View)getParent().getParent()).getHeight();
					// Re-center vertically unless the image already fits inside or fully covers the parent
					if( !((top > 0) && (bottom < ParentHeight) ||
							(top<=0) && (bottom>=ParentHeight)) ) {
						if(top>0){
							// With a parent of 800 and an image of 1000, top 50 shifts by -50 -
							// 100 = -150, leaving 100 off each edge. A 600-high image at top 300
							// shifts by -200, to top 100.
							imageView.postTranslateDur(-top +(ParentHeight-imageHeight)/2 ,200);
						}else if(bottom<ParentHeight){
							// With a parent of 800 and an image of 1000, top -300 and bottom 700
							// shift by 100 + 100 = 200, leaving the top at -100.
							imageView.postTranslateDur((ParentHeight-bottom) -(ParentHeight-imageHeight)/2 ,200);
						}
					}
				}
				
			}

		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		View view = getSelectedView();
		Log.d("順序", "onScroll");
		if (view instanceof MapImageView) {
			imageView = (MapImageView) view;
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			if(imageView.isEnableGPS){
				super.onScroll(e1, e2, distanceX, distanceY);
				return false;
			}
			
			float[] matrixValues = new float[9];
			Matrix matrix = imageView.getImageMatrix();
			matrix.getValues(matrixValues);
			float imageScale = imageView.getScale(); 
			float imageWidth = imageScale * imageView.getImageWidth();
			float imageHeight = imageScale * imageView.getImageHeight();
			if((int)imageWidth <= screenWidth && (int)imageHeight <= screenHeight){
				float left = matrixValues[2];
				float right = left + imageWidth;
				Rect r = new Rect();
				imageView.getGlobalVisibleRect(r);
				
				if(distanceX > 0){
					Log.d("左移", "r.right:" + r.right + "\tright:" +  right + "\tscreenWidth:" + screenWidth + "\tdistanceX:" + distanceX + "\tdistanceY:" + distanceY);
				}
				
				else if(distanceX < 0){
					Log.d("右移", "r.right:" + r.right + "\tright:" +  right + "\tscreenWidth:" + screenWidth + "\tdistanceX:" + distanceX + "\tdistanceY:" + distanceY);
				}
				
				return super.onScroll(e1, e2, distanceX, distanceY);
			}else{
				float left = matrixValues[2];
				float right = left + imageWidth;
				Rect r = new Rect();
				imageView.getGlobalVisibleRect(r);
				
				// Pan the zoomed image until its edge is reached, then let the gallery scroll
				if(distanceX > 0){
					Log.d("左移", "r.right:" + r.right + "\tright:" +  right + "\tscreenWidth:" + screenWidth + "\tdistanceX:" + distanceX + "\tdistanceY:" + distanceY);
					
					// A positive distanceX drags the content left. Once the image's right edge is
					// inside the screen, the gallery scrolls instead of the image panning.
					if(right < screenWidth){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						imageView.postTranslate(-distanceX, -distanceY);
					}
				}
				
				else if(distanceX < 0){
					Log.d("右移", "r.right:" + r.right + "\tright:" +  right + "\tscreenWidth:" + screenWidth + "\tdistanceX:" + distanceX + "\tdistanceY:" + distanceY);
					
					// Dragging right hands over to the gallery once the visible rect ends inside
					// the screen or the image's left edge has come into view. Otherwise the image
					// pans.
					if(r.right < screenWidth){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else if(left > 0){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						imageView.postTranslate(-distanceX, -distanceY);
					}
				}
				// A purely vertical drag (distanceX 0) is consumed without any panning.
				return true;
			}
		}else{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Returning false without calling super means Gallery's fling motion never starts.
		return false;
	}
}
