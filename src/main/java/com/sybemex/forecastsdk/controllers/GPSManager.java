package com.sybemex.forecastsdk.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.Context.LOCATION_SERVICE;

/**
 * Implements the singleton GPS (Location Services) manager used by the SDK for managing location-related services.
 * <p>
 * You can call "onLocationChanged(Location)" whenever you have a new location, and
 * "startRequestedLocationUpdates" to (re)start location updates with a given precision.
 *
 * @see #onLocationChanged(Location)
 * @see #startRequestedLocationUpdates(Boolean, UpdatePrecision)
 * @see UpdatePrecision
 */
@SuppressWarnings("ALL")
public class GPSManager {

	private final static int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
	private final static int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;

	private static final String TAG = "WeatherSdk:GPSMgr";
	private static volatile GPSManager instance = null;
	private FusedLocationProviderClient mFusedLocationClient;
	private Location activeLocation;
	private UpdatePrecision currentLocationUpdatePrecision = UpdatePrecision.NONE;
	private UpdateFrequency currentLocationUpdateFrequency = UpdateFrequency.LOW;
	private boolean locationTrackingActive = false;
	private LocationCallback mLocationCallback;

	private final ArrayList<GPSManagerListener> gpsListeners = new ArrayList<>();

	// Singleton

	/**
	 * Private constructor to implement Singleton pattern.
	 * <p>
	 * There should not be any reason you need to call this constructor directly.
	 */
	private GPSManager() {
		// With no app context, the client stays null. getLastLocation, stopLocationUpdates and
		// startLocationUpdates create it lazily later. The callback needs no context.
		Context context = ApplicationContextManager.getInstance().getAppContext();
		if (context == null) {
			Logger.iLog(TAG, "GPS Manager initialized with a null context.", context);
		} else {
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		}

		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				// Results arriving after stopLocationUpdates has cleared the flag are dropped, so
				// a late delivery cannot restart notifications.
				if (locationTrackingActive) onLocationChanged(locationResult.getLastLocation());
			}

