/*
 * Client contract for a link child window: handles decides whether the provider applies, and
 * createWindow may return null. Providers are registered by id and listed by priority, then id.
 */
package mekanism.cloudworks.api.client;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;

import net.minecraft.util.ResourceLocation;

/** Opens a child window for one display link. */
public interface CloudworksClientLinkPanelProvider {

    ResourceLocation id();

    default int priority() {
        return 0;
    }

    boolean handles(CloudworksClientLinkView link);

    @Nullable
    GuiWindow createWindow(IGuiWrapper gui, CloudworksClientLinkView link, CloudworksClientCloudView cloud);
}
