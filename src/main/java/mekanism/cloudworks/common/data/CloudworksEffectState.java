/*
 * Maps effect ids to positive levels, with an absent id meaning level 0. set removes an id when
 * given zero, so the map never holds zeros; read and write store the levels as a compound under a
 * key the caller chooses, and copy gives a separate state with the same entries.
 */
package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class CloudworksEffectState {
    private final Map<ResourceLocation, Long> levels = new LinkedHashMap<>();

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public int size() {
        return levels.size();
    }

    /**
     * An absent id reads as 0, which matches set removing zero levels.
     */
    public long level(ResourceLocation id) {
        Long value = levels.get(Objects.requireNonNull(id, "id"));
        return value == null ? 0L : value;
    }

    public void set(ResourceLocation id, long level) {
        Objects.requireNonNull(id, "id");
        // Negative levels throw, zero removes the id, and a positive level replaces any earlier
        // one.
        if (level < 0) {
            throw new IllegalArgumentException("Negative effect level");
        }
        if (level == 0) {
            levels.remove(id);
            return;
        }
        levels.put(id, level);
    }

    /**
     * A snapshot of the ids in insertion order; later set calls do not change it.
     */
    public Iterable<ResourceLocation> ids() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(levels.keySet()));
    }

    /**
     * Lenient: a null tag or a missing key gives an empty state, and entries with a bad id, a
     * non-numeric value or a level of 0 or less are skipped rather than failing the read. A bare
     * name such as "speed" is read as "cloudworks:speed".
     */
    public static CloudworksEffectState read(NBTTagCompound tag, String key) {
        CloudworksEffectState state = new CloudworksEffectState();
        if (tag == null || !tag.func_150297_b(key, 10)) {
            return state;
        }
        NBTTagCompound container = tag.func_74775_l(key);
        for (String name : container.func_150296_c()) {
            ResourceLocation id;
            try {
                id = new ResourceLocation(name.contains(":") ? name : "cloudworks:" + name);
            } catch (Exception invalid) {
                continue;
            }
            NBTBase raw = container.func_74781_a(name);
            if (!(raw instanceof NBTPrimitive)) {
                continue;
            }
            long level = ((NBTPrimitive) raw).func_150291_c();
            if (level > 0) {
                state.levels.put(id, level);
            }
        }
        return state;
    }

    public void write(NBTTagCompound tag, String key) {
        Objects.requireNonNull(tag, "tag");
        // An empty state writes nothing, so an entry already under the key stays in place.
        if (levels.isEmpty()) {
            return;
        }
        NBTTagCompound container = new NBTTagCompound();
        for (Map.Entry<ResourceLocation, Long> entry : levels.entrySet()) {
            container.func_74772_a(entry.getKey().toString(), entry.getValue());
        }
        tag.func_74782_a(key, container);
    }

    public CloudworksEffectState copy() {
        CloudworksEffectState state = new CloudworksEffectState();
        state.levels.putAll(levels);
        return state;
    }
}
