package io.dcloud.common.adapter.util;

/**
 * Calls the static methods of partner classes (push, partner statistics) by reflection. Those classes are not in
 * every build: when a class or method is absent, the call does nothing.
 */
public class InvokeExecutorHelper {

    static Object invokeStatic(String className, String methodName, Class<?>[] types, Object[] args) {
        try {
            // Throwable is caught, so a missing class, a missing method, or an error thrown inside
            // the method all give null. A void method also gives null.
            return Class.forName(className).getMethod(methodName, types).invoke(null, args);
        } catch (Throwable e) {
            Logger.d("InvokeExecutorHelper", className + "." + methodName + " not invoked: " + e);
            return null;
        }
    }

    public static class QHPushHelper {
        static final String CLASS_NAME = "io.dcloud.qihoo.push.QHPushHelper";

        public static Object invoke(String methodName, Class<?>[] types, Object... args) {
            return invokeStatic(CLASS_NAME, methodName, types, args);
        }

        /**
         * The parameter types come from the runtime classes of the arguments. An Integer gives
         * Integer.class, not int.class, and null gives Object.class. A method declared with
         * primitives or supertypes is not found this way; use the overload with explicit types.
         */
        public static Object invoke(String methodName, Object... args) {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i] == null ? Object.class : args[i].getClass();
            }
            return invokeStatic(CLASS_NAME, methodName, types, args);
        }
    }

    public static class QihooInnerStatisticUtil {
        static final String CLASS_NAME = "io.dcloud.qihoo.statistic.QihooInnerStatisticUtil";

        public static Object invoke(String methodName, Class<?>[] types, Object... args) {
            return invokeStatic(CLASS_NAME, methodName, types, args);
        }
    }
}
