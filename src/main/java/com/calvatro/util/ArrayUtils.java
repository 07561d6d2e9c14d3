package com.calvatro.util;

import java.util.Collection;

public class ArrayUtils {

    /**
     * Joins the elements' text with the separator: [a, b] and ", " give "a, b".
     */
    public static String join(Object[] array, String separator) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buff.append(separator);
            }
            buff.append(array[i]);
        }
        return buff.toString();
    }

    /**
     * The class of the first non-null element, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getComponentType(Collection<T> collection) {
        if (collection != null) {
            for (T element : collection) {
                if (element != null) {
                    return (Class<T>) element.getClass();
                }
            }
        }
        return null;
    }
}
