package tw.edu.pu.ar.gui;

import android.content.Context;

public class ARMaker {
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
	}
}
