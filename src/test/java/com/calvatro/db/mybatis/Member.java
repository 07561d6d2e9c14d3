/*
 * Bean for one row of the member table, with a Long id that satisfies IBaseId; camel-case mapping
 * ties its fields to the columns id, name, age, dept_id and create_time.
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.mybatis.base.IBaseId;

import java.util.Date;

public class Member implements IBaseId<Long> {
    private Long id;
    private String name;
    private Integer age;
    private Long deptId;
    private Date createTime;

    public Member() {
    }

    /**
     * Leaves id and createTime null, and the mapper tests expect an insert to set the generated id
     * back on the bean.
     */
    public Member(String name, Integer age, Long deptId) {
        this.name = name;
        this.age = age;
        this.deptId = deptId;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getAge() { return age; }
    public void setAge(Integer age) { this.age = age; }
    public Long getDeptId() { return deptId; }
    public void setDeptId(Long deptId) { this.deptId = deptId; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
