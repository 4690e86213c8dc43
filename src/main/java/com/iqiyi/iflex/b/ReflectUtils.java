/*
 * Calls a method by name through reflection, including private and inherited ones; one variant
 * throws on failure, the other logs and returns null.
 */
package com.iqiyi.iflex.b;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * 调用clazz或其父类中声明的方法，失败时抛出RuntimeException
     */
    public static Object callMethod(Class<?> clazz, String name, Object target, Class<?>[] parameterTypes, Object... args) {
        // Walks from clazz up to Object; the first class declaring a method with exactly these
        // parameter types wins, so an override is found before the method it overrides.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // Rethrows the invoked method's own exception, wrapped, rather than the reflection
                // wrapper.
                throw new RuntimeException(e.getCause());
            }
        }
        throw new RuntimeException(new NoSuchMethodException(clazz.getName() + "." + name));
    }

    /**
     * 同{@link #callMethod}，失败时记录日志并返回null
     */
    public static Object invokeMethod(Class<?> clazz, String name, Object target, Class<?>[] parameterTypes, Object[] args) {
        try {
            return callMethod(clazz, name, target, parameterTypes, args);
        } catch (RuntimeException e) {
            // Also reached for unchecked errors invoke throws itself, such as
            // IllegalArgumentException for mismatched arguments.
            Log.e("iFlex.ReflectUtils", "invokeMethod " + name + " failed", e);
            return null;
        }
    }
}
