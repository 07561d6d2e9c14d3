/*
 * Holds query results for member rows: name comes from member, deptName from a joined department
 * name, and dept is a nested MemberDept built by nestObject.
 */
package com.calvatro.db.mybatis;

/**
 * A result class other than the entity.
 */
public class MemberView {
    private String name;
    private String deptName;
    private MemberDept dept;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDeptName() { return deptName; }
    public void setDeptName(String deptName) { this.deptName = deptName; }
    public MemberDept getDept() { return dept; }
    public void setDept(MemberDept dept) { this.dept = dept; }
}
