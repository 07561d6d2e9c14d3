/*
 * Empty generic marker interface parameterised by an entity type.
 */
package com.calvatro.db.mybatis;

interface IBaseMapper<E> {
}
