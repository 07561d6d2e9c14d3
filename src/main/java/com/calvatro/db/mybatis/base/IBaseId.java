/*
 * Gives an entity a settable identifier of any Serializable type.
 */
package com.calvatro.db.mybatis.base;

import java.io.Serializable;

public interface IBaseId<ID extends Serializable> {
    void setId(ID id);

    ID getId();
}
