/*
 * Shows a broadcast's message as an achievement toast on the activity it was created with, but
 * only if the broadcast's access token matches the stored one.
 */
package app.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.feature.AchievementQueue;
import app.feature.UserSession;

public class MessageReceiver extends BroadcastReceiver {
    public Activity activity;

    public MessageReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sender must attach extras; without them getExtras gives null and reading the token
        // throws.
        Bundle extras = intent.getExtras();
        String access_token = extras.getString("access_token");

        // Only show the message when the broadcast carries the stored access token, read as
        // UserSession reads it
        if(UserSession.getAccessToken(context).equals(access_token)) {
            String msg = extras.getString("msg");
            AchievementQueue.showAchievementToastNow(activity, msg);

        }

    }
}
