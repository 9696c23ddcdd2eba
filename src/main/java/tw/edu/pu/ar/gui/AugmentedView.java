package tw.edu.pu.ar.gui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.mixare.lib.gui.PaintScreen;

public class AugmentedView extends View {

	public AugmentedView(Context context) {
		super(context);
	}

	public void setdWindow(PaintScreen paintScreen) {
	}

	public void setAllPoiList(ArrayList<HashMap<String, String>> poiList) {
	}

	public void setRx(int rx) {
	}

	public void setRy(int ry) {
	}

	public void setAngle(float angle) {
	}
}
