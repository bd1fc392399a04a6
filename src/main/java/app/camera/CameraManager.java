package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it.
 */
public final class CameraManager {

    public static final int sdkVersion;
    static {
        int sdkInt;
        try {
            // Build.VERSION.SDK is a string. An unparseable value is treated as a very new
            // version.
            sdkInt = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            // Just to be safe
            sdkInt = 10000;
        }
        sdkVersion = sdkInt;
    }

    public String flashMode = null;
    public String focusMode = null;

    public final Context context;
    public final CameraConfigurationManager configManager;
    public Camera camera;
    /**
     * Process-wide instance. init keeps the first Context and ignores later ones, and getInstance
     * returns null before init.
     */
    public static CameraManager instance;
    public boolean parametersSet;
    public boolean previewing;

    public final boolean oneShotPreview;
    public final PreviewCallbackHandler previewCallback;
    public final AutoFocusHandler autoFocusCallback;

    public Rect framingRect;
    public Rect previewRect;
    public Rect secondaryRect;

    /**
     * Initializes this static object with the Context of the calling Activity.
     *
     * @param context_
     *            The Context of the Activity that is using the
     *            CameraManager.
     */
    public static void init(Context context_) {
        if (instance == null) {
            instance = new CameraManager(context_);
        }
    }

    /**
     * Gets the CameraManager singleton instance.
     *
     * @return A reference to the CameraManager singleton.
     */
    public static CameraManager getInstance() {
        return instance;
    }

    public CameraManager(Context context_) {

        this.context = context_;
        this.configManager = new CameraConfigurationManager(context);

        // Above SDK 3 a one-shot callback is registered per frame request instead of a persistent
        // one.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
            oneShotPreview = true;
        } else {
            oneShotPreview = false;
        }

