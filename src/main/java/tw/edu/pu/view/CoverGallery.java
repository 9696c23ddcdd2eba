/*
 * Gallery that tilts, moves in depth and fades each child image by how far its center lies from
 * the gallery's center. Because every constructor enables static transformations, each child
 * passes through getChildStaticTransformation. That method derives a clamped angle and hands it to
 * transformImageBitmap, which builds the child's matrix with the shared Camera. The center is set
 * in onSizeChanged and is 0 before the first size change.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

public class CoverGallery extends Gallery {
	private Camera mCamera = new Camera();
	private int mMaxRotationAngle = 60;
	private int mMaxZoom = -250;
	private boolean isCircleMode = false;
	private boolean isAlphaMode = true;
	private int mCoverFlowCenter;

	public CoverGallery(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}

	public int getmMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setmMaxRotationAngle(int mMaxRotationAngle) {
		this.mMaxRotationAngle = mMaxRotationAngle;
	}

	public int getmMaxZoom() {
		return mMaxZoom;
	}

	public void setmMaxZoom(int mMaxZoom) {
		this.mMaxZoom = mMaxZoom;
	}

	public boolean isCircleMode() {
		return isCircleMode;
	}

	public void setCircleMode(boolean isCircleMode) {
		this.isCircleMode = isCircleMode;
	}

	public boolean isAlphaMode() {
		return isAlphaMode;
	}

	public void setAlphaMode(boolean isAlphaMode) {
		this.isAlphaMode = isAlphaMode;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (childCenter == mCoverFlowCenter) {
			// Every child must be an ImageView, or this cast throws ClassCastException.
			transformImageBitmap((ImageView) child, t, 0);
		} else {
			// The angle grows with the offset measured in child widths. With a maximum of 60 and
			// children 200 wide, a child 100 px right of center gets -30, and one 400 px right
			// gets -120, which is clamped to -60.
			rotationAngle = (int) (((float) (mCoverFlowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle
						: mMaxRotationAngle;
			}
			transformImageBitmap((ImageView) child, t, rotationAngle);
		}
		return true;
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	private int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	private void transformImageBitmap(ImageView child, Transformation t,
			int rotationAngle) {
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);
		// The camera's z moves add up: a base of 100, then mMaxZoom plus 1.5 per degree. With the
		// defaults, a flat child ends at -150 and one at 60 degrees at -60.
		mCamera.translate(0.0f, 0.0f, 100.0f);

		if (rotation <= mMaxRotationAngle) {
			float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
			mCamera.translate(0.0f, 0.0f, zoomAmount);
			if (isCircleMode) {
				if (rotation < 40) {
					mCamera.translate(0.0f, 155, 0f);
				} else {
					// In circle mode, children under 40 degrees move 155 in y, and steeper ones
					// 255 minus 2.5 per degree, for example 105 at 60 degrees.
					mCamera.translate(0.0f, 255 - rotation * 2.5f, 0f);
				}
			}

			if (isAlphaMode) {
				// Alpha falls 2.5 per degree from 255, to 105 at 60 degrees, and nothing here
				// resets it.
				child.setAlpha((int) (255 - rotation * 2.5f));
			}
		}
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// The pivot uses the layout params size, so children need explicit pixel sizes there for
		// the rotation to center on them.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
		mCamera.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoverFlowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
