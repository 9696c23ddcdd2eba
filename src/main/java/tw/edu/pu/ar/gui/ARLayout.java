package tw.edu.pu.ar.gui;

import android.content.Context;
import android.view.View;

public class ARLayout extends View {
	public boolean debug = false;

	public ARLayout(Context context) {
		super(context);
	}

	public void setScreenWidth(int screenWidth) {
	}

	public void setScreenHeight(int screenHeight) {
	}

	public void setyBaseUnit(int yBaseUnit) {
	}

	public void setyUnit(int yUnit) {
	}

	public void addARView(ARMaker maker) {
	}

	public void clearARViews() {
	}

	public void close() {
	}
}
