/*
 * Looks up the platform's hardware service once, when the class loads, by reflection on
 * ServiceManager and IHardwareService$Stub, and keeps it with its setFlashlightEnabled method for
 * callers to run through invoke.
 */
package camera;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Switches the flashlight through the platform's hardware service, where the platform has one;
 * hardwareService stays null elsewhere.
 */
public final class FlashlightUtil {
    public static Object hardwareService;
    public static Method setFlashlightMethod;

    static {
        try {
            Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            IBinder binder = (IBinder) getService.invoke(null, "hardware");
            if (binder != null) {
                Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
                hardwareService = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
                setFlashlightMethod = hardwareService.getClass().getMethod("setFlashlightEnabled", boolean.class);
            }
        } catch (Exception e) {
            // Any reflection failure, including a missing method, leaves hardwareService null.
            hardwareService = null;
        }
    }

    /**
     * Returns null when the reflected call throws, which looks the same as a call that itself
     * returns null.
     */
    public static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
