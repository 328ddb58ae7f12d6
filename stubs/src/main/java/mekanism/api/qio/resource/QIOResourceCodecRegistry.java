// Stand-in for Mekanism 1.12.2's mekanism.api.qio.resource.QIOResourceCodecRegistry (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.resource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/** Holds the codecs registered into it, by codec id. The item, fluid and gas codecs are built in. */
public final class QIOResourceCodecRegistry {
    public static final QIOResourceCodecRegistry INSTANCE = new QIOResourceCodecRegistry();

    private final Map<ResourceLocation, QIOResourceCodec<?>> codecs = new LinkedHashMap<>();

    private QIOResourceCodecRegistry() {
    }

    /** Throws IllegalStateException if the id is already taken, IllegalArgumentException on a bad family. */
    public synchronized void register(QIOResourceCodec<?> codec) {
        ResourceLocation id = codec.getCodecId();
        if (id == null) {
            throw new IllegalArgumentException("QIO resource codec without id");
        }
        QIOResourceFamily.requireValid(codec.getFamily());
        if (codec.getValueClass() == null) {
            throw new IllegalArgumentException("QIO resource codec without value class: " + id);
        }
        builtIns();
        if (codecs.containsKey(id)) {
            throw new IllegalStateException("Duplicate QIO resource codec: " + id);
        }
        codecs.put(id, codec);
    }

    public synchronized boolean isRegistered(@Nullable ResourceLocation id) {
        builtIns();
        return id != null && codecs.containsKey(id);
    }

    @Nullable
    public synchronized QIOResourceCodec<?> get(@Nullable ResourceLocation id) {
        builtIns();
        return id == null ? null : codecs.get(id);
    }

    @Nullable
    public QIOResourceCodec<?> get(@Nullable String id) {
        return id == null || id.isEmpty() ? null : get(new ResourceLocation(id));
    }

    /** A read-only snapshot of the registered codecs, in registration order. */
    public synchronized Map<ResourceLocation, QIOResourceCodec<?>> getCodecs() {
        builtIns();
        return Collections.unmodifiableMap(new LinkedHashMap<>(codecs));
    }

    // The built-in codecs live in QIOResourceCodecs; they are added on first use so that either
    // class may be loaded first.
    private void builtIns() {
        if (codecs.isEmpty()) {
            codecs.put(QIOResourceCodecs.ITEM_STACK_ID, QIOResourceCodecs.ITEM_STACK);
            codecs.put(QIOResourceCodecs.FLUID_STACK_ID, QIOResourceCodecs.FLUID_STACK);
            codecs.put(QIOResourceCodecs.GAS_STACK_ID, QIOResourceCodecs.GAS_STACK);
        }
    }
}
