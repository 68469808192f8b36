/*
 * Stand-in written for this project. It replaces CameraPosition of Google Play services' maps
 * library, which needs a device's Play services and Google's servers.
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: target, zoom level, bearing and tilt in degrees.
 */
public final class CameraPosition {

    public final LatLng target;
    final float zoom;
    final float tilt;
    final float bearing;

    private CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {

        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
