/*
 * Batch form of IExtensibleParam, taking a list of extension maps with one map per item.
 */
package com.calvatro.db.mybatis.ext;

import java.util.List;
import java.util.Map;

public interface IBatchExtensibleParam {

    IBatchExtensibleParam doExt(List<Map<String, Object>> exts, List<String> extFields);
    IBatchExtensibleParam doEntityExt(List<String> extFields);
}
