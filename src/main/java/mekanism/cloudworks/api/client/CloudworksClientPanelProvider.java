package mekanism.cloudworks.api.client;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;

import net.minecraft.util.ResourceLocation;

/** Contributes a client-only child window for a selected Cloudworks node. */
public interface CloudworksClientPanelProvider {

    /** Stable unique identifier. The `cloudworks` and `mekanism` namespaces are reserved. */
    ResourceLocation id();

    /** Lower values appear first. Identifier order is the deterministic tie-breaker. */
    default int priority() {
        return 0;
    }

    /**
     * Decides whether this provider applies to the given node.
     */
    boolean handles(CloudworksClientNodeView node);

    /**
     * Null is allowed by contract. The actions object is how the window submits changes.
     */
    @Nullable
    GuiWindow createWindow(IGuiWrapper gui, CloudworksClientNodeView node, CloudworksClientCloudView cloud, CloudworksClientActions actions);
}
