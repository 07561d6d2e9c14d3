package com.calvatro.util.reflect;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;

public class ReflectUtils {

    public static PropertyDescriptor[] getPropertyDescriptors(Class<?> clazz) {
        return BeanUtils.getPropertyDescriptors(clazz);
    }

    /**
     * Only the properties whose names are listed, in the order the class gives them.
     */
    public static PropertyDescriptor[] getPropertyDescriptors4IncludedNames(Class<?> clazz, String[] names) {
        List<String> included = Arrays.asList(names);
        List<PropertyDescriptor> result = new ArrayList<>();
        for (PropertyDescriptor pd : getPropertyDescriptors(clazz)) {
            if (included.contains(pd.getName())) {
                result.add(pd);
            }
        }
        return result.toArray(new PropertyDescriptor[0]);
    }

    /**
     * With searchSuper the superclasses are searched too. A field that is not found throws.
     */
    public static Field getDeclaredField(Class<?> clazz, String name, boolean searchSuper) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                if (!searchSuper) {
                    throw e;
                }
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }

    public static Object callGetMethod(Object target, String fieldName) {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(target.getClass(), fieldName);
        if (pd == null || pd.getReadMethod() == null) {
            throw new IllegalArgumentException("No getter of " + fieldName + " in " + target.getClass().getName());
        }
        return ReflectionUtils.invokeMethod(pd.getReadMethod(), target);
    }

    public static Object callSetMethod(Object target, String fieldName, Class<?> type, Object[] args) throws NoSuchMethodException {
        Method setter = target.getClass().getMethod("set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1), type);
        return ReflectionUtils.invokeMethod(setter, target, args);
    }

    /**
     * The property's write method. A property without one throws, naming the class and field.
     */
    public static Method setter(Class<?> clazz, String fieldName) throws NoSuchMethodException {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(clazz, fieldName);
        if (pd == null || pd.getWriteMethod() == null) {
            throw new NoSuchMethodException(clazz.getName() + "." + fieldName);
        }
        return pd.getWriteMethod();
    }

    /**
     * The index-th type argument of the class's generic superclass, or null when it has none.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getSuperClassGenericType(Class<?> clazz, int index) {
        ResolvableType superType = ResolvableType.forClass(clazz).getSuperType();
        return (Class<T>) superType.getGeneric(index).resolve();
    }

    /**
     * The index-th type argument of the interface as the class implements it, through any
     * supertypes, or null when it cannot be resolved.
     */
    public static Class<?> getInterfaceGenericType(Class<?> clazz, Class<?> interfaceClass, int index) {
        return ResolvableType.forClass(clazz).as(interfaceClass).getGeneric(index).resolve();
    }
}
