/*
 * Lets a component receive a namespace string through a setter.
 */
package com.calvatro.db.mybatis;

public interface INamespaceAware {
    void setNamespace(String namespace);
}
