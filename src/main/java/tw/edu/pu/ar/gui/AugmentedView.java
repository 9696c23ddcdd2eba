package tw.edu.pu.ar.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.mixare.lib.gui.PaintScreen;

import tw.edu.pu.tool.ImageTool;

/**
 * The radar of the AR view, drawn through a PaintScreen with its top left corner at (rx, ry). The
 * phone's heading points up, between the lines of the camera's view angle; each POI is a dot at
 * its bearing less the heading, as far from the centre as it is from the phone against the
 * farthest POI, and N marks the north.
 */
public class AugmentedView extends View {
	private PaintScreen dWindow;
	private ArrayList<HashMap<String, String>> allPoiList = new ArrayList<HashMap<String, String>>();
	private int rx;
	private int ry;
	private float angle;
	private int radius;
	private int dotRadius;

	public AugmentedView(Context context) {
		super(context);
		radius = ImageTool.dip2px(context, 45);
		dotRadius = ImageTool.dip2px(context, 3);
	}

	public void setdWindow(PaintScreen paintScreen) {
		dWindow = paintScreen;
	}

	public void setAllPoiList(ArrayList<HashMap<String, String>> poiList) {
		allPoiList = poiList;
	}

	public void setRx(int rx) {
		this.rx = rx;
	}

	public void setRy(int ry) {
		this.ry = ry;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(rx + radius * 2, ry + radius * 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = rx + radius;
		float cy = ry + radius;
		dWindow.setCanvas(canvas);
		dWindow.setFill(true);
		dWindow.setColor(Color.argb(150, 0, 40, 0));
		dWindow.paintCircle(cx, cy, radius);
		dWindow.setFill(false);
		dWindow.setColor(Color.GREEN);
		dWindow.paintCircle(cx, cy, radius);
		//相機視角 60 度
		double half = Math.toRadians(30);
		dWindow.paintLine(cx, cy, (float) (cx - radius * Math.sin(half)), (float) (cy - radius * Math.cos(half)));
		dWindow.paintLine(cx, cy, (float) (cx + radius * Math.sin(half)), (float) (cy - radius * Math.cos(half)));
		double north = Math.toRadians(-angle);
		dWindow.setFill(true);
		dWindow.setColor(Color.WHITE);
		dWindow.setFontSize(ImageTool.dip2px(getContext(), 10));
		dWindow.paintText((float) (cx + (radius - dotRadius * 3) * Math.sin(north)) - dotRadius,
				(float) (cy - (radius - dotRadius * 3) * Math.cos(north)) + dotRadius, "N", false);

		double farthest = 0;
		for (HashMap<String, String> poi : allPoiList)
			farthest = Math.max(farthest, getMeters(poi));
		dWindow.setColor(Color.RED);
		for (HashMap<String, String> poi : allPoiList) {
			double r = farthest > 0 ? (radius - dotRadius) * getMeters(poi) / farthest : 0;
			double a = Math.toRadians(Double.parseDouble(poi.get("aa")) - angle);
			dWindow.paintCircle((float) (cx + r * Math.sin(a)), (float) (cy - r * Math.cos(a)), dotRadius);
		}
	}

	private double getMeters(HashMap<String, String> poi) {
		return Double.parseDouble(poi.get("distance")) * ("km".equals(poi.get("distanceUnit")) ? 1000 : 1);
	}
}
