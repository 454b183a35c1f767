/*
 * Keeps the newest known device location from the GPS and network providers and reports 0 for each
 * coordinate until one exists. Registration is lazy: the constructor and every getter call
 * listen(), which registers only once a fine or coarse location permission is granted, so a
 * permission granted after construction takes effect on the next getter call. Updates are
 * delivered on the main looper. onLocationChanged keeps a fix only when it is no older than the
 * current one. location is volatile so reads on other threads see fixes written on the main
 * thread.
 */
package sgn.sangganet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/** 기기의 최근 위치(GPS 또는 네트워크)를 알려주는 클래스: 위치가 없거나 권한이 없으면 0 */
public class MyGPS implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    /**
     * Set on the first attempt made with permission and never cleared, so providers are registered
     * at most once per instance.
     */
    private boolean listening;
    private volatile Location location;

    public MyGPS(Context context) {
        this.context = context;
        listen();
    }

    /** 경도 */
    public double getMapX() {
        Location latest = listen();
        return latest == null ? 0 : latest.getLongitude();
    }

    /** 위도 */
    public double getMapY() {
        Location latest = listen();
        return latest == null ? 0 : latest.getLatitude();
    }

    /** 고도 */
    public double getMapZ() {
        Location latest = listen();
        return latest == null ? 0 : latest.getAltitude();
    }

    /** 위치 권한이 있으면 (나중에 허용된 경우도) 위치 수신을 시작하고 최근 위치를 돌려준다 */
    private synchronized Location listen() {
        if (!listening && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            listening = true;
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : PROVIDERS) {
                try {
                    // Seeding from the last known fix gives a value at once, before any update
                    // arrives. A null from a provider with no fix is ignored by onLocationChanged.
                    onLocationChanged(manager.getLastKnownLocation(provider));
                    // Asks for updates at most every 1000 ms, with a minimum distance of 0, so any
                    // movement counts.
                    manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                } catch (Exception ex) {
                    // A failure on one provider is only logged, and the loop still tries the other
                    // provider.
                    Log.d("MyGPS", provider + ": " + ex);
                }
            }
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Example: if the held fix has time 2000, a fix with time 1000 is dropped, while a fix
        // with time 2000 or later replaces it.
        if (newLocation != null && (location == null || newLocation.getTime() >= location.getTime())) {
            location = newLocation;
        }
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
}
