package com.calvatro.util;

import java.util.Map;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;

import org.springframework.util.ClassUtils;

public class BeanUtils {

    /**
     * True for types that are not beans of their own: primitives and wrappers, arrays and the
     * JDK's classes such as String, BigDecimal, Date and Map.
     */
    public static boolean isNotDefinedBean(Class<?> clazz) {
        return ClassUtils.isPrimitiveOrWrapper(clazz) || clazz.isArray() || clazz.getName().startsWith("java.");
    }

    /**
     * Generates the subclass className of superClass that implements the interfaces, with the
     * given private fields and the methods compiled from their sources. With generateAccessors a
     * getter and setter are also generated for each field. A class of that name that is already
     * loaded is returned as it is.
     */
    public static Class<?> implInterfaces(String className, Class<?> superClass, Class<?>[] interfaces, Map<String, Class<?>> fields,
            String[] methodSources, boolean generateAccessors) throws Exception {
        try {
            return Class.forName(className, true, superClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            // generated below
        }
        ClassPool pool = new ClassPool(true);
        pool.insertClassPath(new ClassClassPath(superClass));
        CtClass ctClass = pool.makeClass(className, pool.get(superClass.getName()));
        for (Class<?> i : interfaces) {
            pool.insertClassPath(new ClassClassPath(i));
            ctClass.addInterface(pool.get(i.getName()));
        }
        for (Map.Entry<String, Class<?>> field : fields.entrySet()) {
            CtField ctField = new CtField(pool.get(field.getValue().getName()), field.getKey(), ctClass);
            ctClass.addField(ctField);
            if (generateAccessors) {
                String name = Character.toUpperCase(field.getKey().charAt(0)) + field.getKey().substring(1);
                ctClass.addMethod(CtNewMethod.getter("get" + name, ctField));
                ctClass.addMethod(CtNewMethod.setter("set" + name, ctField));
            }
        }
        for (String source : methodSources) {
            ctClass.addMethod(CtNewMethod.make(source, ctClass));
        }
        return ctClass.toClass(superClass);
    }
}