        previewCallback = new PreviewCallbackHandler(configManager,
                oneShotPreview);
        autoFocusCallback = new AutoFocusHandler();
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @param holder
     *            The surface object which the camera will draw preview frames
     *            into.
     * @throws IOException
     *             Indicates the camera driver failed to open.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // A no-op while a camera is already open. A null from Camera.open is turned into
        // IOException.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException();
            }
            camera.setPreviewDisplay(holder);

            // initFromCamera runs once per manager, even across close and reopen; applyParameters
            // runs on every open.
            if (!parametersSet) {

                parametersSet = true;
                configManager.initFromCamera(camera);
            }

            // These record the modes as the camera reports them before applyParameters.
            flashMode = camera.getParameters().getFlashMode();
            focusMode = camera.getParameters().getFocusMode();

            configManager.applyParameters(camera);
        }
    }

    /**
     * Closes the camera driver if still in use.
     */
    public void closeDriver() {
        if (camera != null) {
            ReleaseHelper.beforeRelease();

            camera.release();
            camera = null;
        }
    }

    /**
     * Asks the camera hardware to begin drawing preview frames to the screen.
     */
    public void startPreview() {
        try {
            // The previewing flag makes repeat calls no-ops. If startPreview throws, the flag
            // stays false.
            if (camera != null && !previewing) {
                camera.startPreview();
                previewing = true;
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            // Only the persistent-callback mode leaves a callback to clear. Both handlers are
            // detached so no frame or focus result is posted after stopping.
            if (!oneShotPreview) {
                camera.setPreviewCallback(null);
            }
            camera.stopPreview();
            previewCallback.setPreviewHandler(null, 0);
            autoFocusCallback.configure(null, 0);
            previewing = false;
        }
    }

    /**
     * A single preview frame will be returned to the handler supplied.
     *
     * @param handler
     *            The handler to send the message to.
     * @param message
     *            The what field of the message to be sent.
     */
    public void requestPreviewFrame(Handler handler, int message) {

        // Ignored unless previewing. In one-shot mode each frame needs a new request.
        if (camera != null && previewing) {
            previewCallback.setPreviewHandler(handler, message);
            try {
                if (oneShotPreview) {
                    camera.setOneShotPreviewCallback(previewCallback);
                }
                else {
                    camera.setPreviewCallback(previewCallback);
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Asks the camera hardware to perform an autofocus.
     *
     * @param handler
     *            The Handler to notify when the autofocus completes.
     * @param message
     *            The message to deliver.
     */
    public void requestAutoFocus(Handler handler, int message) {

        if (camera != null && previewing) {

            // The handler is set before autoFocus because the callback reads it.
            autoFocusCallback.configure(handler, message);
            try {
                camera.autoFocus(autoFocusCallback);
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Calculates a square crop rect in the left part of the screen and stores
     * its mirror on the right side in {@code secondaryRect}.
     *
     * @return The rectangle in screen coordinates.
     */
    public Rect computeCropRect() {
        // Unlike getFramingRect this is never cached, and each call overwrites secondaryRect. For
        // 1920x1080: halfMin = min(480, 270) = 270, leftOffset = 412 + 33 = 445, topOffset = 405,
        // giving (445,405,715,675); secondaryRect is (1205,405,1475,675).
        Point screenResolution = configManager.getScreenResolution();

        if(screenResolution==null) return null;

        if (camera == null) {
            return null;
        }

        int width = screenResolution.x;
        int height = screenResolution.y;
        
        int halfMin, halfMin2;

        int size = width*3/12;
        halfMin = size;
        halfMin2 = height*3/12;
        if(halfMin2 < halfMin) halfMin = halfMin2;

        int leftOffset = (width - halfMin)/4;
        leftOffset += (halfMin)/8;

        int topOffset = (height - halfMin) / 2;
        Rect framingRect_ = new Rect(
                    leftOffset, topOffset,
                    leftOffset+halfMin, topOffset+halfMin);

        secondaryRect = new Rect(
                screenResolution.x - halfMin - leftOffset, topOffset,
                screenResolution.x - leftOffset, topOffset+halfMin);

        return framingRect_;
    }

    /**
     * Returns the framing rect in screen coordinates, computed once.
     */
    public Rect getFramingRect() {
        // Computed once and then reused even if the screen resolution changes. For 1920x1080:
        // halfMin 270, topOffset 405, giving (0,135,960,810), the left half of the screen and 2.5
        // x halfMin tall.
        if (framingRect == null) {
            if (camera == null) {
                return null;
            }
            Point screenResolution = configManager.getScreenResolution();

            if(screenResolution==null) return null;

            int width = screenResolution.x;
            int height = screenResolution.y;

            int halfMin, halfMin2;

            int size = width*3/12;
            halfMin = size;
            halfMin2 = height*3/12;
            if(halfMin2 < halfMin) halfMin = halfMin2;

            int topOffset = (height - halfMin) / 2;
            framingRect = new Rect(
                    0, topOffset-halfMin,
                    screenResolution.x / 2, topOffset+halfMin*3/2);
        }

        return framingRect;
    }

    /**
     * Like {@link #getFramingRect} but coordinates are in terms of the preview frame,
     * not UI / screen.
     */
    public Rect getPreviewRect() {
        if (previewRect == null) {
            // getFramingRect must be non-null here, so a camera and screen resolution are required
            // on the first call.
            Rect rect = new Rect(getFramingRect());
            Point cameraResolution = configManager.getCameraResolution();
            Point screenResolution = configManager.getScreenResolution();
            // Screen x is scaled by camera y and screen y by camera x. Multiplying before dividing
            // avoids integer truncation. A screen of 1080x1920 with a camera of 1280x720 maps
            // (0,555,540,1230) to (0,370,360,820).
            rect.left = rect.left * cameraResolution.y / screenResolution.x;
            rect.right = rect.right * cameraResolution.y / screenResolution.x;
            rect.top = rect.top * cameraResolution.x / screenResolution.y;
            rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
            previewRect = rect;
        }

        return previewRect;
    }

    /**
     * A factory method to build the appropriate LuminanceSource object based on
     * the format of the preview buffers, as described by Camera.Parameters.
     *
     * @param data
     *            A preview frame.
     * @param width
     *            The width of the image.
     * @param height
     *            The height of the image.
     * @return A CroppedLuminanceSource instance.
     */
    public CroppedLuminanceSource buildLuminanceSource(byte[] data, int width,
                                                       int height) {
        Rect rect = getPreviewRect();
        int previewFormat = configManager.getPreviewFormat();
        String previewFormatString = configManager.getPreviewFormatString();

        // NV21 and NV16 are always accepted. Any other format, including YUY2, is accepted only
        // when the format string is "yuv420p"; otherwise the method throws.
        switch (previewFormat) {
            case ImageFormat.NV21:
            case ImageFormat.NV16:
                return new CroppedLuminanceSource(data, width, height,
                        rect.left, rect.top, rect.width(), rect.height());
            case ImageFormat.YUY2:
            default:
                if ("yuv420p".equals(previewFormatString)) {
                    return new CroppedLuminanceSource(data, width, height,
                            rect.left, rect.top, rect.width(), rect.height());
                }
        }
        throw new IllegalArgumentException("Unsupported picture format: "
                + previewFormat + '/' + previewFormatString);
    }

    /**
     * Returns false for a closed camera, a null mode or an unsupported mode. flashMode changes
     * only when the new mode is applied.
     */
    public boolean setFlashMode(String newMode) {
        if(camera != null && newMode!=null) {
            Camera.Parameters parameters = camera.getParameters();

            List<String> modes = parameters.getSupportedFlashModes();
            if(modes != null && modes.contains(newMode)) {
                parameters.setFlashMode(newMode);
                camera.setParameters(parameters);
                flashMode = newMode;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Holds the mode read at open or the last one set successfully. It is null before the first
     * open.
     */
    public String getFlashMode() {
    	return flashMode;
    }

}
