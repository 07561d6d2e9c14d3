package com.calvatro.db.mybatis.type;

/**
 * A filter value bound through the type handler of its declared type (the value of @Type), see
 * MybatisTypeHandler.
 */
public class TypeValue {

    private Object value;

    private String type;

    private Class<?> valueClass;

    public TypeValue(Object value, String type, Class<?> valueClass) {
        this.value = value;
        this.type = type;
        this.valueClass = valueClass;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
