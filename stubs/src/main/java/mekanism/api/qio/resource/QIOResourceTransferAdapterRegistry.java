// Stand-in for Mekanism 1.12.2's mekanism.api.qio.resource.QIOResourceTransferAdapterRegistry (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.resource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/** Holds the transfer adapters registered into it, one per codec id. */
public final class QIOResourceTransferAdapterRegistry {
    public static final QIOResourceTransferAdapterRegistry INSTANCE = new QIOResourceTransferAdapterRegistry();

    private final Map<ResourceLocation, QIOResourceTransferAdapter> adapters = new LinkedHashMap<>();

    private QIOResourceTransferAdapterRegistry() {
    }

    public synchronized void register(QIOResourceTransferAdapter adapter) {
        ResourceLocation id = adapter.getCodecId();
        if (adapters.containsKey(id)) {
            throw new IllegalStateException("Duplicate QIO transfer adapter: " + id);
        }
        adapters.put(id, adapter);
    }

    @Nullable
    public synchronized QIOResourceTransferAdapter get(@Nullable ResourceLocation codecId) {
        return codecId == null ? null : adapters.get(codecId);
    }

    public synchronized Map<ResourceLocation, QIOResourceTransferAdapter> getAdapters() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(adapters));
    }
}
