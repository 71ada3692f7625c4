package com.dratetix;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;

import com.dratetix.database.DatabaseHelper;
import com.dratetix.services.BluetoothStateService;

import java.util.ArrayList;

/**
 * Holds the app's one preferences store, its database and the state that the screens, services
 * and receivers share.
 */
public class SosApplication extends Application {

    private static SosApplication instance;
    private static boolean activityVisible;

    private SharedPreferences sharedPreferences;
    private DatabaseHelper databaseHelper;
    private Location currentLocation;
    private long giventime;
    private boolean showVersionUpdate = true;
    private final ArrayList<BluetoothDevice> connectedA2DPDevices = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        databaseHelper = new DatabaseHelper(this);
        startService(new Intent(this, BluetoothStateService.class));
    }

    public static SosApplication getInstance() {
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public String getAndroid_id() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The number that the offline SMS go to; "" until a verify has stored one.
     */
    public String getPredefine_contact() {
        return sharedPreferences.getString("PREF_EMERGANCY_CONTACT", "");
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Also stores the fix as "lat,long" under PREF_LOCATION, the fallback that is read when no
     * current fix is known.
     */
    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
        sharedPreferences.edit().putString("PREF_LOCATION", currentLocation.getLatitude() + "," + currentLocation.getLongitude()).apply();
    }

    public long getGiventime() {
        return giventime;
    }

    public void setGiventime(long giventime) {
        this.giventime = giventime;
    }

    public boolean isShowVersionUpdate() {
        return showVersionUpdate;
    }

    public void setShowVersionUpdate(boolean showVersionUpdate) {
        this.showVersionUpdate = showVersionUpdate;
    }

    /**
     * The devices that the A2DP profile reports as connected, kept up to date by cServiceListener.
     */
    public ArrayList<BluetoothDevice> getConnectedA2DPDevices() {
        return connectedA2DPDevices;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
