package com.calvatro.util.exception;

import java.lang.reflect.InvocationTargetException;

public class ExceptionUtils {

    /**
     * A runtime exception is returned as it is, the target of an InvocationTargetException is
     * unwrapped first, and any other exception is wrapped.
     */
    public static RuntimeException wrap2Runtime(Throwable e) {
        if (e instanceof InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e.getMessage(), e);
    }
}
