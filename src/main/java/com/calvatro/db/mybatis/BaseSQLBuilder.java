/*
 * Wraps raw SQL, taken from a mapper call's first argument, in script tags so MyBatis parses it as
 * dynamic XML SQL, as updateBySQL does.
 */
package com.calvatro.db.mybatis;

import java.util.Map;

import org.springframework.util.Assert;

/**
 * sql构建工具类
 */
public class BaseSQLBuilder {

    public static final String SCRIPT_PREFIX = "<script>";
    public static final String SCRIPT_SUFFIX = "</script>";
    public static final String ARG_0 = "arg0";

    /**
     * 将第一个参数中的sql包装为script
     */
    public String buildBySQL(Map<String, Object> params) {
        Assert.notEmpty(params, "Parameter params cannot be null or empty");
        // A null or empty map fails the assert, and a missing arg0 becomes the text null.
        return joinScriptXml(params.get(ARG_0) + "");
    }

    private String joinScriptXml(String value) {
        StringBuilder builder = new StringBuilder();
        builder.append(SCRIPT_PREFIX)
               .append(value)
               .append(SCRIPT_SUFFIX);
        return builder.toString();
    }
}
