package com.amazon.sct.util;

import java.util.Objects;

public final class ReflectionUtils {

    private ReflectionUtils() {

    }

    /**
     * Follows a dotted path of getters, so "a.b" calls getA() and then getB() on the result. The
     * first failing step ends the chain.
     */
    public static Result<Object> getObjectPropertyChain(Object object, String path) {
        Objects.requireNonNull(object);
        Objects.requireNonNull(path);

        Result<Object> result = Result.success(object);

        // for an empty string a chain with one element is assumed. For this the
        // original object is returned. This is excluded here with an early exit
        if(path.length() == 0) {
            return result;
        }

        String[] steps = path.split("\\.");
        for(String step : steps) {
            result = result.flatMap(stepObject -> stepObject == null
                ? Result.fail(new NullPointerException("null before step " + step))
                : getObjectProperty(stepObject, step));

            // stop when one step did fail
            if(result.isFail()) {
                break;
            }
        }

        return result;
    }

    /**
     * Tries a public no-argument getX, then isX. On failure the Result holds the exception from
     * the isX attempt.
     */
    public static Result<Object> getObjectProperty(Object object, String propertyName) {
        Objects.requireNonNull(object);
        Objects.requireNonNull(propertyName);

        Class<?> clazz = object.getClass();
        String getterNameBase = StringUtils.capitalize(propertyName);

        return tryInvokeMethod(clazz, "get" + getterNameBase, object)
            .orElseDo(() -> tryInvokeMethod(clazz, "is" + getterNameBase, object));
    }

    private static Result<Object> tryInvokeMethod(Class<?> clazz, String methodName, Object instance) {
        // Lookup and invocation errors both become a Fail. An exception thrown by the getter
        // arrives wrapped in InvocationTargetException.
        return Result.ofThrowable(() -> clazz.getMethod(methodName).invoke(instance));
    }
}
