/*
 * Stand-in for Google Maps' Marker: a map's marker, shown by the map's view as a labelled pin.
 */
package com.google.android.gms.maps.model;

public class Marker {
    public final LatLng position;
    public final String title;
    public final int iconResourceId;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        iconResourceId = options.icon == null ? 0 : options.icon.resourceId;
    }

    public String getTitle() {
        return title;
    }
}
