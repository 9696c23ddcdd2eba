/*
 * Part of the Google Maps stand-in: a plain view of a GoogleMap. Each marker is a label at its
 * place around the camera's centre (256 * 2^zoom pixels to 360 degrees, as on a map's tiles),
 * with its icon, and a click on it goes to the map's info-window listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(226, 240, 217));
    }

    void update() {
        removeAllViews();
        for (final Marker marker : map.markers) {
            TextView label = new TextView(getContext());
            label.setText(marker.getTitle());
            label.setTextColor(Color.BLACK);
            label.setGravity(Gravity.CENTER);
            label.setCompoundDrawablesWithIntrinsicBounds(0,
                    marker.iconResourceId != 0 ? marker.iconResourceId : android.R.drawable.presence_busy, 0, 0);
            label.setTag(marker);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (map.onInfoWindowClickListener != null) {
                        map.onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        double pixelsPerDegree = 256 * Math.pow(2, map.zoom) / 360 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            View label = getChildAt(i);
            Marker marker = (Marker) label.getTag();
            int x = (int) ((right - left) / 2 + (marker.position.longitude - map.target.longitude) * pixelsPerDegree);
            int y = (int) ((bottom - top) / 2 - (marker.position.latitude - map.target.latitude) * pixelsPerDegree);
            int w = label.getMeasuredWidth();
            int h = label.getMeasuredHeight();
            label.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
    }
}
