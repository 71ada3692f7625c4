/*
 * Hosts the app's single main screen, which swaps full-screen fragments (help/alert,
 * notifications, website, timer, settings) in one container under a toolbar and a bottom tab bar.
 * onCreate builds the wake lock, the Play Services client and the views, then routes the launch
 * intent through onNewIntent to pick the first fragment. Hardware keys, a speech recognizer and
 * local broadcasts all end up calling methods on the alert fragment when it exists. Location
 * arrives through the Play Services client once it connects and is pushed into the application
 * object. A version check against a server runs after, or instead of, an info dialog on launch.
 */
package com.dratetix.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.fragments.AlertFragment;
import com.dratetix.fragments.BluetoothFragment;
import com.dratetix.fragments.NotificationFragment;
import com.dratetix.fragments.SettingFragment;
import com.dratetix.fragments.TimerFragment;
import com.dratetix.fragments.WebsiteFragment;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;
import com.dratetix.services.BoundService;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.client.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Argument key under which showErrorDialog stores the Play Services error code for
     * ErrorDialogFragment to read back.
     */
    private static final String DIALOG_ERROR = "dialog_error";

    /**
     * Request code shared by startResolutionForResult and the error dialog, so onActivityResult
     * can recognise the answer to either one.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Set to the current activity in onCreate and never cleared here, so it holds the last created
     * instance for static access from elsewhere.
     */
    public static Activity instance = null;

    //Handle Play Service Error connection
    private boolean mResolvingError = false;
    /**
     * Toolbar at the top; the website screen hides it, and the other screens and back navigation
     * show it again.
     */
    private Toolbar toolbar;

    //Back Button
    private ImageView imgBack;

    /**
     * Info icon in the toolbar; onClick shows it only while the settings tab is chosen and hides
     * it for every other tab.
     */
    private ImageView imgInfo;

    /**
     * Refresh icon that starts a Bluetooth device scan, but only while BluetoothFragment is
     * visible.
     */
    private ImageView imgRefrsh;

    //Tab view
    private LinearLayout llTabview;
    /**
     * The five tab buttons; setFocusButton keeps exactly one of them in the selected state.
     */
    private ImageButton btnSettings;
    private ImageButton btnWebsite;
    private ImageButton btnNotification;
    private ImageButton btnTimer;
    private ImageButton btnHome;


    //Toolbar Text
    private TextView tvHeader;

    //Voice Recognization
    private SpeechRecognizer sr;

    //Notification focus
    private boolean ishowNotification = false;

    /**
     * True only during the onNewIntent call made from onCreate, so a notification launch adds its
     * fragment directly instead of pushing it on the back stack.
     */
    private boolean isshowFirstTime = false;

    /**
     * Exposes the screen-dim wake lock so fragments can acquire or release it; onBackPressed uses
     * it too, driven by a setting.
     */
    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    /**
     * Created once in onCreate as a SCREEN_DIM_WAKE_LOCK; this class only acquires it in
     * onBackPressed and releases it there when held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Kept only to build the wake lock in onCreate.
     */
    private PowerManager powerManager;

    //Location fetching
    private GoogleApiClient mGoogleApiClient;

    /**
     * Last known fix read in onConnected; may stay null when the fused provider has none yet.
     */
    private Location mLastLocation;

    /**
     * Null until onConnected calls createLocationRequest; until then startLocationUpdates does
     * nothing.
     */
    private LocationRequest mLocationRequest;

    /**
     * Shared by every toolbar and tab click in onClick, so a tap on any control within
     * Const.MAX_CLICK_INTERVAL of a tap on any other is dropped.
     */
    private long mLastClickTime = 0;

    /**
     * Launch flags copied from the last intent that had extras; they keep their previous values
     * when an intent arrives without extras, and openAlertFragment passes them to a new
     * AlertFragment.
     */
    private boolean openByTap = true;

    /**
     * Same as openByTap: false by default and overwritten only by an intent that carries extras.
     */
    private boolean openBycall = false;

    /**
     * Writes nothing to the bundle and does not call super, so neither the fragment back stack nor
     * view state is stored for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }

    /**
     * Lets fragments show or hide the toolbar info icon.
     */
    public ImageView getImgInfo() {
        return imgInfo;
    }

    /**
     * Lets fragments show or hide the toolbar refresh icon.
     */
    public ImageView getImgRefrsh() {
        return imgRefrsh;
    }

    /**
     * Order matters here: the dialog is shown first, init must run before onNewIntent because
     * onNewIntent selects tab buttons and toggles the toolbar that init looks up, and the Play
     * Services client is only built here and connected later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // One wake lock for the activity's lifetime; it is acquired or released later, never here.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");


        // Wearable is added only if available on the device, so a missing wearable API does not
        // fail the connection; location services are required.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApiIfAvailable(Wearable.API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Set before onNewIntent is called so the launch intent is treated as the first one.
        isshowFirstTime = true;

        // First launch shows the info dialog, whose OK button runs the version check and clears
        // this flag; later launches run the version check directly, so it runs once per create
        // either way.
        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SHOWWEARINFO", true)) {
            displayAppInfoDialog(getString(R.string.app_name), getString(R.string.alert_wear_info));
        } else {
            showUpdateVersionDialog();
        }

        init();
        // Routes the launch intent through the same logic as later intents to choose the first
        // screen.
        onNewIntent(getIntent());
    }

    /**
     * Picks a screen from the intent: a notification launch shows notifications, otherwise
     * registered users get the help screen and unregistered users the website. Example: launched
     * from a notification with no other extras, openByTap stays true, openBycall stays false and
     * the notification screen is added.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reset every time so an intent without the extra never reuses an earlier notification
        // flag.
        ishowNotification = false;
        if (intent != null && intent.getExtras() != null) {
            ishowNotification = intent.getExtras().getBoolean("ISFROMNOTIFICATION", false);
            openByTap = intent.getExtras().getBoolean("ISUSERTAP", true);
            openBycall = intent.getExtras().getBoolean("ISOPENBYCALL", false);
        }

        if (ishowNotification) {
            // After the first intent, openNotificationFragment clears the back stack and pushes
            // the screen so back returns to what was under it.
            if (!isshowFirstTime) {
                openNotificationFragment();
            } else {
                // On the first intent the container is empty, so the notification screen is added
                // as the base without a back stack entry.
                NotificationFragment notificationFragment = new NotificationFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.activity_main_container, notificationFragment, NotificationFragment.class.getSimpleName());
                transaction.commit();
            }
            setFocusButton(btnNotification);
        } else {
            // Registration state decides the default screen; the help screen is the base fragment
            // and is never put on the back stack.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
                openAlertFragment();
                setFocusButton(btnHome);
            } else {
                openWebsitetFragment();
                setFocusButton(btnWebsite);
            }
        }
        // Any later intent, delivered while the activity exists, takes the back-stack path above.
        isshowFirstTime = false;
    }

    /**
     * Exposes the shared Play Services client to fragments.
     */
    public GoogleApiClient getmGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Registered here and unregistered in onStop, so timer, button and trigger broadcasts only
     * reach the screen while it is started; ones sent while stopped are not seen by this receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.mysos.buttonkey");
        intentFilter.addAction("com.mysos.timerkey");
        intentFilter.addAction("SOS_TRIGGER");
        intentFilter.addAction("ACTION_TIMER_COMPLETE");

        // Only the app's own broadcasts reach the receiver where the platform can say so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(broadcastReceiver, intentFilter);

    }

    /**
     * Pairs with the registration in onStart; both run once per start/stop cycle.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Reconnects the client on every resume; connect returns before the connection is made, so on
     * a fresh connect the check below is usually false and updates start from onConnected instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();

        if (mGoogleApiClient.isConnected())
            startLocationUpdates();


        // Voice listening restarts on resume only when the help screen is the visible one, and
        // startVoiceRecognition then checks the two settings.
        AlertFragment alertFragment = (AlertFragment) getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
        if (alertFragment != null && alertFragment.isVisible()) {
            startVoiceRecognition();
        }
        // Reports the resume to the application object, paired with activityPaused in onPause.
        SosApplication.activityResumed();
    }


    /**
     * Location updates run only while resumed; onResume starts them again when the client is
     * already connected.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopLocationUpdate();

        SosApplication.activityPaused();
    }


    /**
     * Runs after connect succeeds: first sends the registration flag over the client, then builds
     * the request and, with either location permission, reads the last fix and starts updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mGoogleApiClient != null)
            Utils.sendMessageforRegister(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false), mGoogleApiClient);

        // Must come before startLocationUpdates, which skips requesting while mLocationRequest is
        // null.
        createLocationRequest();

        // Either fine or coarse permission is enough; with neither, no fix is read and no updates
        // are requested, without any prompt from here.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mGoogleApiClient.isConnected())
                startLocationUpdates();

            // The last fix is null when the provider has none, in which case the application's
            // location stays unchanged until onLocationChanged fires.
            if (mLastLocation != null) {
                SosApplication.getInstance().setCurrentLocation(mLastLocation);
                WriteLog.E(MainActivity.class.getSimpleName(), String.valueOf(mLastLocation.getLatitude()) + "," + String.valueOf(mLastLocation.getLongitude()));
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        WriteLog.E(MainActivity.class.getSimpleName(), "Hello");
    }

    /**
     * mResolvingError stops a second resolution or dialog from starting while one is open; it is
     * cleared in onActivityResult or when the error dialog is dismissed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        WriteLog.E(MainActivity.class.getSimpleName(), "Hello");

        if (!mResolvingError)
            if (connectionResult.hasResolution()) {
                try {
                    mResolvingError = true;
                    // Opens the Play Services resolution screen; its answer comes back through
                    // onActivityResult with REQUEST_RESOLVE_ERROR.
                    connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the client simply tries to connect
                    // again while the flag stays set.
                    mGoogleApiClient.connect();
                }
            } else {
                // Without a resolution the Play Services error dialog is shown, and the flag keeps
                // further failures from stacking dialogs until it is dismissed.
                showErrorDialog(connectionResult.getErrorCode());
                mResolvingError = true;
            }
    }


    /**
     * Requests updates only when the client and request both exist and a location permission is
     * granted; callers check isConnected themselves.
     */
    public void startLocationUpdates() {

        if (mGoogleApiClient != null && mLocationRequest != null) {

            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Removes this listener only on a connected client; when disconnected there is nothing
     * registered to remove.
     */
    public void stopLocationUpdate() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Asks for a fix about every 1000 ms, and accepts none faster than that, at balanced power
     * accuracy rather than high accuracy.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Each non-null fix replaces the application's current location; null fixes are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
            SosApplication.getInstance().setCurrentLocation(location);
    }

    /**
     * Looks up every view, wires all clicks to onClick and creates the speech recognizer;
     * everything that touches these views must run after this.
     */
    private void init() {

        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        // The title is turned off on the action bar so only tvHeader shows text.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        llTabview = (LinearLayout) findViewById(R.id.activity_main_lltab);
        imgBack = (ImageView) findViewById(R.id.activity_main_imgback);
        imgInfo = (ImageView) findViewById(R.id.activity_main_imgInfo);
        imgRefrsh = (ImageView) findViewById(R.id.activity_main_imgReresh);
        tvHeader = (TextView) findViewById(R.id.activity_main_tvHeader);
        btnSettings = (ImageButton) findViewById(R.id.activity_main_btnSetting);
        btnWebsite = (ImageButton) findViewById(R.id.activity_main_btnWebsite);
        btnNotification = (ImageButton) findViewById(R.id.activity_main_btnNoitification);
        btnTimer = (ImageButton) findViewById(R.id.activity_main_btnTimer);
        btnHome = (ImageButton) findViewById(R.id.activity_main_btnHome);

        btnNotification.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnWebsite.setOnClickListener(this);
        btnTimer.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
        imgRefrsh.setOnClickListener(this);

        // One recognizer for the activity's lifetime, released in onDestroy.
        sr = SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(new listener());

        // The first listening session starts 2000 ms after setup, and only if
        // startVoiceRecognition's two settings are on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startVoiceRecognition();
            }
        }, 2000L);
    }


    /**
     * Shows either the back arrow or the tab bar, never both: true hides the tabs behind a back
     * arrow, false restores them.
     */
    public void isBackEnable(boolean isEnable) {

        if (isEnable) {
            imgBack.setVisibility(View.VISIBLE);
            llTabview.setVisibility(View.GONE);
        } else {
            imgBack.setVisibility(View.GONE);
            llTabview.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts one listening session only when voice recognition is enabled and the user is
     * registered; nothing in the listener starts another, so later sessions come only from
     * onResume.
     */
    private void startVoiceRecognition() {

        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_VOICE_RECOGNIZATION", false) &&
                SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Asks the recognizer to wait up to 60000 ms, i.e. one minute, of silence before
            // treating speech as complete.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 60000);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");

            // Up to five candidate transcriptions come back, and onResults checks each against the
            // saved phrase.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            sr.startListening(intent);
        }
    }


    /**
     * Receives recognizer callbacks; every method but onReadyForSpeech and onResults only logs.
     */
    class listener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) {

            Log.d(TAG, "onReadyForSpeech");
            // Tells the user the recognizer is listening.
            Toast.makeText(MainActivity.this, "Start Speak", Toast.LENGTH_LONG).show();

        }

        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech");
        }

        public void onRmsChanged(float rmsdB) {
            Log.d(TAG, "onRmsChanged");
        }

        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "onBufferReceived");
        }

        public void onEndOfSpeech() {
            Log.d(TAG, "onEndofSpeech");
        }

        public void onError(int error) {
            Log.d(TAG, "error " + error);
        }

        /**
         * Compares each candidate with the saved phrase (default "help me sos") ignoring case, and
         * on the first match starts SOS on a visible help screen and stops looking. Example:
         * candidates "help me", "HELP ME SOS" match on the second one.
         */
        public void onResults(Bundle results) {

            Log.d(TAG, "onResults " + results);
            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // trigger SOS when a result matches the predefined voice phrase
            for (int i = 0; i < data.size(); i++) {
                Log.d(TAG, "result " + data.get(i));
                if (data.get(i).toString().equalsIgnoreCase(SosApplication.getInstance().getSharedPreferences().getString
                        ("PREF_PREDEFINE_VOICE_TEXT", "help me sos"))) {

                    // A matching phrase does nothing unless the help screen is the visible one.
                    AlertFragment alertFragment = (AlertFragment) getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                    if (alertFragment != null && alertFragment.isVisible()) {
                        alertFragment.callForStartSOS();
                    }
                    break;
                }
            }
        }

        public void onPartialResults(Bundle partialResults) {
            Log.d(TAG, "onPartialResults");
        }

        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent " + eventType);
        }
    }

    /**
     * Routes four broadcast actions, compared ignoring case, to the help or timer screen; it is
     * active only between onStart and onStop.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Timer ticks update the help screen only when it is visible; a missing extra is
            // passed as 0.
            if (intent.getAction().equalsIgnoreCase("com.mysos.timerkey")) {
                AlertFragment fragment = (AlertFragment) getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                if (fragment != null && fragment.isVisible())
                    fragment.changeTimerTick(intent.getLongExtra("com.mysos.timerstate", 0));
            } else if (intent.getAction().equalsIgnoreCase("com.mysos.buttonkey")) {
                AlertFragment fragment = (AlertFragment) getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                if (fragment != null && fragment.isVisible()) {
                    fragment.changeButtonState(intent.getIntExtra("BUTTONSTATE", 0));
                }
            } else if (intent.getAction().equalsIgnoreCase("SOS_TRIGGER")) {
                AlertFragment fragment = (AlertFragment) getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                if (fragment != null && fragment.isVisible()) {
                    fragment.getHeadsetEvent();
                } else {

                    Intent sosbroadcast = new Intent();
                    sosbroadcast.setAction("SERVICE_SOS_BOARDCAST");
                    sendBroadcast(sosbroadcast);
                }
            } else if (intent.getAction().equalsIgnoreCase("ACTION_TIMER_COMPLETE")) {
                // Looks the timer screen up by tag, so it is found even when hidden behind another
                // screen.
                TimerFragment fragment = (TimerFragment) getFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName());
                if (fragment != null)
                    fragment.finishCountDownTimer();
                else {
                    // With no timer screen, the stored start-button state is reset and
                    // BoundService stopped from here.
                    SosApplication.getInstance().getSharedPreferences().edit().putString(getString(R.string.STARTBUTTONTAG), "STARTTIMER").commit();
                    stopService(new Intent(MainActivity.this, BoundService.class));
                }
            }
        }
    };


    /**
     * Log tag used by the speech listener; initialised with the instance, before onCreate runs.
     */
    private String TAG = MainActivity.class.getSimpleName();


    /**
     * The help screen is the single base fragment: it is added without a back stack entry, and if
     * it already exists every screen pushed over it is popped instead.
     */
    private void openAlertFragment() {
        setFocusButton(btnHome);
        toolbar.setVisibility(View.VISIBLE);
        // The help screen is added once; when it exists, the screens above it are popped.
        if (getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName()) != null) {
            clearBackStackEntry();
            return;
        }
        AlertFragment alertFragment = new AlertFragment();
        Bundle bundle = new Bundle();
        // A new help screen gets the launch flags from the latest intent as arguments.
        bundle.putBoolean("ISUSERTAP", openByTap);
        bundle.putBoolean("ISOPENBYCALL", openBycall);
        alertFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.activity_main_container, alertFragment, AlertFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * popBackStack only queues a pop, so the count stays the same while the loop runs and one pop
     * is queued per entry; with no entries nothing is queued.
     */
    private void clearBackStackEntry() {
        int backStackCount;
        FragmentManager manager = getFragmentManager();
        backStackCount = manager.getBackStackEntryCount();

        if (backStackCount > 0) {
            for (int i = 0; i < manager.getBackStackEntryCount(); i++)
                manager.popBackStack();
        }
    }

    /**
     * Opens notifications only if none exist: clears the stack, adds the screen, hides the current
     * container fragment and records both in one back stack entry so a pop undoes them together.
     */
    private void openNotificationFragment() {
        NotificationFragment fragment = (NotificationFragment) getFragmentManager().findFragmentByTag(NotificationFragment.class.getSimpleName());
        if (fragment == null) {
            clearBackStackEntry();
            toolbar.setVisibility(View.VISIBLE);
            NotificationFragment notificationFragment = new NotificationFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.activity_main_container, notificationFragment, NotificationFragment.class.getSimpleName());
            // The fragment on top of the container is looked up before commit, so it is the one
            // showing when the tab was pressed.
            Fragment fragment_alert = getFragmentManager().findFragmentById(R.id.activity_main_container);
            if (fragment_alert instanceof AlertFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof WebsiteFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof TimerFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof SettingFragment) {
                transaction.hide(fragment_alert);
            }
            transaction.addToBackStack(NotificationFragment.class.getSimpleName());
            // Allows committing after state has been saved instead of throwing; the change is then
            // lost if the activity is recreated.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same pattern as openNotificationFragment, but hides the toolbar for the full-screen website.
     */
    private void openWebsitetFragment() {
        WebsiteFragment fragment = (WebsiteFragment) getFragmentManager().findFragmentByTag(WebsiteFragment.class.getSimpleName());
        if (fragment == null) {
            clearBackStackEntry();
            toolbar.setVisibility(View.GONE);
            WebsiteFragment websiteFragment = new WebsiteFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.activity_main_container, websiteFragment, WebsiteFragment.class.getSimpleName());
            // Records the add and the hide below together so one pop brings the previous screen
            // back.
            transaction.addToBackStack(WebsiteFragment.class.getSimpleName());
            Fragment fragment_alert = getFragmentManager().findFragmentById(R.id.activity_main_container);
            if (fragment_alert instanceof AlertFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof NotificationFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof TimerFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof SettingFragment) {
                transaction.hide(fragment_alert);
            }

            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same add-hide-push pattern for the timer screen, with the toolbar shown; a timer screen that
     * already exists is left as is.
     */
    private void openTimerFragment() {
        TimerFragment fragment = (TimerFragment) getFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName());
        if (fragment == null) {
            clearBackStackEntry();
            toolbar.setVisibility(View.VISIBLE);
            TimerFragment timerFragment = new TimerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.activity_main_container, timerFragment, TimerFragment.class.getSimpleName());
            transaction.addToBackStack(TimerFragment.class.getSimpleName());
            Fragment fragment_alert = getFragmentManager().findFragmentById(R.id.activity_main_container);
            if (fragment_alert instanceof AlertFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof NotificationFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof WebsiteFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof SettingFragment) {
                transaction.hide(fragment_alert);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same add-hide-push pattern for the settings screen; nothing happens if it already exists.
     */
    private void openSettingtFragment() {
        SettingFragment fragment = (SettingFragment) getFragmentManager().findFragmentByTag(SettingFragment.class.getSimpleName());
        if (fragment == null) {
            clearBackStackEntry();
            toolbar.setVisibility(View.VISIBLE);
            SettingFragment settingFragment = new SettingFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.activity_main_container, settingFragment, SettingFragment.class.getSimpleName());
            transaction.addToBackStack(SettingFragment.class.getSimpleName());
            Fragment fragment_alert = getFragmentManager().findFragmentById(R.id.activity_main_container);
            if (fragment_alert instanceof AlertFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof NotificationFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof WebsiteFragment) {
                transaction.hide(fragment_alert);
            } else if (fragment_alert instanceof TimerFragment) {
                transaction.hide(fragment_alert);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * For registered users, back with stacked screens pops one entry and resets the help screen's
     * header, check-in row and wake lock; with no stacked screens it exits if the help screen
     * exists or opens it otherwise. For unregistered users, any back stack entry finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {

        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
            toolbar.setVisibility(View.VISIBLE);
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                BluetoothFragment bluetoothFragment = (BluetoothFragment) getFragmentManager().findFragmentByTag(BluetoothFragment.class.getSimpleName());

                // A visible Bluetooth screen is simply popped, without touching help screen state
                // or tab focus.
                if (bluetoothFragment != null && bluetoothFragment.isVisible())
                    getFragmentManager().popBackStack();
                else {
                    AlertFragment alertFragment = (AlertFragment) getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                    if (alertFragment != null) {

                        // Refreshes the help screen's check-in row from the setting, since
                        // settings may have changed it while another screen was on top.
                        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_CHECKIN_SYNC", false)) {
                            alertFragment.getLlCheckIn().setVisibility(View.VISIBLE);
                        } else {
                            alertFragment.getLlCheckIn().setVisibility(View.GONE);
                        }
                        setToolbarText(getString(R.string.page_help));
                    }

                    // Visibility is checked before the pop below runs, so the wake lock is only
                    // adjusted when the help screen is already showing.
                    if (alertFragment != null && alertFragment.isVisible()) {

                        // With the disable-lock setting on, the wake lock is acquired; with it
                        // off, it is released only if held, since releasing an unheld lock throws.
                        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_DISABLE_LOCK_SYNC", false)) {
                            if (getWakeLock() != null) {
                                getWakeLock().acquire();
                            }
                        } else {
                            if (getWakeLock() != null && getWakeLock().isHeld()) {
                                getWakeLock().release();
                            }
                        }
                    }

                    // Pops only the top entry; the home tab is then selected even if another
                    // pushed screen remains.
                    getFragmentManager().popBackStack();
                    clearFocusButton();
                    setFocusButton(btnHome);
                }
            } else {
                AlertFragment alertFragment = (AlertFragment) getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                // With no stacked screens and the help screen present, the default behaviour
                // finishes the activity.
                if (alertFragment != null) {
                    super.onBackPressed();
                } else {
                    openAlertFragment();
                }
            }
        } else {

            // Unregistered users leave the app on back when a pushed screen, such as the launch
            // website, is showing.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Every control is debounced against the shared mLastClickTime, then selects its tab and opens
     * its screen; home and back pop the stack, info opens a custom tab, refresh rescans Bluetooth.
     */
    @Override
    public void onClick(View v) {

        if (v == btnNotification) {

            // A second tap within Const.MAX_CLICK_INTERVAL milliseconds of the previous accepted
            // tap is ignored, protecting the fragment transactions from double taps.
            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            imgInfo.setVisibility(View.GONE);
            setFocusButton(btnNotification);
            openNotificationFragment();

        } else if (v == btnSettings) {

            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The info icon is shown only for the settings tab.
            imgInfo.setVisibility(View.VISIBLE);
            setFocusButton(btnSettings);
            openSettingtFragment();

        } else if (v == btnWebsite) {

            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            imgInfo.setVisibility(View.GONE);
            setFocusButton(btnWebsite);
            openWebsitetFragment();

        } else if (v == btnTimer) {

            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            imgInfo.setVisibility(View.GONE);
            setFocusButton(btnTimer);
            openTimerFragment();

        } else if (v == btnHome) {

            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            imgInfo.setVisibility(View.GONE);

            // For registered users home pops one stacked screen to return to the help screen, or
            // opens the help screen when nothing is stacked.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
                setFocusButton(btnHome);
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    // The header is reset here because popping alone does not update it.
                    setToolbarText(getString(R.string.page_help));
                } else {
                    openAlertFragment();
                }

            } else {
                setFocusButton(btnHome);

                // Unregistered users always end on the help screen, popping one entry first when
                // the stack has any.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    openAlertFragment();
                } else {
                    openAlertFragment();
                }
            }

        } else if (v == imgBack) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The back arrow pops one screen and does nothing when the stack is empty.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
        } else if (v == imgInfo) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.enableUrlBarHiding();
            builder.setToolbarColor(ContextCompat.getColor(this, R.color.color_blue));
            CustomTabsIntent customTabsIntent = builder.build();
            // NO_HISTORY keeps the page out of the task history, and NEW_TASK lets the tab start
            // as its own task.
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(this, Uri.parse("http://www.alert-home.example/"));


        } else if (v == imgRefrsh) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < Const.MAX_CLICK_INTERVAL) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Refresh only acts while the Bluetooth screen is visible.
            BluetoothFragment bluetoothFragment = (BluetoothFragment) getFragmentManager().findFragmentByTag(BluetoothFragment.class.getSimpleName());

            if (bluetoothFragment != null && bluetoothFragment.isVisible())
                bluetoothFragment.discoverBluetoothDevice();
        }
    }

    /**
     * Lets fragments set the header text, since the toolbar title itself is disabled.
     */
    public void setToolbarText(String title) {
        tvHeader.setText(title);
    }

    /**
     * Clears all five tabs first, so exactly one ends up selected, the given button.
     */
    private void setFocusButton(ImageButton btn) {
        btnNotification.setSelected(false);
        btnWebsite.setSelected(false);
        btnSettings.setSelected(false);
        btnTimer.setSelected(false);
        btnHome.setSelected(false);
        btn.setSelected(true);
    }

    /**
     * Leaves no tab selected; onBackPressed follows it with setFocusButton.
     */
    public void clearFocusButton() {
        btnNotification.setSelected(false);
        btnWebsite.setSelected(false);
        btnSettings.setSelected(false);
        btnTimer.setSelected(false);
        btnHome.setSelected(false);
    }

    /**
     * Same result as setFocusButton(btnHome), kept public for callers outside this class.
     */
    public void SosFocusButton() {
        btnNotification.setSelected(false);
        btnWebsite.setSelected(false);
        btnSettings.setSelected(false);
        btnTimer.setSelected(false);
        btnHome.setSelected(true);
    }

    /**
     * Passes the error code through arguments, so the dialog can rebuild itself from them.
     */
    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /**
     * Called when the error dialog closes, allowing a later connection failure to be resolved
     * again.
     */
    public void onDialogDismissed() {
        mResolvingError = false;
    }

    /**
     * Static with an empty constructor so the framework can recreate it; it reads its error code
     * from arguments only.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds the standard Play Services error dialog, whose result returns with
            // REQUEST_RESOLVE_ERROR to onActivityResult.
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        /**
         * Clears the resolving flag on the hosting activity when the dialog goes away.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MainActivity) getActivity()).onDialogDismissed();
        }
    }

    /**
     * After a resolution attempt the flag is cleared, and a successful one starts a new connection
     * unless one is already connecting or connected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                if ((!mGoogleApiClient.isConnecting()) && (!mGoogleApiClient.isConnected())) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }


    /**
     * With remote trigger on and the user registered, volume-up press sends a headset event to the
     * help screen, preferring the top fragment and falling back to a tag lookup; other keys and
     * cases get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false) &&
                SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {

                    case KeyEvent.KEYCODE_VOLUME_UP:
                        Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_main_container);
                        if (fragment instanceof AlertFragment) {
                            ((AlertFragment) fragment).getHeadsetEvent();
                        } else {
                            AlertFragment alertFragment = (AlertFragment)
                                    getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                            if (alertFragment != null)
                                alertFragment.getHeadsetEvent();
                        }
                        // Volume-up is consumed even when no help screen exists, so the volume
                        // does not change while the feature is on.
                        return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Same gating as onKeyDown, but for Enter on release, typically from a connected remote; it is
     * consumed whether or not a help screen exists.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false) &&
                SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {

                    case KeyEvent.KEYCODE_ENTER:

                        Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_main_container);
                        if (fragment instanceof AlertFragment) {
                            ((AlertFragment) fragment).getHeadsetEvent();
                        } else {
                            AlertFragment alertFragment = (AlertFragment)
                                    getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                            if (alertFragment != null)
                                alertFragment.getHeadsetEvent();
                        }
                        return true;
                }
            }
            return super.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }


    /**
     * Runs only with an internet connection; expects a JSON body whose data object has success and
     * versioncode, and prompts when the installed versionCode is lower. Example: installed 12,
     * server 14, prompt not yet shown in this session, so the dialog appears and the application
     * flag turns off further prompts.
     */
    private void showUpdateVersionDialog() {
        if (Utils.isInternetAvail(this)) {

            RestClient.getInstance().getApiService().getAppVersion(new RetrofitCallback<Response>() {
                @Override
                public void success(Response response, RestError restError) {
                    String res = Utils.getStringFromResponse(response);

                    try {
                        JSONObject jsonSetting = new JSONObject(res).getJSONObject("data");
                        boolean issuccess = jsonSetting.getBoolean("success");
                        if (issuccess) {
                            int latestversioncode = jsonSetting.getInt("versioncode");

                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            int appverCode = pInfo.versionCode;

                            // The application-level flag limits the prompt to once per application
                            // session, however many times this activity is created.
                            if (appverCode < latestversioncode && SosApplication.getInstance().isShowVersionUpdate()) {
                                SosApplication.getInstance().setShowVersionUpdate(false);
                                displayVersionUpdateDialog(MainActivity.this.getString(R.string.app_name), MainActivity.this.getString(R.string.alert_version_update));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A failed request only logs; the user sees nothing.
                @Override
                public void failure(RestError restError) {
                    WriteLog.E(MainActivity.class.getSimpleName(), "error");
                }
            });
        }
    }


    /**
     * Full-width dialog with a transparent window background so the layout's own shape shows; OK
     * opens the app's store page.
     */
    private void displayVersionUpdateDialog(String title, String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvok = (TextView) dialog.findViewById(R.id.dialog_setting_btnBack);
        TextView tvtitle = (TextView) dialog.findViewById(R.id.dialog_setting_tvtile);
        TextView tvdesc = (TextView) dialog.findViewById(R.id.dialog_setting_tvmessage);

        tvok.setText("Ok");
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/montserrat_light.ttf");
        tvtitle.setText(title);
        tvdesc.setText(message);

        tvdesc.setTypeface(face);

        tvok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the store page can fail when no app handles the link; the user then gets
                // a toast, and the dialog is dismissed either way.
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dratetix"));
                    startActivity(viewIntent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same dialog layout as the update prompt; OK closes it, runs the deferred version check and
     * stores that the info was shown so later launches skip it.
     */
    private void displayAppInfoDialog(String title, String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvok = (TextView) dialog.findViewById(R.id.dialog_setting_btnBack);
        TextView tvtitle = (TextView) dialog.findViewById(R.id.dialog_setting_tvtile);
        TextView tvdesc = (TextView) dialog.findViewById(R.id.dialog_setting_tvmessage);

        tvok.setText("Ok");
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/montserrat_light.ttf");
        tvtitle.setText(title);
        tvdesc.setText(message);

        tvdesc.setTypeface(face);

        tvok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showUpdateVersionDialog();
                // Written synchronously with commit, so the flag is on disk before the next launch
                // reads it.
                SosApplication.getInstance().getSharedPreferences().edit().putBoolean("PREF_SHOWWEARINFO", false).commit();
            }
        });

        dialog.show();
    }

    /**
     * Releases the speech recognizer created in init.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sr != null)
            sr.destroy();
    }
}
