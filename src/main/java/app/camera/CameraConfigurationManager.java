/*
 * Chooses the camera preview size from the screen size and applies it to the camera.
 * initFromCamera must run first. It stores the preview format, the screen size and the chosen
 * camera resolution. applyParameters then writes that resolution back together with flash off and
 * a 90 degree display turn. The size is chosen by parsing the camera's comma-separated "WxH" list
 * and taking the closest entry, with a size derived from the screen when no entry can be read.
 */
package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.regex.Pattern;

/**
 * Reads the screen and camera resolutions once and applies the preview parameters on every open.
 * The camera resolution is chosen for the screen in landscape terms, and the display is turned 90
 * degrees for the portrait layout.
 */
public final class CameraConfigurationManager {

    public static final String TAG = CameraConfigurationManager.class.getSimpleName();

    /**
     * Splits a size list such as 176x144,320x240,640x480 into its entries.
     */
    public static final Pattern COMMA_PATTERN = Pattern.compile(",");

    public final Context context;
    /**
     * Both points are null until initFromCamera runs, and applyParameters reads cameraResolution.
     */
    public Point screenResolution;
    public Point cameraResolution;
    public int previewFormat;
    public String previewFormatString;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the values the app needs from the camera.
     */
    public void initFromCamera(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // The format values are only kept for the getters. Nothing in this class changes them.
        previewFormat = parameters.getPreviewFormat();
        previewFormatString = parameters.get("preview-format");
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // The width and height follow the current orientation, so a portrait phone reports a width
        // smaller than its height.
        screenResolution = new Point(display.getWidth(), display.getHeight());

        // Preview sizes are listed in landscape, so a portrait screen is compared with its sides
        // swapped.
        Point screenResolutionForCamera = new Point(screenResolution.x, screenResolution.y);
        // For example, a 1080x1920 portrait screen is compared as 1920x1080.
        if (screenResolution.x < screenResolution.y) {
            screenResolutionForCamera.x = screenResolution.y;
            screenResolutionForCamera.y = screenResolution.x;
        }
        cameraResolution = getCameraResolution(parameters, screenResolutionForCamera);
    }

    /**
     * Sets the preview size, turns the flash off and rotates the display for portrait.
     */
    public void applyParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // Needs initFromCamera to have run, or cameraResolution is still null here.
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        parameters.set("flash-mode", "off");
        camera.setDisplayOrientation(90);
        // None of the parameter changes take effect until this single setParameters call.
        camera.setParameters(parameters);
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    public String getPreviewFormatString() {
        return previewFormatString;
    }

    /**
     * Falls back to the screen size rounded down to a multiple of 8 when the camera lists no
     * usable size.
     */
    public static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {
        String previewSizeValueString = parameters.get("preview-size-values");
        // saw this on Xperia
        if (previewSizeValueString == null) {
            // The value from the singular key goes through the same parsing as the list.
            previewSizeValueString = parameters.get("preview-size-value");
        }

        Point cameraResolution = null;

        if (previewSizeValueString != null) {
            cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);
        }

        // For a 1925x1083 screen the fallback is 1920x1080, because shifting right and then left
        // by 3 clears the low three bits.
        if (cameraResolution == null) {
            // Ensure that the camera resolution is a multiple of 8, as the screen may not be.
            cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
        }

        return cameraResolution;
    }

    /**
     * Picks the "WxH" entry closest to the screen by the sum of the side differences; an exact
     * match ends the search.
     */
    public static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        // Entries with no 'x' or with sides that are not numbers are skipped.
        for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {

            previewSize = previewSize.trim();
            int dimPosition = previewSize.indexOf('x');
            if (dimPosition < 0) {
                continue;
            }

            int newX;
            int newY;
            try {
                newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
            } catch (NumberFormatException nfe) {
                continue;
            }

            // For a 1920x1080 screen, 1280x720 scores 640+360=1000 and 1920x1088 scores 0+8=8, so
            // 1920x1088 wins.
            int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
            // A difference of zero ends the loop, since no later entry can beat it.
            if (newDiff == 0) {
                bestX = newX;
                bestY = newY;
                break;
            } else if (newDiff < diff) {
                bestX = newX;
                bestY = newY;
                diff = newDiff;
            }
        }

        // Returns null when nothing usable was parsed, which makes getCameraResolution use its
        // fallback.
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }
        return null;
    }

}
