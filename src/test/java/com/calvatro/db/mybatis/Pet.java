/*
 * Test entity marked with TypeEntity; its kind property carries a Type annotation valued "tag",
 * and plain getters and setters expose each field.
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.annotation.Type;
import com.calvatro.db.annotation.TypeEntity;

@TypeEntity
public class Pet {
    private Long id;
    private String name;
    @Type("tag")
    private String kind;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
}
