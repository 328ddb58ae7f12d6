/*
 * Holds a module's environment contribution: a set of flags and two non-negative per-module
 * amounts, all fixed at construction.
 */
package mekanism.cloudworks.api.module;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/** Immutable, data-only environment contribution of a module. */
public final class ModuleEnvironment {

    private final Set<ResourceLocation> flags;
    private final int heightPerModule;
    private final int lavaPerModule;

    public ModuleEnvironment(Collection<ResourceLocation> flags, int heightPerModule, int lavaPerModule) {
        if (heightPerModule < 0 || lavaPerModule < 0) {
            throw new IllegalArgumentException("Negative environment units");
        }
        // The flags are copied into an insertion-ordered set, so duplicates collapse and later
        // changes to the caller's collection are not seen here. The returned view rejects
        // modification.
        this.flags = Collections.unmodifiableSet(new LinkedHashSet<>(flags));
        this.heightPerModule = heightPerModule;
        this.lavaPerModule = lavaPerModule;
    }

    public Set<ResourceLocation> flags() {
        return flags;
    }

    public int heightPerModule() {
        return heightPerModule;
    }

    public int lavaPerModule() {
        return lavaPerModule;
    }
}