			@Override
			public void onLocationAvailability(LocationAvailability locationAvailability) {
			}
		};
	}

	/**
	 * Gets the singleton instance of GPSManager.
	 *
	 * @return Returns the singleton instance of the GPSManager object.
	 */

	public static GPSManager getInstance() {
		// Double-checked locking; the volatile field keeps other threads from seeing a partly
		// constructed instance.
		if (instance == null) {
			synchronized (GPSManager.class) {
				if (instance == null) {
					instance = new GPSManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Lets callers test for the singleton without creating it.
	 */
	public static boolean isInstanceNull() {
		return instance == null;
	}

	/**
	 * Returns status information about the overall GPS (Location Services as a user feature) status of the user's phone/device.
	 */
	public enum GPSStatusType {

		NO_PERMISSION, NO_SERVICES, NOT_ACTIVE, ACTIVE
	}

	public enum UpdatePrecision {

		NONE, NETWORK, GPS
	}

	enum UpdateFrequency {

		LOW, MEDIUM, HIGH
	}

	/**
	 * Worked intervals: GPS gives 1*4*1000 = 4000 ms at high accuracy. Other precisions use low
	 * power at 3*4*1000 = 12000 ms when frequency is HIGH, otherwise 5*4*1000 = 20000 ms (the LOW
	 * default). The fastest interval is always 4000 ms.
	 */
	private LocationRequest getLocationRequest(UpdatePrecision precision) {
		int priority;
		int baseUpdateTimeMilliseconds;
		final int interval = 4;
		if (precision == UpdatePrecision.GPS) {
			baseUpdateTimeMilliseconds = 1;
			priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
		} else {
			if (currentLocationUpdateFrequency == UpdateFrequency.HIGH)
				baseUpdateTimeMilliseconds = 3;
			else
				baseUpdateTimeMilliseconds = 5;
			priority = LocationRequest.PRIORITY_LOW_POWER;
		}
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(baseUpdateTimeMilliseconds * interval * 1000);
		mLocationRequest.setFastestInterval(interval * 1000);
		mLocationRequest.setPriority(priority);
		return mLocationRequest;
	}

	private void notifyLocationUpdate() {
		// Iterates a copy so a listener can add or remove listeners during the callback without a
		// ConcurrentModificationException.
		ArrayList<GPSManagerListener> notifyList = new ArrayList<>(gpsListeners);
		for (GPSManagerListener gpsListener : notifyList) {
			gpsListener.locationUpdatedWith(activeLocation);
		}
	}

	private void startLocationUpdates(@NonNull Context context, UpdatePrecision precision) {
		// Returns without changing anything while tracking is active, so a new precision only
		// takes effect after stopLocationUpdates has cleared the flag.
		if (locationTrackingActive)
			return;
		if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			//If location not authorized, do not allow it to be turned on.
			return;
		}
		// The flag is set before any result can arrive. Locations from this start therefore reach
		// listeners through locationUpdatedWith, not servicesStarted, because onLocationChanged
		// sees tracking already active.
		locationTrackingActive = true;
		LocationRequest locationRequest = getLocationRequest(precision);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		LocationSettingsRequest locationSettingsRequest = builder.build();

		// The settings check is asynchronous and does not gate the update request below; its
		// outcome is only read on failure.
		LocationServices.getSettingsClient(context).checkLocationSettings(locationSettingsRequest)
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						ApiException apiException = (ApiException) e;
						apiException.getStatusCode();
					}
				});

		getLastLocation();

		if (mFusedLocationClient == null) {
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		}

		// Callbacks are delivered on the main looper, so listener methods run on the main thread.
		mFusedLocationClient.requestLocationUpdates(locationRequest,
				mLocationCallback,
				Looper.getMainLooper());

		// Recorded only after updates are requested. The early returns above leave the previous
		// value, which is NONE after a stop.
		currentLocationUpdatePrecision = precision;

		getLastLocation();
	}

	/**
	 * Adds a listener for GPS status updates.
	 *
	 * @param listener
	 * @see GPSManagerListener
	 */
	public void addGPSListener(GPSManagerListener listener) {
		// Duplicates, judged by equals, are ignored, so one removeGPSListener call always
		// unregisters a listener.
		if (!gpsListeners.contains(listener)) {
			gpsListeners.add(listener);
		}
	}

	/**
	 * Returns whether or not your app can use GPS/Location Services: location services are enabled on the device
	 * and the needed permissions have been granted.
	 * <p>
	 * Note this performs a fresh check each time called.
	 *
	 * @return A Boolean value indicating whether or not your app can use GPS/Location Services.
	 */
	public boolean checkLocationAccess() {
		GPSStatusType status = getLocationStatus();
		return status != GPSStatusType.NO_PERMISSION && status != GPSStatusType.NO_SERVICES;
	}

	/**
	 * Asks the user for the permissions checkLocationAccess checks, unless it passes, with the
	 * request code onRequestPermissionsResult handles. The activity hands the result to it.
	 */
	public void requestLocationAccess(Activity activity) {
		if (checkLocationAccess())
			return;
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION}
				: new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
		ActivityCompat.requestPermissions(activity, permissions, MY_PERMISSION_ACCESS_FINE_LOCATION);
	}

	// Location Updates
	public void getLastLocation() {
		Context context = ApplicationContextManager.getInstance().getAppContext();
		int permissionVal = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION);
		if (permissionVal != PackageManager.PERMISSION_GRANTED)
			return;
		if (mFusedLocationClient == null)
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

		mFusedLocationClient.getLastLocation()
				.addOnCompleteListener(new OnCompleteListener<Location>() {
					@Override
					public void onComplete(@NonNull Task<Location> task) {
						// A successful task with no cached fix returns null and is ignored. The fix
						// reaches listeners as an update and leaves the tracking flag as it is, so a
						// fix that comes while tracking is off (after a stop, or for the timer) does
						// not mark it active.
						if (task.isSuccessful() && task.getResult() != null) {
							activeLocation = task.getResult();
							notifyLocationUpdate();
						} else {
							if (ContextCompat.checkSelfPermission(ApplicationContextManager.getInstance()
									.getAppContext(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							}
						}
					}
				})
				.addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {
						Toast.makeText(ApplicationContextManager.getInstance().getAppContext(), "GPS Cancelled", Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Provides the current overall GPS status: whether the user has turned GPS/Location Services off on the device,
	 * whether the needed location permissions are missing, and whether location tracking is active.
	 *
	 * @return A status enum indicating NO_PERMISSION, NO_SERVICES, NOT_ACTIVE, or ACTIVE.
	 */
	public GPSStatusType getLocationStatus() {
		Context context = ApplicationContextManager.getInstance().getAppContext();

		LocationManager service = (LocationManager) context.getSystemService(LOCATION_SERVICE);
		Boolean gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Boolean networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Checked before permissions, so a device with both providers off reports NO_SERVICES
		// whatever the permission state.
		if (!gpsEnabled && !networkEnabled)
			return GPSStatusType.NO_SERVICES;

		int fineResult = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION);
		int coarseResult = ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION);
		int backgroundResult = ContextCompat.checkSelfPermission(context, ACCESS_BACKGROUND_LOCATION);
		// Either fine or coarse passes here, but startLocationUpdates and getLastLocation require
		// fine. On API 29 and above, background location is also required, so a foreground-only
		// grant reports NO_PERMISSION.
		if ((fineResult != PackageManager.PERMISSION_GRANTED && coarseResult != PackageManager.PERMISSION_GRANTED) ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && backgroundResult != PackageManager.PERMISSION_GRANTED))
			return GPSStatusType.NO_PERMISSION;

		// ACTIVE reflects only the internal tracking flag, not whether a fix has arrived.
		return locationTrackingActive ? GPSStatusType.ACTIVE : GPSStatusType.NOT_ACTIVE;
	}

	/**
	 * True only when access is available and tracking is active.
	 */
	public boolean hasGPS() {
		if (!checkLocationAccess())
			return false;
		return locationTrackingActive;
	}

	/**
	 * Notifies all listeners that the services were authorized by the user.
	 */
	public void notifyGPSServicesAuthorized() {
		ArrayList<GPSManagerListener> notifyList = new ArrayList<>(gpsListeners);
		for (GPSManagerListener gpsListener : notifyList) {
			gpsListener.servicesAuthorized();
		}
	}

	/**
	 * Notifies all listeners that the services were denied by the user.
	 */
	public void notifyGPSServicesDenied() {
		ArrayList<GPSManagerListener> notifyList = new ArrayList<>(gpsListeners);
		for (GPSManagerListener gpsListener : notifyList) {
			gpsListener.servicesDenied();
		}
	}

	/**
	 * Notifies all listeners that the services have started.
	 */
	public void notifyGPSServicesStarted() {
		ArrayList<GPSManagerListener> notifyList = new ArrayList<>(gpsListeners);
		for (GPSManagerListener gpsListener : notifyList) {
			gpsListener.servicesStarted();
		}
	}

	/**
	 * Notifies all listeners that the services have stopped.
	 */
	public void notifyGPSServicesStopped() {
		ArrayList<GPSManagerListener> notifyList = new ArrayList<>(gpsListeners);
		for (GPSManagerListener gpsListener : notifyList) {
			gpsListener.servicesStopped();
		}
	}

	/**
	 * Sets the current location and notifies listeners: on the first location after tracking was inactive,
	 * listeners are told that services started, otherwise they receive the location update.
	 *
	 * @param location The new location (replacing current location); null is ignored.
	 */
	public void onLocationChanged(Location location) {
		if (location == null) return;

		// Captured before the flag is set, so only the first location after an inactive period
		// triggers servicesStarted instead of a location update.
		Boolean servicesWereInactive = !locationTrackingActive;
		locationTrackingActive = true;
		activeLocation = location;

		if (servicesWereInactive) {
			notifyGPSServicesStarted();
		} else {
			notifyLocationUpdate();
		}
	}

	/**
	 * Only request code MY_PERMISSION_ACCESS_FINE_LOCATION is handled. An empty result array, as
	 * from an interrupted request, notifies nothing. On API 29 and above, the first two results
	 * must both be granted.
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSION_ACCESS_FINE_LOCATION: {
				if (grantResults.length > 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if (grantResults.length >= 2) {
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED
									&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
								// Updates are forced to restart before listeners hear of the
								// authorization, so their handlers see tracking already requested.
								startRequestedLocationUpdates(true);
								notifyGPSServicesAuthorized();
							} else {
								notifyGPSServicesDenied();
							}

						} else {
							notifyGPSServicesDenied();
						}
					} else {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							startRequestedLocationUpdates(true);
							notifyGPSServicesAuthorized();
						} else {
							notifyGPSServicesDenied();
						}
					}
				}
				break;
			}
		}
	}

	public void refreshPermissionStatus() {
		Boolean hasPermission = checkLocationAccess();
		Logger.iLog(GPSManager.class.getSimpleName(), "GPSManager: permission: " + hasPermission + " Active: " + locationTrackingActive, ApplicationContextManager.getInstance().getAppContext());
		// Permission loss stops tracking and tells listeners. A regained permission restarts
		// tracking with GPS precision.
		if (!hasPermission && locationTrackingActive) {
			Logger.iLog(GPSManager.class.getSimpleName(), "GPSManager: Stopping location updates for permission change", ApplicationContextManager.getInstance().getAppContext());
			stopLocationUpdates(true);
		} else if (hasPermission && !locationTrackingActive) {
			Logger.iLog(GPSManager.class.getSimpleName(), "GPSManager: Starting location updates for permission change", ApplicationContextManager.getInstance().getAppContext());
			startRequestedLocationUpdates(true);
		}
	}

	/**
	 * Removes/unregisters the GPSManager listener.
	 * <p>
	 * Remember to call this method in the onPause() or onStop() of any
	 * component that has registered as a GPSManager listener
	 * through addGPSListener or it will "leak".
	 *
	 * @param listener This is the same listener that you added with addGPSListener
	 */
	public void removeGPSListener(GPSManagerListener listener) {
		gpsListeners.remove(listener);
	}

	/**
	 * Starts location updates with GPS precision.
	 * <p>
	 * Any app that needs to be notified each time a new location arrives (when active) should
	 * register a "GPSManagerListener".
	 *
	 * @see GPSManagerListener
	 */
	public void startRequestedLocationUpdates(Boolean replaceCurrentLocation) {
		startRequestedLocationUpdates(replaceCurrentLocation, UpdatePrecision.GPS);
	}

	public void stopLocationUpdates() {
		stopLocationUpdates(false);
	}

	/**
	 * notify must not be null, because it is unboxed in the check below.
	 */
	public void stopLocationUpdates(Boolean notify) {
		if (locationTrackingActive) {
			if (mFusedLocationClient == null) {
				Context context = ApplicationContextManager.getInstance().getAppContext();
				if (context != null) {
					mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
				}
			}
			if (mFusedLocationClient != null) {
				// Removes the same callback instance that was registered in startLocationUpdates.
				mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			}
			currentLocationUpdatePrecision = UpdatePrecision.NONE;
			Logger.iLog(TAG, "Stopping location updates", ApplicationContextManager.getInstance().getAppContext());
			locationTrackingActive = false;

			if (notify) {
				notifyGPSServicesStopped();
			}
		}
	}

	/**
	 * Restarts location updates with the given precision when forced or when the precision differs from the current one,
	 * and makes sure the location update alarm is set.
	 *
	 * @param replaceCurrentLocation If true, updates are restarted even when the precision is unchanged.
	 * @param precisionOverride      The precision to use for the new location updates.
	 */
	public void startRequestedLocationUpdates(Boolean replaceCurrentLocation, UpdatePrecision precisionOverride) {
		Logger.iLog("LocationUpdateTimer - startRequestedLocationUpdates", "prec: " + precisionOverride + " currentLocationUpdatePrecision: " + currentLocationUpdatePrecision, ApplicationContextManager.getInstance().getAppContext());
		// With replaceCurrentLocation false and an unchanged precision this is a no-op. The
		// Boolean must not be null, because it is unboxed here.
		if (replaceCurrentLocation || precisionOverride != currentLocationUpdatePrecision) {
			Context context = ApplicationContextManager.getInstance().getAppContext();
			if (context != null) {

				Logger.iLog("LocationUpdateTimer - startRequestedLocationUpdates", "startingLocationUpdates", ApplicationContextManager.getInstance().getAppContext());
				// Must run before startLocationUpdates, which returns early while the tracking
				// flag is still set.
				stopLocationUpdates();
				startLocationUpdates(context, precisionOverride);
				// The alarm is only set when not already set, so repeated calls do not stack
				// alarms.
				if (!LocationUpdateTimer.isAlarmSet(context))
					LocationUpdateTimer.setAlarm(context);
			}
		}
	}
}
