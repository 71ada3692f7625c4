package com.dratetix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dratetix.common.Const;
import com.dratetix.common.Utils;

/**
 * Takes a headset's media-button press on phones below SDK 21: the help screen toggles the SOS
 * when MainActivity is in front, else AudioHeadSetService does.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                Intent trigger = new Intent();
                trigger.setAction(Utils.isActivityRunning(context) ? "SOS_TRIGGER" : Const.SERVICE_SOS_BOARDCAST);
                context.sendBroadcast(trigger);
            }
        }
    }
}
