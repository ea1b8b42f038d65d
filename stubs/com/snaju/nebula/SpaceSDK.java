// Stand-in for the host program's SDK, which loads the plug-in; not part of this project.
package com.snaju.nebula;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the host's services: one shared instance per class, made on first use with its
 * no-argument constructor.
 */
public final class SpaceSDK {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private SpaceSDK() {
    }

    public static <T> T inject(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + t.getName(), e);
            }
        }));
    }
}
