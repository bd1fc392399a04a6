package app.feature;

import android.content.Context;

import d.h.b.d.r.c_2;
import d.h.b.d.r.g_2;
import d.h.c.y.k_2;
import d.h.c.y.m_2;

/**
 * The single instance is created on the first getInstance call.
 */
public class RemoteConfigManager {

    public static RemoteConfigManager instance = null;
    public k_2 remoteConfig;
    /**
     * Static and true until a fetch succeeds, so the captcha shows when config is unavailable.
     */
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
        // Only the first call sets things up; later calls, even with another context, do nothing.
        if (remoteConfig == null) {
            remoteConfig = k_2.g();

            m_2 configSettings =
                    new m_2.b_2()
                            .e(30000L)
                            .c();
            remoteConfig.u(configSettings);

            final RemoteConfigManager thisInstance = this;
            // fetch and, on success, activate and read the captcha flag
            remoteConfig.c(0L).b(new c_2<Void>() {
                @Override
                public void a(g_2<Void> task) {
                    if (task.o()) {
                        remoteConfig.a();
                        onConfigFetched(thisInstance);
                    }
                }

            });
            appContext = context;
        }
    }

    public static void onConfigFetched(RemoteConfigManager instance) {
        instance.fetchCaptchaFlag();
    }

    public final void fetchCaptchaFlag() {
        // Only the exact string "false" turns the captcha off; any other value keeps it on.
        showCaptcha = !remoteConfig.i("show_captcha").equals("false");
    }
}
