/*
 * Keeps the activity screen on for 30 seconds at a time. startTimeout sets the keep-screen-on flag
 * and schedules a ScreenFlagReleaser, and calling it again restarts the countdown. The constructor
 * starts the first period, and shutdown stops the countdown and the executor.
 */
package app.scanner;

import android.app.Activity;
import android.view.WindowManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ScreenOnTimer {
    public final Activity activity;
    /**
     * A single daemon thread runs the release task without keeping the process alive.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

    public ScheduledFuture<?> timeoutTask = null;

    public ScreenOnTimer(Activity activity) {
        this.activity = activity;
        startTimeout();
    }

    public final void cancelTimeout() {
        if (timeoutTask != null) {
            // true interrupts the task if it is already running.
            timeoutTask.cancel(true);
            timeoutTask = null;
        }
    }

    public void startTimeout() {
        cancelTimeout();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        timeoutTask = executor.schedule(new ScreenFlagReleaser(activity), 30L, TimeUnit.SECONDS);
    }

    public void shutdown() {
        cancelTimeout();
        // After shutdown, startTimeout throws RejectedExecutionException; the screen flag is left
        // as it is.
        executor.shutdown();
    }

    public static final class DaemonThreadFactory implements ThreadFactory {
        public DaemonThreadFactory() {}
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    }
}
