// Stand-in for Forge 1.12.2's net.minecraftforge.common.capabilities.CapabilityManager (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Holds the registered capabilities by type name and fills {@link CapabilityInject} targets. The host
 * names the classes holding @CapabilityInject members with {@link #registerInjectionTarget(Class)}
 * (before or after registration: a target is filled as soon as its type is registered).
 */
public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new HashMap<>();
    private final List<Class<?>> targets = new ArrayList<>();

    public synchronized <T> void register(Class<T> type, Capability.IStorage<T> storage, Callable<? extends T> factory) {
        String name = type.getName().intern();
        if (providers.containsKey(name)) {
            throw new IllegalArgumentException("Cannot register a capability implementation multiple times : " + name);
        }
        Capability<T> capability = new Capability<>(name, storage, factory);
        providers.put(name, capability);
        for (Class<?> target : targets) {
            inject(target, type, capability);
        }
    }

    public <T> void register(Class<T> type, Capability.IStorage<T> storage, Class<? extends T> implementation) {
        register(type, storage, () -> implementation.getDeclaredConstructor().newInstance());
    }

    /** Registers the type unless it already is; either way returns its capability (used for Forge's own capabilities). */
    public synchronized <T> Capability<T> registerIfAbsent(Class<T> type, Capability.IStorage<T> storage, Callable<? extends T> factory) {
        Capability<T> existing = get(type);
        if (existing != null) {
            return existing;
        }
        register(type, storage, factory);
        return get(type);
    }

    /** The capability registered for the type, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> Capability<T> get(Class<T> type) {
        return (Capability<T>) providers.get(type.getName());
    }

    /** Host hook: fills the class's @CapabilityInject static fields/methods now and on later registrations. */
    public synchronized void registerInjectionTarget(Class<?> holder) {
        if (!targets.contains(holder)) {
            targets.add(holder);
        }
        for (Capability<?> capability : providers.values()) {
            try {
                inject(holder, Class.forName(capability.getName(), false, holder.getClassLoader()), capability);
            } catch (ClassNotFoundException ignored) {
                // A type the holder's loader cannot see is never asked for by it.
            }
        }
    }

    private static void inject(Class<?> holder, Class<?> type, Capability<?> capability) {
        for (Field field : holder.getDeclaredFields()) {
            CapabilityInject inject = field.getAnnotation(CapabilityInject.class);
            if (inject == null || inject.value() != type || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(null, capability);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot inject capability into " + field, e);
            }
        }
        for (Method method : holder.getDeclaredMethods()) {
            CapabilityInject inject = method.getAnnotation(CapabilityInject.class);
            if (inject == null || inject.value() != type || !Modifier.isStatic(method.getModifiers())
                  || method.getParameterCount() != 1) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(null, capability);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot inject capability into " + method, e);
            }
        }
    }
}
