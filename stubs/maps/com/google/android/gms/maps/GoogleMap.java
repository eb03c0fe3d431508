/*
 * Stand-in for Google Maps (stubs/, see README): keeps the camera and the lines, overlays and
 * markers that the app adds, so that they can be read back; nothing is rendered.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the camera and what is added so tests can read them back; map type and my-location calls
 * are ignored, unlike Google Maps.
 */
public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapFragment fragment;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<GroundOverlayOptions> groundOverlays = new ArrayList<GroundOverlayOptions>();

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Ignored here, where Google Maps would switch the tiles it draws.
     */
    public void setMapType(int type) {
    }

    /**
     * Ignored here, with no permission check, unlike Google Maps, which throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once; an animation ends where a move would. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        View view = fragment.getView();
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    public void clear() {
        polylines.clear();
        markers.clear();
        groundOverlays.clear();
    }

    /**
     * Returns nothing, unlike Google Maps, whose addPolyline returns a Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        groundOverlays.add(options);
        return new GroundOverlay(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /* What a user sees on the map, and a user's tap on a marker's info window. */

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<GroundOverlayOptions> getGroundOverlays() {
        return groundOverlays;
    }

    public void clickInfoWindow(Marker marker) {
        infoWindowClickListener.onInfoWindowClick(marker);
    }
}
