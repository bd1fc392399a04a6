/*
 * A lazily created singleton that sets up Firebase Remote Config once and derives the static
 * showCaptcha flag from the "show_captcha" key. init starts a fetch, and on success activates the
 * values and re-reads the flag; until then, or if the fetch fails, showCaptcha stays true.
 */
package app.feature;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigManager {

    public static RemoteConfigManager instance = null;
    public FirebaseRemoteConfig remoteConfig;
    public static boolean showCaptcha = true;
    public Context appContext;

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public boolean isShowCaptcha() {
        return showCaptcha;
    }

    public void init(Context context) {
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(30000L)
                            .build();
            remoteConfig.setConfigSettingsAsync(configSettings);

            // fetch and, on success, activate and read the captcha flag
            remoteConfig.fetch(0L).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        remoteConfig.activate();
                        fetchCaptchaFlag();
                    }
                }

            });
            // Set only on the first init, because later calls skip this block once remoteConfig
            // exists.
            appContext = context;
        }
    }

    public final void fetchCaptchaFlag() {
        // Any value other than exactly "false", including an empty string when the key is absent,
        // keeps the captcha shown.
        showCaptcha = !remoteConfig.getString("show_captcha").equals("false");
    }
}
