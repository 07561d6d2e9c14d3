/*
 * Update parameter whose updated fields come only from explicit update calls. It stores two
 * parallel lists: index i of fields pairs with index i of values. Extension values from a map are
 * added only for keys listed in extFields, and #{field} expressions resolve against the recorded
 * values.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.ext.IExtensibleParam;

import java.util.List;
import java.util.Map;

/**
 * 更新属性完全由该类的update方法设定
 */
public class UpdateFieldParam extends AbstractUpdateParam<UpdateFieldParam> implements IExtensibleParam {
    //skipNullFields=true: update方法的值为null时，忽略该次更新
    private boolean skipNullFields;

    private List<String> fields = Lists.newArrayList();
    private List<Object> values = Lists.newArrayList();

    public UpdateFieldParam() {

    }

    public UpdateFieldParam(boolean skipNullFields) {
        this.skipNullFields = skipNullFields;
    }

    public UpdateFieldParam(String field, Object value) {
        if (skipNullFields && value == null) {
            return;
        }
        update(field, value);
    }

    public UpdateFieldParam(String field1, Object value1, String field2, Object value2) {
        // Both pairs are appended in order.
        this.update(field1, value1).update(field2, value2);
    }

    /**
     * A repeated field is appended again, not replaced: update("a",1).update("a",2) gives fields
     * [a, a] and values [1, 2].
     */
    public UpdateFieldParam update(String field, Object value) {
        if (skipNullFields && value == null) {
            return this;
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    public IExtensibleParam doEntityExt(List<String> extFields) {//不覆盖原来的值
        return this;
    }

    @Override
    public IExtensibleParam doExt(Map<String, Object> ext, List<String> extFields) {
        // Map keys not listed in extFields are ignored; null values are dropped when
        // skipNullFields is set.
        for (Map.Entry<String, Object> entry : ext.entrySet()) {
            if (extFields.contains(entry.getKey())) {
                this.update(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    @Override
    protected Object getArgFieldValue(String field, String argField) {
        // For a repeated field, the first recorded value is used; an unknown field raises
        // IllegalArgumentException.
        int index = fields.indexOf(argField);
        if (index != -1) {
            return values.get(index);
        } else {
            throw new IllegalArgumentException("Expression #{" + argField + "} is not supported by this param");
        }
    }
}
