/*
 * Finds the hardware service object and its setFlashlightEnabled method by reflection, and uses
 * them to switch the flashlight off before the camera is released.
 */
package app.camera;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Turns the flashlight off through the hidden hardware service before the camera is released.
 * Where that service or its method does not exist, nothing happens.
 */
public final class ReleaseHelper {

    public static final String TAG = ReleaseHelper.class.getSimpleName();

    public static final Object iHardwareService;
    public static final Method setFlashEnabledMethod;

    static {
        // These lookups run in the static initializer, so they happen once, on first use of the
        // class, and every caller shares the results.
        iHardwareService = getHardwareService();
        setFlashEnabledMethod = getSetFlashEnabledMethod(iHardwareService);
    }

    public static Object getHardwareService() {
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            // Finding no service registered as "hardware" also gives null.
            Object hardwareService = getServiceMethod.invoke(null, "hardware");
            if (hardwareService == null) {
                return null;
            }
            Class<?> iHardwareServiceStubClass = Class.forName("android.os.IHardwareService$Stub");
            Method asInterfaceMethod = iHardwareServiceStubClass.getMethod("asInterface", IBinder.class);
            // asInterface wraps the binder in the service interface, so setFlashlightEnabled can
            // then be looked up on the returned object's class.
            return asInterfaceMethod.invoke(null, hardwareService);
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or method, is treated as having no
            // service.
            return null;
        }
    }

    public static Method getSetFlashEnabledMethod(Object iHardwareService) {
        if (iHardwareService == null) {
            return null;
        }
        try {
            return iHardwareService.getClass().getMethod("setFlashlightEnabled", boolean.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called just before Camera.release.
     */
    public static void beforeRelease() {
        if (iHardwareService != null) {
            try {
                setFlashEnabledMethod.invoke(iHardwareService, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
