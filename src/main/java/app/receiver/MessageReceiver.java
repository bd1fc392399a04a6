package app.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.feature.AchievementQueue;
import app.prefs.AppHelper;
import app.prefs.StringCipher;

public class MessageReceiver extends BroadcastReceiver {
    public Activity activity;

    public MessageReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String access_token = extras.getString("access_token");

        String K = "YOUR_AES_KEY";

        // Only show the message when the broadcast carries the stored access token
        String v = AppHelper.getStringPref(context, "keyCWC_access_token", "");
        if(StringCipher.decryptAes(K, v).equals(access_token)) {
            String msg = extras.getString("msg");
            AchievementQueue.showAchievementToastNow(activity, msg);

        }

    }
}
