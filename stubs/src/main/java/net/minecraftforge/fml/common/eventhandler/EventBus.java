// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.eventhandler.EventBus (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calls the {@link SubscribeEvent} methods of registered objects (instance methods) or classes (static
 * methods) whose single parameter accepts the posted event. Generic events ({@link GenericEvent}) reach
 * only listeners whose declared type argument equals the event's generic type (or is a wildcard / raw).
 * Listeners run by priority, then in registration order.
 */
public class EventBus {

    private static final class Listener {
        final Object owner;
        final Object target;
        final Method method;
        final Class<?> eventType;
        final Type genericArg;
        final EventPriority priority;
        final boolean receiveCanceled;
        final long order;

        Listener(Object owner, Object target, Method method, long order) {
            this.owner = owner;
            this.target = target;
            this.method = method;
            this.order = order;
            this.eventType = method.getParameterTypes()[0];
            Type param = method.getGenericParameterTypes()[0];
            Type arg = null;
            if (param instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) param).getActualTypeArguments();
                if (args.length == 1 && !(args[0] instanceof WildcardType)) {
                    arg = args[0];
                }
            }
            this.genericArg = arg;
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            this.priority = annotation.priority();
            this.receiveCanceled = annotation.receiveCanceled();
        }

        boolean accepts(Event event) {
            if (!eventType.isInstance(event)) {
                return false;
            }
            if (genericArg != null && event instanceof GenericEvent) {
                Type actual = ((GenericEvent<?>) event).getGenericType();
                return rawType(genericArg).equals(rawType(actual));
            }
            return true;
        }
    }

    private final Map<Object, List<Listener>> byOwner = new IdentityHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private long counter;

    private static Type rawType(Type type) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
    }

    /** Registers an object's instance listeners, or a Class's static listeners. Registering twice does nothing. */
    public synchronized void register(Object target) {
        if (target == null || byOwner.containsKey(target)) {
            return;
        }
        boolean statics = target instanceof Class;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // This stub scans each class's declared methods and opens them with setAccessible, so
            // non-public listeners register too, while Forge scans only public ones through
            // getMethods.
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
                }
                if (!seen.add(method.getName() + params[0].getName())) {
                    continue;
                }
                method.setAccessible(true);
                found.add(new Listener(target, statics ? null : target, method, counter++));
            }
        }
        byOwner.put(target, found);
        listeners.addAll(found);
        listeners.sort(Comparator.<Listener>comparingInt(l -> l.priority.ordinal()).thenComparingLong(l -> l.order));
    }

    public synchronized void unregister(Object target) {
        List<Listener> removed = byOwner.remove(target);
        if (removed != null) {
            listeners.removeAll(removed);
        }
    }

    /** True when the object (or class) is currently registered. */
    public synchronized boolean isRegistered(Object target) {
        return byOwner.containsKey(target);
    }

    /**
     * Posts the event to every matching listener.
     *
     * @return true if the event was canceled
     */
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener listener : snapshot) {
            if (!listener.accepts(event)) {
                continue;
            }
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            try {
                listener.method.invoke(listener.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCanceled();
    }
}
