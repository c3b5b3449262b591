/*
 * Looks up, once at class initialization, the main-thread handler and the reflective handles that
 * RecreateCallback and the recreate path use, each made accessible. Every lookup catches any
 * Throwable and yields null, so callers must expect null handles and check or catch around them.
 */
package app.recreate;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The reflective handles TaskRunnable's recreate kind uses below API 28 (androidx
 * ActivityRecreator's statics): tokenField = Activity.mToken, threadField = Activity.mMainThread,
 * relaunchMethod = ActivityThread.requestRelaunchActivity (API 26/27), stopMethodCompat /
 * stopMethod = ActivityThread.performStopActivity with 3 / 2 parameters. Each is null when absent.
 */
public final class RecreateReflection {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must stay above the method lookups: static fields initialize in textual order, and
     * findMethod returns null while threadClass is still null, which would leave every method
     * handle null.
     */
    public static final Class<?> threadClass = findClass("android.app.ActivityThread");
    public static final Field tokenField = findField("mToken");
    public static final Field threadField = findField("mMainThread");
    public static final Method stopMethodCompat = findMethod("performStopActivity", android.os.IBinder.class, boolean.class, String.class);
    public static final Method stopMethod = findMethod("performStopActivity", android.os.IBinder.class, boolean.class);
    /**
     * Looked up only when SDK_INT is 26 or 27; on every other level the field is null without any
     * lookup.
     */
    public static final Method relaunchMethod = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? findMethod("requestRelaunchActivity", android.os.IBinder.class, java.util.List.class, java.util.List.class,
                    int.class, boolean.class, android.content.res.Configuration.class,
                    android.content.res.Configuration.class, boolean.class, boolean.class)
            : null;

    private RecreateReflection() {
    }

    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field findField(String name) {
        try {
            // Finds only fields declared on Activity itself; a field inherited from a superclass
            // would not be found and gives null.
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method findMethod(String name, Class<?>... types) {
        if (threadClass == null) {
            return null;
        }
        try {
            // getDeclaredMethod matches the exact parameter types, so the two performStopActivity
            // handles are found independently and either may be null.
            Method method = threadClass.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
