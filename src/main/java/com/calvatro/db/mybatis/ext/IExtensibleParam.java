/*
 * Parameter that accepts one extension map with its field names, or field names alone.
 */
package com.calvatro.db.mybatis.ext;

import java.util.List;
import java.util.Map;

public interface IExtensibleParam {
    IExtensibleParam doExt(Map<String, Object> ext, List<String> extFields);
    IExtensibleParam doEntityExt(List<String> extFields);
}
