/*
 * Runs a sticky background service that turns headset media-button presses into a fresh Google
 * Play services connection, and through it a location fix and an optional remote SOS trigger. On
 * API 21 and later, a self-reposting runnable rebuilds a MediaSession every ten seconds, and the
 * session callback reconnects the client. Below API 21, a MediaButtonReceiver component is
 * registered with AudioManager instead. Each connection runs onConnected, which stores locations
 * in SosApplication and, two seconds later, may call TriggerSOS.callForRemoteTrigger. A
 * SERVICE_SOS_BOARDCAST broadcast toggles SOS through the same client, and removing the task
 * schedules a restart one second later.
 */
package com.dratetix.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.TriggerSOS;
import com.dratetix.common.WriteLog;
import com.dratetix.receiver.MediaButtonReceiver;
import com.dratetix.views.MainActivity;

public class AudioHeadSetService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private MediaSession session;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private AudioManager mAudioManager;
    private ComponentName mReceiverComponent;
    private Handler handler;
    private LocationRequest mLocationRequest;
    /**
     * Holds the elapsedRealtime time of the last button press, in milliseconds, whether accepted
     * or ignored; starting at 0 lets the first press pass unless the device booted less than
     * MAX_CLICK_INTERVAL ago.
     */
    private long mLastClickTime = 0;
    /**
     * Runs first from onStartCommand and then reposts itself every 10000 ms on handler until
     * onDestroy or onTaskRemoved removes it, so the session or receiver registration is redone on
     * each run.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // An active previous session is released before it is replaced, so the old one
                // stops taking button events.
                if (session != null && session.isActive()) {
                    session.release();
                }
                session = new MediaSession(
                        AudioHeadSetService.this, "TAG");
                session.setFlags(
                        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // Advertises play, pause and skip actions in a stopped state; the session must
                // also be active, as set next, before button events are routed to it.
                PlaybackState state = new PlaybackState.Builder()
                        .setActions(
                                PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                                        PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        )
                        .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                        .build();
                session.setPlaybackState(state);
                session.setActive(true);
                session.setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                        Log.i("TAG", "GOT EVENT");

                        // Presses closer together than MAX_CLICK_INTERVAL are ignored, and
                        // mLastClickTime is updated on every press. For example, with an interval
                        // of 1000 ms, presses at 5000, 5600 and 6200 ms reconnect only at 5000.
                        if (SystemClock.elapsedRealtime() - mLastClickTime > Const.MAX_CLICK_INTERVAL) {

                            // Disconnecting first forces a new connection, so onConnected, with
                            // its location fix and remote trigger, runs again for each accepted
                            // press.
                            if(mGoogleApiClient.isConnected()){
                                mGoogleApiClient.disconnect();
                            }
                            mGoogleApiClient.connect();
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        return super.onMediaButtonEvent(mediaButtonIntent);
                    }
                });
            } else {
                //Sdk < 21
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mReceiverComponent = new ComponentName(AudioHeadSetService.this, MediaButtonReceiver.class);
                mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);
            }
            handler.postDelayed(runnable, 10000);
        }
    };
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action. The shared client is passed as it
            // is, connected or not.
            if (intent.getAction().equalsIgnoreCase("SERVICE_SOS_BOARDCAST")) {
                TriggerSOS.callForToggleSOS(mGoogleApiClient, AudioHeadSetService.this);
            }
        }
    };
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Built once per service instance. Wearable is added only if available on the device, and
        // connect is called from the button callback.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApiIfAvailable(Wearable.API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new Handler on the main thread is made on each start and the runnable is posted at
        // once, so the first session is built immediately.
        handler = new Handler();
        handler.post(runnable);

        IntentFilter intentFilter = new IntentFilter("SERVICE_SOS_BOARDCAST");
        registerReceiver(broadcastReceiver, intentFilter);

        WriteLog.E(AudioHeadSetService.class.getSimpleName(), "AudioHeadSetService start");

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mReceiverComponent = new ComponentName(this, MediaButtonReceiver.class);
            mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the runnable first keeps it from building a new session after the release
        // below.
        handler.removeCallbacks(runnable);
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // onTaskRemoved unregistered it, and the restart it set has not come yet.
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // Each API level uses only one of the two mechanisms, so only that one is undone.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
        } else if (session != null) {
            session.release();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        // Only the runnable, the receiver and the pre-21 registration are torn down here; the
        // client and the session are left for onDestroy.
        handler.removeCallbacks(runnable);
        unregisterReceiver(broadcastReceiver);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
        }

        Intent restartService = new Intent(getApplicationContext(),
                AudioHeadSetService.class);


        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1001, restartService,
                PendingIntent.FLAG_ONE_SHOT);


        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP fires one second from now even if the device is asleep, and the
        // one-shot PendingIntent starts the service again through onStartCommand.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePI);
        System.out.println("onTaskRemoved1");
    }


    /**
     * Does nothing until createLocationRequest has set mLocationRequest, or when neither location
     * permission is granted; updates go to onLocationChanged.
     */
    public void startLocationUpdates() {
        if (mGoogleApiClient != null && mLocationRequest != null) {
            if (ActivityCompat.checkSelfPermission(AudioHeadSetService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(AudioHeadSetService.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }

        }
    }

    public void stopLocationUpdate() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Asks for a fix every second at balanced power accuracy; the request is rebuilt on every
     * connection.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Must run before startLocationUpdates, which skips the request while mLocationRequest is
        // null.
        createLocationRequest();

        if (ActivityCompat.checkSelfPermission(AudioHeadSetService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(AudioHeadSetService.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation may return null when no fix is cached, so the location is stored
            // only when present.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }

            if (mLastLocation != null) {
                SosApplication.getInstance().setCurrentLocation(mLastLocation);
                WriteLog.E(MainActivity.class.getSimpleName(), String.valueOf(mLastLocation.getLatitude()) + "," +
                        String.valueOf(mLastLocation.getLongitude()));
            }
            // Without either location permission none of this block runs, so the remote trigger is
            // skipped as well. With a permission, the trigger waits two seconds and reads the
            // preference then, not at connection time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isRemoteVolumeOn = SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false);
                    if (isRemoteVolumeOn) {
                        TriggerSOS.callForRemoteTrigger(mGoogleApiClient, AudioHeadSetService.this);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Suspension and failure are not handled; the next accepted button press calls connect again.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location mlocation) {
        // Updates stop after the first non-null fix, so each connection stores at most one fix
        // from updates, besides the last known location.
        if (mlocation != null) {
            SosApplication.getInstance().setCurrentLocation(mlocation);
            stopLocationUpdate();
        }
    }
}
