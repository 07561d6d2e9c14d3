/*
 * Gives optional hooks, with empty defaults, to run before and after an execution.
 */
package com.calvatro.db.mybatis;

public interface IExecuteAware {
    default void beforeExecute() {}
    
    default void afterExecute() {}
}
