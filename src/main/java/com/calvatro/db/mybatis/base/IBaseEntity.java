/*
 * Entity contract with hooks run before insert and update, plus field lists marked transient so
 * they are not persisted.
 */
package com.calvatro.db.mybatis.base;

import com.calvatro.db.annotation.Transient;

public interface IBaseEntity {
    void beforeInsert();

    void beforeUpdate();

    @Transient
    @javax.persistence.Transient
    String[] getInsertFields();

    @Transient
    @javax.persistence.Transient
    String[] getUpdateFields();
}
