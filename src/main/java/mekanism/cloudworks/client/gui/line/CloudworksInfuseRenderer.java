/*
 * Registers Mekanism infuse resources with the QIO system: register installs the infuse codec and
 * this renderer, which then draws, names and exposes those resources by delegating to GuiUtils and
 * the infuse type.
 */
package mekanism.cloudworks.client.gui.line;

import mekanism.api.qio.client.QIOResourceRenderer;
import mekanism.api.qio.client.QIOResourceRendererRegistry;
import mekanism.client.gui.GuiUtils;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.common.InfuseStorage;

import net.minecraft.util.ResourceLocation;

/** QIO renderer for Mekanism infuse resources. */
public final class CloudworksInfuseRenderer implements QIOResourceRenderer<InfuseStorage> {

    private static boolean registered;

    /** Install the codec and the renderer, at most once. */
    public static void register() {
        // The static flag makes repeat calls do nothing; it is set only after both steps have run.
        if (registered) return;
        CloudworksInfuseResourceCodec.register();
        // If a renderer is already registered for the codec id, this one is not added, yet the
        // flag is still set.
        if (QIOResourceRendererRegistry.INSTANCE.get(CloudworksInfuseResourceCodec.ID) == null) {
            QIOResourceRendererRegistry.INSTANCE.register(new CloudworksInfuseRenderer());
        }
        registered = true;
    }

    public ResourceLocation getCodecId() {
        return CloudworksInfuseResourceCodec.ID;
    }

    @Override
    public Class<InfuseStorage> getValueClass() {
        return InfuseStorage.class;
    }

    @Override
    public void render(InfuseStorage resource, int x, int y) {
        // Draw over the 18x18 cell around the 16x16 icon origin.
        GuiUtils.drawInfuseBarSprite(x - 1, y - 1, 18, 18, 16, resource, true);
    }

    @Override
    public String getDisplayName(InfuseStorage resource) {
        return resource.getType().getLocalizedName();
    }

    @Override
    public Object getIngredient(InfuseStorage resource) {
        // The resource itself serves as the ingredient object.
        return resource;
    }
}
