/*
 * Keeps one static, process-wide list of extension parameter handlers that callers add to, remove
 * from and read in registration order.
 */
package com.calvatro.db.mybatis.ext;

import com.google.common.collect.Lists;

import java.util.List;

public abstract class ExtParamHandlerRegistry {
    private static final List<IExtParamHandler> HANDLERS = Lists.newArrayList();

    public static void register(IExtParamHandler handler){
        HANDLERS.add(handler);
    }

    public static void unregister(IExtParamHandler handler) {
        HANDLERS.remove(handler);
    }

    public static List<IExtParamHandler> getHandlers() {
        // Returns the live list, not a copy, so callers see later changes.
        return HANDLERS;
    }
}
