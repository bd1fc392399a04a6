/*
 * Turns the camera's preview stream into Frames for one detector. A Builder fills the fields, and
 * build attaches a FrameProcessingRunnable. start then opens and configures the camera through
 * createCamera under cameraLock and launches a processing thread. The preview callback passes each
 * filled buffer to setNextFrame, which parks it as the single pending frame; run wraps it with the
 * previewSize and rotation chosen at open time, detects it outside the frame lock and returns the
 * buffer to the camera. stop ends the thread before closing the camera, and release also frees the
 * detector, after which start still shows a preview but nothing is detected.
 */
package app.scanner.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera source for play-services-vision: opens android.hardware.Camera, shows the preview on a
 * SurfaceHolder and hands the preview frames to the Detector as Frames, on one processing thread.
 * A frame that arrives while the previous one is still being detected replaces the waiting one.
 * Built with the Builder; focus and flash modes the camera does not support are left as they are.
 */
public class VisionCameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public static final String TAG = VisionCameraSource.class.getSimpleName();

    /**
     * Largest difference between a preview and a picture aspect ratio that still counts as equal.
     */
    public static final float ASPECT_RATIO_TOLERANCE = 0.01f;

    /**
     * Needed by setRotation to reach the window manager; the Builder sets it.
     */
    public Context context;

    /**
     * Guards camera and processingThread across start, stop, setFlashMode and takePicture; the
     * frame hand-off uses FrameProcessingRunnable.lock instead.
     */
    public final Object cameraLock = new Object();

    // Guarded by cameraLock
    public Camera camera;

    /**
     * Read by createCamera on each start; when no camera has this facing, start throws
     * RuntimeException.
     */
    public int facing = CAMERA_FACING_BACK;

    /**
     * Rotation of the frames handed to the detector, as a Frame.ROTATION_* value.
     */
    public int rotation;

    /**
     * Written by createCamera and read by the processing thread to size each Frame, so it must
     * match the buffers made from it.
     */
    public Size previewSize;

    /**
     * These are targets, not demands: 30 fps becomes 30000 in selectPreviewFpsRange, and 1024x768
     * is matched to the nearest supported size.
     */
    public float requestedFps = 30.0f;
    public int requestedPreviewWidth = 1024;
    public int requestedPreviewHeight = 768;

    /**
     * Null leaves the camera's own mode; after createCamera both fields hold the modes the camera
     * actually uses.
     */
    public String focusMode = null;
    public String flashMode = null;

    /**
     * A new Thread is made on every start because a finished Thread cannot be restarted; the field
     * is null while stopped.
     */
    public Thread processingThread;
    /**
     * Made once by build and reused across start and stop. A source not made through Builder.build
     * has none, so start, stop and release need build first.
     */
    public FrameProcessingRunnable frameProcessor;

    /**
     * Preview buffers registered with the camera, mapped to the ByteBuffers that wrap them.
     */
    public Map<byte[], ByteBuffer> bytesToByteBuffer = new IdentityHashMap<>();

    /**
     * Every setter writes straight into one VisionCameraSource, so build returns that same
     * instance each time, and each further build replaces its frameProcessor.
     */
    public static class Builder {
        public final Detector<?> detector;
        public VisionCameraSource cameraSource = new VisionCameraSource();

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
            cameraSource.context = context;
        }

        /**
         * Without a detector the preview runs and no frame is detected.
         */
        public Builder(Context context) {
            this(context, null);
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public VisionCameraSource build() {
            cameraSource.frameProcessor = cameraSource.new FrameProcessingRunnable(detector);
            return cameraSource;
        }
    }

    /**
     * Called when the shutter opens.
     */
    public interface ShutterCallback {
        void onShutter();
    }

    /**
     * Receives the JPEG data of a picture.
     */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        // stop joins the processing thread first, so the detector is never released while
        // receiveFrame is running on it.
        synchronized (cameraLock) {
            stop();
            frameProcessor.release();
        }
    }

    /**
     * Opens the camera, starts the preview on the holder and starts sending frames to the
     * detector. Does nothing while a camera is already open.
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }

            // If createCamera throws, the assignment never happens, camera stays null and no
            // thread is started.
            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            // active must be set back to true before the thread starts, since stop left it false
            // and run would otherwise return at once. Frames that arrive before the thread runs
            // are simply held as pending.
            processingThread = new Thread(frameProcessor);
            frameProcessor.setActive(true);
            processingThread.start();
        }
    }

    /**
     * Stops the frame processing and closes the camera; start may be called again afterwards.
     */
    public void stop() {
        synchronized (cameraLock) {
            // Clearing active wakes run if it is waiting, so the join below cannot hang. The
            // processing thread never takes cameraLock, so joining while holding it does not
            // deadlock.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // Wait for the thread to finish so that no frame is processed after stop.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on release.");
                }
                processingThread = null;
            }

            // The buffers are dropped with the camera.
            bytesToByteBuffer.clear();

            // The camera is released only after the join, because the finally block in run still
            // hands buffers back to this camera.
            if (camera != null) {
                camera.stopPreview();
                // Removing the callback stops frames from reaching setNextFrame.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * The preview size chosen when the camera was opened, or null before that.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * The camera's flash mode after opening (null when it has no flash) or the last one set.
     */
    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Returns false when no camera is open or the mode is not supported.
     */
    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            // A null mode, a closed camera or a camera without flash modes all return false and
            // leave the flashMode field unchanged.
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> modes = parameters.getSupportedFlashModes();
                if (modes != null && modes.contains(mode)) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                    flashMode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Takes a picture; the preview starts again after the JPEG has been delivered.
     */
    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
        synchronized (cameraLock) {
            if (camera != null) {
                // Raw and postview callbacks are not requested; with no open camera nothing
                // happens and neither callback runs.
                Camera.ShutterCallback startCallback = shutter == null ? null : shutter::onShutter;
                camera.takePicture(startCallback, null, null, (data, cam) -> {
                    if (jpeg != null) {
                        jpeg.onPictureTaken(data);
                    }
                    // The camera stops its preview after taking a picture, so the preview is
                    // restarted here. The lock and the null check skip this when stop has closed
                    // the camera in the meantime.
                    synchronized (cameraLock) {
                        if (camera != null) {
                            camera.startPreview();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the camera of the requested facing and applies the preview size, frame rate, rotation,
     * focus and flash settings.
     */
    public Camera createCamera() {
        int requestedCameraId = getIdForRequestedCamera(facing);
        if (requestedCameraId == -1) {
            throw new RuntimeException("Could not find requested camera.");
        }
        Camera camera = Camera.open(requestedCameraId);

        // The result is null only when the camera lists no preview sizes at all. pictureSize is
        // null when no picture size shares an aspect ratio, and the camera's picture size is then
        // left as it is.
        SizePair sizePair = selectSizePair(camera, requestedPreviewWidth, requestedPreviewHeight);
        if (sizePair == null) {
            throw new RuntimeException("Could not find suitable preview size.");
        }
        Size pictureSize = sizePair.pictureSize;
        previewSize = sizePair.previewSize;

        int[] previewFpsRange = selectPreviewFpsRange(camera, requestedFps);
        // Null only when the camera reports no ranges.
        if (previewFpsRange == null) {
            throw new RuntimeException("Could not find suitable preview frames per second range.");
        }

        Camera.Parameters parameters = camera.getParameters();

        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        }
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        parameters.setPreviewFpsRange(
                previewFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                previewFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // NV21 must agree with the size computed in createPreviewBuffer and with the format given
        // to each Frame in run.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Runs before setParameters, so the JPEG rotation it writes into parameters takes effect
        // with the other settings.
        setRotation(camera, parameters, requestedCameraId);

        if (focusMode != null) {
            if (parameters.getSupportedFocusModes().contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            } else {
                Log.i(TAG, "Camera focus mode: " + focusMode + " is not supported on this device.");
            }
        }
        // The field now holds the mode the camera really uses.
        focusMode = parameters.getFocusMode();

        if (flashMode != null) {
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else {
                Log.i(TAG, "Camera flash mode: " + flashMode + " is not supported on this device.");
            }
        }
        // Null when the camera has no flash.
        flashMode = parameters.getFlashMode();

        // All settings are applied in one call; the callback and buffers are added afterwards,
        // once previewSize is final.
        camera.setParameters(parameters);

        // Four frame buffers: one being detected, one waiting and two for the camera to fill.
        camera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        camera.addCallbackBuffer(createPreviewBuffer(previewSize));
        camera.addCallbackBuffer(createPreviewBuffer(previewSize));
        camera.addCallbackBuffer(createPreviewBuffer(previewSize));
        camera.addCallbackBuffer(createPreviewBuffer(previewSize));

        return camera;
    }

    /**
     * Returns -1 when no camera has that facing.
     */
    public static int getIdForRequestedCamera(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Scans ids in order and returns the first match, so with two cameras of the same facing
        // the lower id is chosen.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the preview size closest to the requested one by the sum of the side differences.
     */
    public static SizePair selectSizePair(Camera camera, int desiredWidth, int desiredHeight) {
        List<SizePair> validPreviewSizes = generateValidPreviewSizeList(camera);

        SizePair selectedPair = null;
        int minDiff = Integer.MAX_VALUE;
        for (SizePair sizePair : validPreviewSizes) {
            Size size = sizePair.previewSize;
            // For the default 1024x768, 1280x720 scores 256+48 = 304, 800x600 scores 224+168 = 392
            // and 960x720 scores 64+48 = 112, so 960x720 wins. Ties keep the earlier size because
            // the test is strict, and an empty list returns null.
            int diff = Math.abs(size.getWidth() - desiredWidth) + Math.abs(size.getHeight() - desiredHeight);
            if (diff < minDiff) {
                selectedPair = sizePair;
                minDiff = diff;
            }
        }

        return selectedPair;
    }

    /**
     * A preview size with the picture size of the same aspect ratio, or null if there is none.
     */
    public static class SizePair {
        public Size previewSize;
        public Size pictureSize;

        public SizePair(Camera.Size previewSize, Camera.Size pictureSize) {
            // Copies the Camera.Size values into the vision Size type that the rest of the class
            // uses.
            this.previewSize = new Size(previewSize.width, previewSize.height);
            if (pictureSize != null) {
                this.pictureSize = new Size(pictureSize.width, pictureSize.height);
            }
        }
    }

    /**
     * Keeps the preview sizes that have a picture size of the same aspect ratio; if none has, all
     * preview sizes are kept without a picture size.
     */
    public static List<SizePair> generateValidPreviewSizeList(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        List<SizePair> validPreviewSizes = new ArrayList<>();
        for (Camera.Size previewSize : supportedPreviewSizes) {
            float previewAspectRatio = (float) previewSize.width / (float) previewSize.height;

            // Only the first matching picture size is kept for each preview size. For example,
            // 1280x720 (1.7778) pairs with 1920x1080 (1.7778) within the 0.01 tolerance, while 4:3
            // sizes (1.3333) do not.
            for (Camera.Size pictureSize : supportedPictureSizes) {
                float pictureAspectRatio = (float) pictureSize.width / (float) pictureSize.height;
                if (Math.abs(previewAspectRatio - pictureAspectRatio) < ASPECT_RATIO_TOLERANCE) {
                    validPreviewSizes.add(new SizePair(previewSize, pictureSize));
                    break;
                }
            }
        }

        // The fallback keeps the preview usable on cameras whose picture sizes match no preview
        // ratio, leaving the picture size unset.
        if (validPreviewSizes.size() == 0) {
            Log.w(TAG, "No preview sizes have a corresponding same-aspect-ratio picture size");
            for (Camera.Size previewSize : supportedPreviewSizes) {
                validPreviewSizes.add(new SizePair(previewSize, null));
            }
        }

        return validPreviewSizes;
    }

    /**
     * Picks the supported range closest to the requested rate (ranges are in fps x 1000).
     */
    public static int[] selectPreviewFpsRange(Camera camera, float desiredPreviewFps) {
        // With 30 fps the target is 30000: [15000, 30000] scores 15000+0 = 15000, [24000, 30000]
        // scores 6000 and [30000, 30000] scores 0, so the fixed 30 fps range wins. Ties keep the
        // first range, and an empty list returns null.
        int desiredPreviewFpsScaled = (int) (desiredPreviewFps * 1000.0f);

        int[] selectedFpsRange = null;
        int minDiff = Integer.MAX_VALUE;
        List<int[]> previewFpsRangeList = camera.getParameters().getSupportedPreviewFpsRange();
        for (int[] range : previewFpsRangeList) {
            int deltaMin = desiredPreviewFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int deltaMax = desiredPreviewFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            int diff = Math.abs(deltaMin) + Math.abs(deltaMax);
            if (diff < minDiff) {
                selectedFpsRange = range;
                minDiff = diff;
            }
        }
        return selectedFpsRange;
    }

    /**
     * Turns the display to match the screen rotation and records the matching frame rotation.
     */
    public void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                // An unknown value leaves degrees at 0, treating the screen as upright.
                Log.e(TAG, "Bad rotation value: " + rotation);
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front sensor with orientation 270 on a screen at ROTATION_90 gives
            // angle (270+90)%360 = 0 and displayAngle 0; at ROTATION_0 it gives angle 270 and
            // displayAngle 90.
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // compensate for it being mirrored
        } else {
            // For example, a back sensor with orientation 90 on a screen at ROTATION_0 gives angle
            // (90-0+360)%360 = 90, so frames get rotation 1. Adding 360 keeps the result
            // non-negative when degrees exceeds the orientation.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        // This corresponds to the rotation constants in Frame.
        this.rotation = angle / 90;

        camera.setDisplayOrientation(displayAngle);
        // Sets the rotation written into JPEGs; it reaches the camera only when createCamera calls
        // setParameters.
        parameters.setRotation(angle);
    }

    /**
     * One NV21 buffer for a preview frame, registered in bytesToByteBuffer.
     */
    public byte[] createPreviewBuffer(Size previewSize) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        // Computed as a long so that large sizes cannot overflow an int. For example, 1024x768 at
        // NV21's 12 bits per pixel is 9437184 bits, which is 1179648 bytes, and adding one gives
        // 1179649.
        long sizeInBits = (long) previewSize.getHeight() * previewSize.getWidth() * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0d) + 1;

        // The array must be the one backing the ByteBuffer, so the buffer can be found again
        // from the array the camera returns.
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        bytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    /**
     * Runs on the camera's callback thread and only hands the buffer on, leaving detection to the
     * processing thread.
     */
    public class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            frameProcessor.setNextFrame(data, camera);
        }
    }

    /**
     * Runs the detector on the newest frame whenever one is waiting, and returns each buffer to
     * the camera after use.
     */
    public class FrameProcessingRunnable implements Runnable {
        public Detector<?> detector;
        /**
         * Set once when build makes the runnable, so frame timestamps count from then and not from
         * each start; pendingFrameId likewise keeps counting across restarts, beginning at 1.
         */
        public long startTimeMillis = SystemClock.elapsedRealtime();

        /**
         * Guards active and the pending fields shared between the camera callback thread and run.
         */
        public final Object lock = new Object();
        public boolean active = true;

        public long pendingTimeMillis;
        public int pendingFrameId = 0;
        public ByteBuffer pendingFrameData;

        public FrameProcessingRunnable(Detector<?> detector) {
            this.detector = detector;
        }

        public void release() {
            // Afterwards run skips detection but still returns buffers, since it checks detector
            // for null.
            if (detector != null) {
                detector.release();
                detector = null;
            }
        }

        public void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                // notifyAll wakes a run that is waiting for a frame so it sees the change; once
                // active is false, run returns.
                lock.notifyAll();
            }
        }

        /**
         * A frame still waiting is given back to the camera unprocessed.
         */
        public void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // For example, while buffer B is being detected, A arrives and waits. If C arrives
                // before run takes A, A goes back to the camera and C waits instead, so only the
                // newest frame is detected.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData.array());
                    pendingFrameData = null;
                }

                // An unknown array is dropped without being given back to the camera.
                if (!bytesToByteBuffer.containsKey(data)) {
                    Log.d(TAG, "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.");
                    return;
                }

                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                pendingFrameId++;
                pendingFrameData = bytesToByteBuffer.get(data);

                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            Frame outputFrame;
            ByteBuffer data;

            while (true) {
                synchronized (lock) {
                    // The loop checks again after every wake, since notifyAll fires both for new
                    // frames and for deactivation.
                    while (active && (pendingFrameData == null)) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Frame processing loop terminated.", e);
                            return;
                        }
                    }

                    // Deactivation wins over a waiting frame: run returns without detecting it.
                    if (!active) {
                        return;
                    }

                    // The Frame is built inside the lock so setNextFrame cannot swap
                    // pendingFrameData partway through; it uses the previewSize and rotation set
                    // when the camera opened.
                    outputFrame = new Frame.Builder()
                            .setImageData(pendingFrameData, previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();

                    // Moving the buffer into data and clearing the pending slot means setNextFrame
                    // will not also return this buffer; run returns it itself below.
                    data = pendingFrameData;
                    pendingFrameData = null;
                }

                // Detection runs outside the lock so the camera can hand over the next frame.
                try {
                    if (detector != null) {
                        detector.receiveFrame(outputFrame);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Exception thrown from receiver.", t);
                } finally {
                    // finally gives the buffer back on every path, so the camera does not run out
                    // of its four buffers.
                    camera.addCallbackBuffer(data.array());
                }
            }
        }
    }
}
