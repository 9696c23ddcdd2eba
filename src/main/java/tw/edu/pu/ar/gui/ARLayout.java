/*
 * Places marker views horizontally according to the orientation sensor's heading. The constructor
 * registers the listener. Each sensor event stores the heading and requests a new layout, and
 * onLayout places every marker in arViews: x by its angle from the heading, y by its index. The
 * screen sizes and row units must be set before the first layout, and close unregisters the
 * listener. addARView sets each marker's label and click action.
 */
package tw.edu.pu.ar.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tw.edu.pu.act.PoiContentViewActivity;

/**
 * The AR overlay over the camera preview. It follows the orientation sensor's heading and lays out
 * each marker across the screen by its azimuth less the heading: straight ahead in the middle, the
 * camera's view angle across the screen width, and the markers outside it hidden. The markers
 * stand one row below another (yBaseUnit, then yUnit a row); a tap on one opens its POI page.
 */
public class ARLayout extends ViewGroup implements SensorEventListener {
	//相機水平視角
	private static final float VIEW_ANGLE = 60;
	/**
	 * When true, onDraw prints the current heading near the bottom left.
	 */
	public boolean debug = false;
	private SensorManager sensorManager;
	/**
	 * values[0] of TYPE_ORIENTATION: degrees from north, 0 to 360.
	 */
	private float heading;
	private int screenWidth;
	private int screenHeight;
	private int yBaseUnit;
	private int yUnit;
	/**
	 * Markers in the order they were added; that order picks each marker's row.
	 */
	private ArrayList<ARMaker> arViews = new ArrayList<ARMaker>();
	private Paint debugPaint = new Paint();

	public ARLayout(Context context) {
		super(context);
		// A ViewGroup skips onDraw by default; this enables the debug text.
		setWillNotDraw(false);
		debugPaint.setColor(Color.YELLOW);
		debugPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// SENSOR_DELAY_GAME gives frequent updates, so markers keep up with the phone turning.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setyBaseUnit(int yBaseUnit) {
		this.yBaseUnit = yBaseUnit;
	}

	public void setyUnit(int yUnit) {
		this.yUnit = yUnit;
	}

	public void addARView(final ARMaker maker) {
		// The label is built from the fields at add time; later changes to them do not update the
		// text.
		maker.setText(maker.name + "\n" + maker.distance + maker.unit);
		maker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), PoiContentViewActivity.class);
				intent.putExtra("title", maker.name);
				intent.putExtra("image", maker.image);
				intent.putExtra("description", maker.description);
				intent.putExtra("latitude", maker.latitude);
				intent.putExtra("longitude", maker.longitude);
				getContext().startActivity(intent);
			}
		});
		arViews.add(maker);
		// Adding the marker as a child is what gets it measured and drawn; clearARViews removes it
		// from both lists.
		addView(maker);
	}

	public void clearARViews() {
		arViews.clear();
		removeAllViews();
	}

	public void close() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			heading = event.values[0];
			// requestLayout reruns onLayout to move the markers, and invalidate redraws the
			// heading text.
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child may take at most the screen size in either direction.
		measureChildren(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With screenHeight 1000, yBaseUnit 200 and yUnit 100, (800 / 100) - 1 gives 7 rows. yUnit
		// must not be zero, and at least one row is kept.
		int rows = Math.max(1, (screenHeight - yBaseUnit) / yUnit - 1);
		for (int i = 0; i < arViews.size(); i++) {
			ARMaker maker = arViews.get(i);
			//與手機方向的夾角 -180 ~ 180
			float diff = ((maker.azimuth - heading) % 360 + 540) % 360 - 180;
			int w = maker.getMeasuredWidth();
			int h = maker.getMeasuredHeight();
			// Each degree is screenWidth / 60 pixels from the centre: at width 1080 and diff 20,
			// the centre lands at 540 + 360 = 900, less half the marker's width.
			int x = (int) (screenWidth / 2 + diff * screenWidth / VIEW_ANGLE) - w / 2;
			// The index wraps over the rows, so with 7 rows the eighth marker goes back to the
			// first row.
			int y = yBaseUnit + yUnit * (i % rows);
			maker.layout(x, y, x + w, y + h);
			// Markers more than 30 degrees off the heading are still laid out but hidden.
			maker.setVisibility(Math.abs(diff) <= VIEW_ANGLE / 2 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (debug)
			canvas.drawText("heading " + (int) heading, 10, screenHeight - 20, debugPaint);
	}
}
