// Stand-in for Mekanism 1.12.2's mekanism.api.qio.client.QIOResourceRenderer (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/** Draws and names resources of one codec in QIO screens. */
public interface QIOResourceRenderer<T> {
    ResourceLocation getCodecId();

    Class<T> getValueClass();

    void render(T resource, int x, int y);

    String getDisplayName(T resource);

    /** Tooltip lines for the resource; empty means the caller shows the display name. */
    default List<String> getTooltip(T resource) {
        return Collections.emptyList();
    }

    /** The object recipe viewers know this resource as. */
    default Object getIngredient(T resource) {
        return resource;
    }
}
