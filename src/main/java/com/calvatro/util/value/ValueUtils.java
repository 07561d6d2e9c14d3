/*
 * Null defaulting and a converter between value types. convert first settles null and values
 * already of the target type. It builds any Date target itself from a millisecond count, turns a
 * Date source into a timestamp string or milliseconds, and maps booleans to 1 or 0 and back. Every
 * other pair goes to Spring's shared DefaultConversionService.
 */
package com.calvatro.util.value;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.Date;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ClassUtils;

public class ValueUtils {

    private static final ConversionService CONVERSION_SERVICE = DefaultConversionService.getSharedInstance();

    public static <T> T ifNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Converts between numbers, strings, dates and booleans. A primitive type gives its wrapper,
     * null stays null, and a value of the type is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        // int.class becomes Integer.class here, so isInstance works for primitive targets and the
        // result can be boxed.
        Class<?> target = ClassUtils.resolvePrimitiveIfNecessary(type);
        if (value == null || target.isInstance(value)) {
            return (T) value;
        }
        if (Date.class.isAssignableFrom(target)) {
            long time;
            if (value instanceof Date) {
                time = ((Date) value).getTime();
            } else if (value instanceof Number) {
                time = ((Number) value).longValue();
            } else {
                String s = value.toString().trim();
                // A string longer than ten characters is parsed as a full timestamp, and a shorter
                // one, such as a ten-character date-only string, as a date alone.
                time = (s.length() > 10 ? Timestamp.valueOf(s) : java.sql.Date.valueOf(s)).getTime();
            }
            try {
                // Each Date subclass is built through its public constructor taking milliseconds,
                // and one without such a constructor ends as IllegalArgumentException.
                Constructor<?> constructor = target.getConstructor(long.class);
                return (T) constructor.newInstance(time);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot convert " + value + " to " + target.getName(), e);
            }
        }
        if (value instanceof Date) {
            value = String.class == target ? new Timestamp(((Date) value).getTime()).toString() : ((Date) value).getTime();
        }
        if (value instanceof Boolean && Number.class.isAssignableFrom(target)) {
            value = ((Boolean) value) ? 1 : 0;
        }
        // Any non-zero number is true, judged on its int value, so 0.5 gives intValue 0 and
        // becomes false.
        if (value instanceof Number && Boolean.class == target) {
            return (T) Boolean.valueOf(((Number) value).intValue() != 0);
        }
        return (T) CONVERSION_SERVICE.convert(value, target);
    }
}
