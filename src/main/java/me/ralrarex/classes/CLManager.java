package me.ralrarex.classes;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets one location fix for a caller. The newest last known fix of the GPS and network providers
 * is used; without one, a single update is asked from each enabled provider and the first answer
 * wins. The result is null when no provider is on, the permission is missing or no fix comes
 * within TIMEOUT_MS. It is delivered once, on the main thread; a fix at hand (or none) is delivered
 * before getLocation returns, as Branchs.setDistance needs while its list still holds every branch.
 */
public class CLManager {
    private static final long TIMEOUT_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocationManager locationManager;

    private LocationResult locationResult;

    private boolean delivered;

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void getLocation(Context context, LocationResult result) {
        locationResult = result;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = new ArrayList<>();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (locationManager != null && locationManager.isProviderEnabled(provider))
                    providers.add(provider);
            Location best = null;
            for (String provider : providers) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime()))
                    best = last;
            }
            if (providers.isEmpty() || best != null) {
                deliver(best);
                return;
            }
            for (String provider : providers)
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            handler.postDelayed(() -> deliver(null), TIMEOUT_MS);
        } catch (SecurityException e) {
            deliver(null);
        }
    }

    private void deliver(final Location location) {
        if (delivered)
            return;
        delivered = true;
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null)
            locationManager.removeUpdates(listener);
        locationResult.gotLocation(location);
    }
}
