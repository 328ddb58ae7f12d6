// Stand-in for Mekanism 1.12.2's mekanism.api.qio.client.QIOResourceRendererRegistry (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.client;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/** Holds the renderers registered into it, one per codec id. */
public final class QIOResourceRendererRegistry {
    public static final QIOResourceRendererRegistry INSTANCE = new QIOResourceRendererRegistry();

    private final Map<ResourceLocation, QIOResourceRenderer<?>> renderers = new LinkedHashMap<>();

    private QIOResourceRendererRegistry() {
    }

    public synchronized void register(QIOResourceRenderer<?> renderer) {
        ResourceLocation id = renderer.getCodecId();
        if (renderers.containsKey(id)) {
            throw new IllegalStateException("Duplicate QIO resource renderer: " + id);
        }
        renderers.put(id, renderer);
    }

    @Nullable
    public synchronized QIOResourceRenderer<?> get(@Nullable ResourceLocation codecId) {
        return codecId == null ? null : renderers.get(codecId);
    }
}
