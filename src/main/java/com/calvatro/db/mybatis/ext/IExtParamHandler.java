/*
 * Hook that receives a single or batch extensible parameter and returns one of the same kind.
 */
package com.calvatro.db.mybatis.ext;

public interface IExtParamHandler {

    IExtensibleParam onExt(IExtensibleParam extensibleParam);
    IBatchExtensibleParam onBatchExt(IBatchExtensibleParam extensibleParam);
}
