/*
 * Static helpers that the screens, services and receivers call with their own Context. They cover
 * reading a Retrofit answer body, connectivity, contact lookup and insert, alert notifications,
 * calls and SMS, watch data items and widget redraw broadcasts. Alert notifications are also saved
 * through SosApplication's DatabaseHelper, so SosApplication.onCreate must have run first. The
 * watch senders all write a data item at the same Const.PATH and differ only in which keys they
 * put. Each one goes through sendToWatch, which drops the item unless the Wearable API is
 * connected.
 */
package com.dratetix.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.views.MainActivity;
import com.dratetix.widget.SOSWidget;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit.client.Response;

/**
 * Helpers shared by the screens, services and receivers: server answers, network, dialogs,
 * contacts, notifications, calls, SMS, the watch and the home-screen widget.
 */
public class Utils {

    /**
     * Channel that alert notifications post to on SDK 26 and up; the builder is given it on every
     * version, and NotificationCompat ignores it on older ones.
     */
    private static final String CHANNEL_ID = "sos_alert";

    /**
     * The body of a server answer as text, "" when there is none.
     */
    public static String getStringFromResponse(Response response) {
        StringBuilder sb = new StringBuilder();
        if (response == null || response.getBody() == null)
            return "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in(), "UTF-8"));
            String line;
            // Lines are appended without their line breaks, so a body of "a", newline, "b" comes
            // back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (Exception e) {
            // A read error is only printed, and whatever was read before it is returned, possibly
            // "".
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean isInternetAvail(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is the default, which counts as offline; a
        // network that is still connecting also gives false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void displayDialogNormalMessage(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static boolean contactExists(Context context, String number) {
        // PhoneLookup matches numbers the way the contacts app does, so the query only needs the
        // _ID column to count the matching rows.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        // A null cursor counts as no match.
        if (cursor == null)
            return false;
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public static void addContact(String name, String number, Context context) {
        // The three inserts run as one batch: a raw contact with no account, then a name row and a
        // mobile-number row whose RAW_CONTACT_ID is back-referenced to the result at index 0, so
        // the raw contact insert must stay first.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        try {
            // A failed batch is only printed; the caller is not told whether the contact was
            // added.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the notification, whose tap opens the notification list, and records it there as an
     * alert.
     */
    public static void sendAlertnotification(Context context, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves it as it is, so this can run on every
        // alert; below SDK 26 there are no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // The extra lets MainActivity know it was opened from a notification; SINGLE_TOP reuses an
        // instance already on top instead of stacking another.
        intent.putExtra("ISFROMNOTIFICATION", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // now is the pending intent's request code, the notification id and the stored time, so
        // alerts in different milliseconds get their own notifications instead of replacing each
        // other; the int casts keep only the low 32 bits.
        long now = System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) now, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.helpme_pink)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify((int) now, builder.build());
        // Stored with the same time as the posted notification, so the list and the tray agree.
        SosApplication.getInstance().getDatabaseHelper().insertNotification(text, Const.TYPE_ALERT, now);
    }

    /**
     * Calls the stored call number when the auto-call setting is on.
     */
    public static void makeCall(SosApplication sosApplication, Context context) {
        String number = sosApplication.getSharedPreferences().getString(Const.PREF_SECONDARYCONTACT, "");
        if (sosApplication.getSharedPreferences().getBoolean(Const.PREF_SETTING_AUTOCALL_SYNC, false) && !TextUtils.isEmpty(number)) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            // NEW_TASK is needed because the context can be a service or receiver rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_CALL needs the call permission; without it startActivity throws
            // SecurityException, which is only printed so the caller's SOS flow goes on.
            try {
                context.startActivity(intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public static void sendSMS(String number, String text, Context context) {
        // No sent or delivery intents are passed, so whether the text went out is not reported;
        // context is not read here.
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }

    public static void sendSMSForCheck(String number, String text, Context context) {
        sendSMS(number, text, context);
    }

    public static void sendSMSForTimerSync(String number, String text) {
        // The null context is fine because sendSMS never reads it.
        sendSMS(number, text, null);
    }

    public static void sendMessageforHelp(int buttonState, int count, GoogleApiClient googleApiClient) {
        // Each put at this one path replaces the data item the watch last saw, so state and count
        // must be sent together every time.
        PutDataMapRequest request = PutDataMapRequest.create(Const.PATH);
        request.getDataMap().putInt(Const.BUTTON_STATE_KEY, buttonState);
        request.getDataMap().putInt(Const.COUNT_KEY, count);
        // The help flag marks this item as a help press, which sync items lack.
        request.getDataMap().putBoolean(Const.BUTTON_STATEFLAG, true);
        sendToWatch(request, googleApiClient);
    }

    public static void sendMessageforSync(int buttonState, int count, GoogleApiClient googleApiClient) {
        PutDataMapRequest request = PutDataMapRequest.create(Const.PATH);
        request.getDataMap().putInt(Const.BUTTON_STATE_KEY, buttonState);
        request.getDataMap().putInt(Const.COUNT_KEY, count);
        sendToWatch(request, googleApiClient);
    }

    public static void sendMessageforCANCEL(int buttonState, int count, boolean isCancel, GoogleApiClient googleApiClient) {
        PutDataMapRequest request = PutDataMapRequest.create(Const.PATH);
        request.getDataMap().putInt(Const.BUTTON_STATE_KEY, buttonState);
        request.getDataMap().putInt(Const.COUNT_KEY, count);
        // Cancel items carry the cancel flag in place of the help flag.
        request.getDataMap().putBoolean(Const.BUTTON_CANCEL, isCancel);
        sendToWatch(request, googleApiClient);
    }

    public static void sendMessageforRegister(boolean isRegister, GoogleApiClient googleApiClient) {
        PutDataMapRequest request = PutDataMapRequest.create(Const.PATH);
        // Registration items carry only the register flag, with no state or count.
        request.getDataMap().putBoolean(Const.IS_REGISTER_KEY, isRegister);
        sendToWatch(request, googleApiClient);
    }

    /**
     * Only a client with the Wearable API connected reaches a watch.
     */
    private static void sendToWatch(PutDataMapRequest request, GoogleApiClient googleApiClient) {
        // hasConnectedApi is false while the client is not connected, so items sent then are
        // dropped, not queued.
        if (googleApiClient != null && googleApiClient.hasConnectedApi(Wearable.API))
            Wearable.DataApi.putDataItem(googleApiClient, request.asPutDataRequest());
    }

    /**
     * Redraws every SOS widget in the given button status (1 blue, 3 green, 4 pink).
     */
    public static void updateAppWidgetStatus(Context context, int status) {
        Intent intent = new Intent(context, SOSWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Every widget id of the SOSWidget provider goes with the status, so all placed widgets
        // redraw together.
        intent.putExtra(Const.WIDGET_IDS_KEY, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SOSWidget.class)));
        intent.putExtra(Const.WIDGET_BUTTON_STATUS_KEY, status);
        context.sendBroadcast(intent);
    }

    /**
     * Redraws every SOS widget from the stored state.
     */
    public static void updateAppWidgetRemoteTrigger(Context context) {
        Intent intent = new Intent(context, SOSWidget.class);
        // Unlike updateAppWidgetStatus, no ids or status are attached.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The match is by the service's full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Whether MainActivity is in front.
     */
    public static boolean isActivityRunning(Context context) {
        // Reads the flag that activityResumed and activityPaused set; the context is not used.
        return SosApplication.isActivityVisible();
    }

    public static String getNotificationDateTime(long millis) {
        // hh is the 12-hour clock, so 13:05 prints as 01:05 PM after the day, the short month name
        // and the year, with month names in the default locale.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    public static String getCurrentDateInSpecificFormat(long millis) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(millis));
    }
}
