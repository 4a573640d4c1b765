package reflection;

import java.lang.reflect.Method;

import p6.ExceptionLogger;

/**
 * Reflection calls into optional classes. Every method returns null on any failure (a missing
 * class, method or target, or an exception thrown by the call), which it logs.
 */
public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    /** A public method of the class with these parameter types. */
    public static Method findClassMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        if (cls == null) {
            return null;
        }
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            return null;
        }
    }

    /** A method of the object's class with these parameter types. */
    public static Method findInstanceMethod(Object target, String name, Class<?>... parameterTypes) {
        return target == null ? null : findClassMethod(target.getClass(), name, parameterTypes);
    }

    /** Calls the method on the target (null for a static method) and returns its result. */
    public static Object invoke(Object target, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            return null;
        }
    }
}
