/*
 * Hosts one SurfaceView that shows a camera source's preview. A start needs two conditions.
 * startRequested is set by start, and surfaceReady is set by the surface callback. startIfReady
 * runs from start, surfaceCreated and onLayout, and opens the camera only once both conditions
 * hold. Errors go to an optional listener. Missing camera permission is only logged as an
 * analytics event.
 */
package money.com.cwinvoice.lib.barcodereader.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.scanner.vision.VisionCameraSource;
import app.prefs.Analytics;
import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    public Context context;
    public SurfaceView surfaceView;
    /**
     * Cleared after a successful start so later layout passes do not restart the camera.
     */
    public boolean startRequested;
    public boolean surfaceReady;
    public VisionCameraSource cameraSource;
    public GraphicOverlay graphicOverlay;
    public CameraErrorListener errorListener;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        startRequested = false;
        surfaceReady = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera source preview if SurfaceView is ready.
     * @throws IOException
     */
    public final void startIfReady() throws IOException {
        if (startRequested && surfaceReady) {
            // If this throws, startRequested stays true, so the next surfaceCreated or onLayout
            // tries again.
            cameraSource.start(surfaceView.getHolder());
            if (graphicOverlay != null) {
                Size size = cameraSource.getPreviewSize();
                // The overlay gets the shorter side as width and the longer as height with
                // rotation 0. For example, a 1280×720 preview becomes (720, 1280).
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                graphicOverlay.setPreviewSize(min, max, 0);
                graphicOverlay.clear();
            }
            startRequested = false;
        }
    }

    public class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // Set before calling startIfReady so that a start requested earlier can proceed now.
            surfaceReady = true;
            try {
                startIfReady();
            } catch (SecurityException e) {
                Analytics.logEvent(context, "surfaceCreated:無相機權限");
            } catch (IOException e) {
                reportError(e);
            } catch (RuntimeException e) {
                reportError(e);
                Analytics.logEvent(context, "surfaceCreated:開啟相機時發生錯誤");
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; the camera source is neither stopped nor released here.
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    }

    public interface CameraErrorListener {
        void onError(Exception e);
    }

    public void setOnCameraErrorListener(CameraErrorListener listener) {
        errorListener = listener;
    }

    public final void reportError(Exception exception) {
        // With no listener set, the error is dropped.
        if(errorListener != null) {
            errorListener.onError(exception);
        }
    }

    public final boolean isPortrait() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    public void release() {
        if(cameraSource != null) {
            cameraSource.release();
            // Nulling the field turns later stop and release calls into no-ops until a new source
            // is passed to start.
            cameraSource = null;
        }
    }

    public void start(VisionCameraSource cameraSource) throws IOException {
        // Passing null stops the current source before the field is replaced. The field then
        // becomes null, so nothing is started.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void start(VisionCameraSource cameraSource, GraphicOverlay graphicOverlay) throws IOException {
        // Like startWithOverlay, but errors are thrown to the caller.
        this.graphicOverlay = graphicOverlay;
        start(cameraSource);
    }

    public void startWithOverlay(VisionCameraSource cameraSource, GraphicOverlay graphicOverlay) {
        // Unlike the two-argument start, failures are sent to the listener instead of being
        // thrown.
        this.graphicOverlay = graphicOverlay;
        try {
            start(cameraSource);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void stop() {
        if (cameraSource != null) {
            // Stops without releasing, and the field keeps the source, so release is still needed
            // to free it.
            cameraSource.stop();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fallback size used when there is no source or it reports no preview size.
        int width = 320;
        int height = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // Swap width and height sizes when not in portrait
        if (!isPortrait()) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // Child height when fitting the preview to the layout width
        int childHeight = (int)(((float) layoutWidth / (float) height) * width);

        for (int i = 0; i < getChildCount(); ++i) {
            // Every child fills the whole layout, whatever the preview's aspect ratio.
            getChildAt(i).layout(0, 0, layoutWidth, layoutHeight);
        }

        try {
            // Layout is another retry point for a start that is still pending.
            startIfReady();
        } catch (SecurityException e) {
            Analytics.logEvent(context, "onLayout:無相機權限");
        } catch (IOException e) {
            reportError(e);
        } catch (RuntimeException e) {
            reportError(e);
            Analytics.logEvent(context, "onLayout:開啟相機時發生錯誤");
        }
    }
}
