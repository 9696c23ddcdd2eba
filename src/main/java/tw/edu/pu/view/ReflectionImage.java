/*
 * An ImageView whose setImageBitmap builds a new bitmap: the picture, a 4-pixel gap, then the
 * picture's lower half flipped upside down and fading out.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture with the picture's lower half mirrored below it, fading
 * out.
 */
public class ReflectionImage extends ImageView {
	private static final int GAP = 4;

	public ReflectionImage(Context context) {
		super(context);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// null passes straight through, so clearing the image still works.
		super.setImageBitmap(bitmap == null ? null : withReflection(bitmap));
	}

	private static Bitmap withReflection(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		// Takes rows from height / 2 down and flips them with the -1 y scale; for odd heights the
		// extra row goes to the reflection, e.g. height 101 gives rows 50 to 100, 51 rows.
		Bitmap reflection = Bitmap.createBitmap(picture, 0, height / 2, width, height - height / 2, flip, false);
		// ARGB_8888 keeps an alpha channel, which the fade needs.
		Bitmap result = Bitmap.createBitmap(width, height + GAP + reflection.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(picture, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + GAP, null);
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + GAP, 0, result.getHeight(), 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
		// DST_IN keeps the reflection's colours and multiplies their alpha by the gradient's, from
		// 0x70 at the top to 0 at the bottom.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Only the reflection area is faded; the picture above keeps full alpha.
		canvas.drawRect(0, height + GAP, width, result.getHeight(), fade);
		return result;
	}
}
