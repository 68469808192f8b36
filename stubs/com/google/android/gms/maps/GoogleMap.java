/*
 * Stand-in written for this project. It replaces GoogleMap of Google Play services' maps library,
 * which needs a device's Play services and Google's servers. It keeps markers, camera position,
 * settings and listeners but draws no map: each marker is a plain view in the map's frame showing
 * its title, and tapping it taps the marker; a tap elsewhere on the frame taps the map at the
 * camera target. An info window is shown centred in the frame.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of a SupportMapFragment. Marker ids are "m0", "m1", ... in the order markers are added.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /**
     * Makes a marker's info window: getInfoWindow for the whole window, or null to use
     * getInfoContents.
     */
    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }

    /**
     * Returns true when it has handled the tap itself.
     */
    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout frame;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, View> markers = new LinkedHashMap<>();
    private int markerCount;
    private CameraPosition cameraPosition;
    private boolean trafficEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(FrameLayout frame) {
        this.frame = frame;
        frame.setOnClickListener(v -> {
            hideInfoWindow();
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(cameraPosition == null ? new LatLng(0, 0) : cameraPosition.target);
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + markerCount++, options);
        TextView view = new TextView(frame.getContext());
        view.setText(marker.getTitle());
        view.setOnClickListener(v -> {
            if (onMarkerClickListener != null) {
                onMarkerClickListener.onMarkerClick(marker);
            }
        });
        // Markers stand in rows in the order they are added, so none hides another.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = markerCount * 96;
        frame.addView(view, params);
        markers.put(marker, view);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /**
     * Called by Marker.remove.
     */
    public void removeMarker(Marker marker) {
        frame.removeView(markers.remove(marker));
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
    }

    /**
     * Called by Marker.showInfoWindow. Replaces any open window; a marker no longer on the map, or
     * one the adapter gives no view for, shows none.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.containsKey(marker) || infoWindowAdapter == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        hideInfoWindow();
        if (window != null) {
            frame.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            infoWindow = window;
            infoWindowMarker = marker;
        }
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            frame.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }
}
