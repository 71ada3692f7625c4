package com.dratetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dratetix.retrofit.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric as the phone would, from the manifest's launcher activity, and
 * prints what the first screen shows. Not part of the test suite; run it with
 * mvn -B -q test -Dtest=StartApp [-Dsos.server.url=http://127.0.0.1:8080 -Dsos.number=+44@7700900123]
 * The server setting defaults to the stand-in server on this machine, port 8080.
 * With sos.number it also registers that number and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty(RestClient.SERVER_URL_PROPERTY) == null)
            System.setProperty(RestClient.SERVER_URL_PROPERTY, "http://127.0.0.1:8080");
        Context context = RuntimeEnvironment.getApplication();
        // A phone has an ANDROID_ID, which Robolectric leaves unset.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e1b2d4c67");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);

        String number = System.getProperty("sos.number");
        if (number != null && activity.findViewById(R.id.activity_home_btnVerify) != null) {
            String[] parts = number.split("@");
            ((EditText) activity.findViewById(R.id.activity_home_phone)).setText(parts[0]);
            ((EditText) activity.findViewById(R.id.activity_home_etnumber)).setText(parts[1]);
            ((CheckBox) activity.findViewById(R.id.activity_login_chkterms)).setChecked(true);
            activity.findViewById(R.id.activity_home_btnVerify).performClick();
            Activity home = activity;
            Intent[] next = new Intent[1];
            // Ends on the next screen, or on a message other than the app's own "Please wait" dialog.
            TestServer.idleUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null
                    || (ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
            if (next[0] != null) {
                activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView(), "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("  [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "(" + textView.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
