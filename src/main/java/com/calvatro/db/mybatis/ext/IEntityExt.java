/*
 * Entity accessors for a map of extra values, plus a helper that derives a class implementing
 * them.
 */
package com.calvatro.db.mybatis.ext;

import com.google.common.collect.ImmutableMap;
import com.calvatro.util.BeanUtils;

import java.util.Map;

public interface IEntityExt {
    void setExt(Map<String, Object> ext);

    Map<String, Object> getExt();

    static Class<?> extend(Class<?> targetClass) throws Exception {
        // Asks BeanUtils for a class named after the target with an $ImportExt suffix, adding an
        // ext field of type Map and source for both accessors.
        return BeanUtils.implInterfaces(targetClass.getName()+"$ImportExt", targetClass, new Class[]{IEntityExt.class}, ImmutableMap.of("ext", Map.class), new String[]{
                "public void setExt(java.util.Map ext) {this.ext = ext;}",
                "public java.util.Map getExt() {return ext;}"
        }, false);
    }
}
