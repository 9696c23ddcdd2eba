package tw.edu.pu.ar.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One POI marker of the AR view: its name and distance on a dark label, placed by ARLayout at its
 * azimuth (bearing from the phone, in degrees) against the phone's heading.
 */
public class ARMaker extends TextView {
	public float azimuth;
	public float inclination;
	public String name;
	public String distance;
	public String unit;
	public String description;
	public String image;
	public String latitude;
	public String longitude;

	public ARMaker(Context context) {
		super(context);
		setBackgroundColor(Color.argb(180, 0, 0, 0));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}
}
