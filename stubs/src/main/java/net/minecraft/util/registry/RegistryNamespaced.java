// Stand-in for Minecraft 1.12.2's net.minecraft.util.registry.RegistryNamespaced (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A plain two-way map of keys to objects, with numeric ids in registration order. */
public class RegistryNamespaced<K, V> implements Iterable<V> {
    protected final Map<K, V> field_82596_a = new LinkedHashMap<>();
    private final Map<V, K> inverse = new HashMap<>();
    private final List<V> byId = new ArrayList<>();
    private final Map<V, Integer> ids = new HashMap<>();

    /** register with a numeric id. */
    public void func_177775_a(int id, K key, V value) {
        while (byId.size() <= id) {
            byId.add(null);
        }
        byId.set(id, value);
        ids.put(value, id);
        func_82595_a(key, value);
    }

    /** putObject: adds or replaces the object for a key. */
    public void func_82595_a(K key, V value) {
        V old = field_82596_a.put(key, value);
        if (old != null) {
            inverse.remove(old);
        }
        inverse.put(value, key);
        if (!ids.containsKey(value)) {
            ids.put(value, byId.size());
            byId.add(value);
        }
    }

    /** getObject: null when missing. */
    public V func_82594_a(K key) {
        return field_82596_a.get(key);
    }

    /** getNameForObject */
    public K func_177774_c(V value) {
        return inverse.get(value);
    }

    /** containsKey */
    public boolean func_148741_d(K key) {
        return field_82596_a.containsKey(key);
    }

    /** getIDForObject: -1 when missing. */
    public int func_148757_b(V value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    /** getObjectById */
    public V func_148754_a(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    /** getKeys */
    public Set<K> func_148742_b() {
        return field_82596_a.keySet();
    }

    @Override
    public Iterator<V> iterator() {
        return field_82596_a.values().iterator();
    }
}
