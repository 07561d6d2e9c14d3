/*
 * Holds pending parameter extensions per thread, keyed by entity class, and applies each one once
 * to an entity parameter. Callers register a ParamExt with putExt; doParamExt later pops the first
 * entry whose key is the parameter's entity class or a supertype of it. It then either returns a
 * replacement parameter or lets registered handlers adjust the parameter in place. Popping removes
 * the entry, so a registered extension is used at most once on its thread unless it is put again.
 */
package com.calvatro.db.mybatis.interceptor;

import com.google.common.collect.Maps;
import com.calvatro.db.mybatis.IEntityParam;
import com.calvatro.db.mybatis.ext.ExtParamHandlerRegistry;
import com.calvatro.db.mybatis.ext.IBatchExtensibleParam;
import com.calvatro.db.mybatis.ext.IExtParamHandler;
import com.calvatro.db.mybatis.ext.IExtensibleParam;
import com.calvatro.db.mybatis.ext.ParamExt;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MybatisExtHelper {
    /**
     * Each thread gets its own map, so an extension set on one thread is never seen by another.
     */
    private static ThreadLocal<Map<Class<?>, ParamExt>> extCache = ThreadLocal.withInitial(() -> Maps.newConcurrentMap());

    public static void putExt(ParamExt ext) {
        // A second put for the same entity class replaces the first.
        extCache.get().put(ext.getEntityClass(), ext);
    }

    public static void removeExt(ParamExt ext) {
        extCache.get().remove(ext.getEntityClass());
    }

    static ParamExt popExt(Class<?> entityClass) {
        Map<Class<?>, ParamExt> map = extCache.get();
        if (map.isEmpty())
            return null;
        Iterator<Map.Entry<Class<?>, ParamExt>> ite = map.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<Class<?>, ParamExt> entry = ite.next();
            // Supertypes match: an extension put for Animal is taken by popExt(Dog.class) when Dog
            // extends Animal. If several keys match, the map's iteration order decides which entry
            // is taken.
            if (entry.getKey().isAssignableFrom(entityClass)) {
                ite.remove();
                return entry.getValue();
            }
        }
        return null;
    }

    static Object doParamExt(Object entityParam) {
        if (entityParam instanceof IEntityParam) {
            Class<?> entityClass = ((IEntityParam) entityParam).getEntityClass();
            ParamExt ext = popExt(entityClass);
            // A null result means no replacement object was produced for this parameter.
            if (ext == null)
                return null;
            if (entityParam instanceof IExtensibleParam) {
                if (ext.getExt() != null) {
                    return ((IExtensibleParam) entityParam).doExt(ext.getExt(), ext.getExtFields());
                } else {
                    IExtensibleParam param = ((IExtensibleParam) entityParam).doEntityExt(ext.getExtFields());
                    // When doEntityExt returns a different object, that object is the result and
                    // the handlers are skipped; otherwise the handlers modify the original and the
                    // method continues.
                    if (param != entityParam)
                        return param;
                    List<IExtParamHandler> handlers = ExtParamHandlerRegistry.getHandlers();
                    if (handlers != null) {
                        for (IExtParamHandler handler : handlers) {
                            handler.onExt((IExtensibleParam) entityParam);
                        }
                    }
                }
            }
            // A parameter that implements both interfaces also reaches this check when the
            // single-item branch produced no replacement, so batch handling can run after it.
            if (entityParam instanceof IBatchExtensibleParam) {
                if (ext.getExts() != null) {
                    return ((IBatchExtensibleParam) entityParam).doExt(ext.getExts(), ext.getExtFields());
                } else {
                    IBatchExtensibleParam param = ((IBatchExtensibleParam) entityParam).doEntityExt(ext.getExtFields());
                    if (param != entityParam)
                        return param;
                    List<IExtParamHandler> handlers = ExtParamHandlerRegistry.getHandlers();
                    if (handlers != null) {
                        for (IExtParamHandler handler : handlers) {
                            handler.onBatchExt((IBatchExtensibleParam) entityParam);
                        }
                    }
                }
            }
        }
        return null;
    }
}
