package com.calvatro.util;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

/**
 * Copies bean properties into maps.
 */
public class BeanMapper {

    public static BeanMapper create() {
        return new BeanMapper();
    }

    /**
     * A modifiable map of every readable property but getClass, keyed by property name.
     */
    public Map<String, Object> copyBeanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        for (PropertyDescriptor pd : org.springframework.beans.BeanUtils.getPropertyDescriptors(bean.getClass())) {
            if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                map.put(pd.getName(), ReflectionUtils.invokeMethod(pd.getReadMethod(), bean));
            }
        }
        return map;
    }
}
