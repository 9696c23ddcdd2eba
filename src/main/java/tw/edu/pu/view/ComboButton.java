/*
 * Custom button that draws its own background bitmap, an optional icon on the left and wrapped,
 * centered text, all tilted around the Y axis according to where the button sits across the
 * screen. Callers must set the display width and a background through setBackgroundResource. They
 * can supply the icon directly, or by name through an icon map that onDraw checks until the name
 * is found. The button must sit in a FrameLayout, because onDraw reads its left margin from
 * FrameLayout.LayoutParams.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Map;

public class ComboButton extends Button {
	private Context context;
	private Bitmap bitmap;
	private Camera mCamera = new Camera();
	private TextPaint tPaint = new TextPaint();
	private Paint paint = new Paint();
	private int oldX = 0;
	private int oldY = 0;

	private int newX = 0;
	private int newY = 0;

	private String iconFileName;
	private Map<String, Bitmap> iconMap;
	private boolean isIconShown;

	private Bitmap bgBitmap;

	private int displayWidth;
	private int displayHeight;

	public ComboButton(Context context) {
		super(context);
		setClickable(true);
		this.context = context;
		tPaint.setColor(Color.WHITE);
		tPaint.setTextSize(15);
	}

	public ComboButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		this.context = context;
		tPaint.setColor(Color.WHITE);
		tPaint.setTextSize(15);
	}

	public void setIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	private PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(
			0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas matrix only serves as a holder here: mCamera.getMatrix overwrites it with the
		// camera rotation before it is concatenated back.
		Matrix m = canvas.getMatrix();
		canvas.setDrawFilter(paintFlagsDrawFilter);
		mCamera.save();
		// This cast throws ClassCastException unless the parent is a FrameLayout.
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) getLayoutParams();

		// Tilt around the Y axis by up to 45 degrees depending on the distance from the screen center
		float centerX = displayWidth * 1.0f/2;
		// Example: displayWidth 800 gives centerX 400. A button centered at x=400 gets 0°,
		// centered at 0 gets 45°, and centered at 800 gets -45°. A displayWidth of 0 makes this
		// NaN or infinite, so set it before the first draw.
		float degreeNow = ((centerX-(params.leftMargin+getWidth()/2))/centerX)*45;

		 mCamera.rotateY(degreeNow);
		 mCamera.getMatrix(m);
		// Shifting by half the size before and after the camera matrix makes the rotation pivot on
		// the button's center instead of its top-left corner.
		m.preTranslate(-(getWidth() / 2), -(getHeight() / 2));
		m.postTranslate(getWidth() / 2, getHeight() / 2);
		mCamera.restore();
		canvas.concat(m);
		canvas.drawBitmap(bgBitmap, 0, 0, paint);
		
		if (!isIconShown && iconFileName != null) {
			// iconMap must be set whenever iconFileName is non-null, or this throws
			// NullPointerException. A missing entry leaves the lookup to retry on the next draw.
			Bitmap tempBitmap = iconMap.get(iconFileName);
			if (tempBitmap != null) {
				bitmap = tempBitmap;
				setIconShown(true);
			}
		}

		if (bitmap != null) {
			// Centers the icon vertically at x 5. A measured height of 60 and an icon 40 high give
			// a top of 10.
			int newPadding = (getMeasuredHeight() - bitmap.getHeight()) / 2;
			canvas.drawBitmap(bitmap, 5, newPadding, paint);
		}

		// The label wraps within the width less 30 and is drawn 30 right and 10 down, which keeps
		// it clear of the icon area.
		StaticLayout layout = new StaticLayout(getText(), tPaint,
				getMeasuredWidth() - 30, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

		canvas.save();
		canvas.translate(30, 10);
		layout.draw(canvas);
		canvas.restore();
	}

	public void setX(int x) {
		this.newX = x;
	}

	public void setY(int y) {
		this.newY = y;
	}

	public int getOldX() {
		return oldX;
	}

	public void setOldX(int oldX) {
		this.oldX = oldX;
	}

	public int getOldY() {
		return oldY;
	}

	public void setOldY(int oldY) {
		this.oldY = oldY;
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public boolean isIconShown() {
		return isIconShown;
	}

	public void setIconShown(boolean isIconShown) {
		this.isIconShown = isIconShown;
	}

	public Map<String, Bitmap> getIconMap() {
		return iconMap;
	}

	public void setIconMap(Map<String, Bitmap> iconMap) {
		this.iconMap = iconMap;
	}

	@Override
	public void setBackgroundResource(int backgroundResource) {
		// Decodes the resource into bgBitmap for onDraw instead of calling super, so the standard
		// background is not touched. No invalidate is made, so the change shows on the next
		// redraw.
		bgBitmap = BitmapFactory.decodeResource(context.getResources(), backgroundResource);
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
}
