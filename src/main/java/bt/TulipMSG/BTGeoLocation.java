/*
 * Delivers one location per request from LocationManager. getLocation cancels any earlier request
 * and stores the callback in mResult. It then registers the single listener for GPS, and for the
 * network provider too when the constructor flag asks for it and that provider is enabled, and
 * posts a timeout on the main looper. Whichever comes first, a fix or the timeout, reads mResult,
 * calls StopLocations to drop the listener and the pending timeout and clear mResult, and then
 * reports. An event that arrives after that finds mResult null and reports nothing.
 */
package bt.TulipMSG;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class BTGeoLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location, String provider);
	}

	public static abstract class SatelliteInfo {
		public abstract void gotSatelliteInfo(String message);
	}

	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mTimeout;
	private final boolean mUseNetwork;
	private LocationResult mResult = null;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Take the callback before StopLocations nulls mResult; reading it afterwards would
			// always give null and nothing would be reported.
			LocationResult result = mResult;
			StopLocations();
			if (result != null) result.gotLocation(location, location.getProvider());
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
	};

	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			LocationResult result = mResult;
			StopLocations();
			// The timeout reports a null location and names GPS as the provider.
			if (result != null) result.gotLocation(null, LocationManager.GPS_PROVIDER);
		}
	};

	public BTGeoLocation(Context context, SatelliteInfo satInfo, int timeoutMilliseconds, boolean bUseNetwork) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mTimeout = timeoutMilliseconds;
		mUseNetwork = bUseNetwork;
	}

	public boolean getProviderGPSEnabled(Context context) {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// the first fix of any provider goes to result, or null once the timeout passes
	public void getLocation(Context context, LocationResult result) {
		StopLocations();
		mResult = result;
		try {
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mListener, Looper.getMainLooper());
			if (mUseNetwork && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// location not allowed yet: the timeout reports no fix
		}
		// Posted even when registering threw SecurityException, so the caller still gets a null
		// result once the delay passes.
		mHandler.postDelayed(mTimeoutRunnable, mTimeout);
	}

	public void startLocalization(Context context, LocationResult result) {
		getLocation(context, result);
	}

	/**
	 * Safe to call with nothing pending; getLocation calls it first so a new request replaces the
	 * old one.
	 */
	public void StopLocations() {
		mHandler.removeCallbacks(mTimeoutRunnable);
		mLocationManager.removeUpdates(mListener);
		mResult = null;
	}

	public String getTimeOfTimer() {
		// Whole seconds, truncated: a timeout of 30500 ms gives "30 secondi".
		return (mTimeout / 1000) + " secondi";
	}
}
