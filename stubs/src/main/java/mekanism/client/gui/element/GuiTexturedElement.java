// Stand-in for Mekanism's mekanism.client.gui.element.GuiTexturedElement (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.util.ResourceLocation;

/** An element drawn from one texture (kept for reference; nothing is painted). */
public class GuiTexturedElement extends GuiElement {

    protected ResourceLocation resource;

    public GuiTexturedElement(ResourceLocation resource, IGuiWrapper gui, int x, int y, int width, int height) {
        super(gui, x, y, width, height);
        this.resource = resource;
    }

    public ResourceLocation getResource() {
        return resource;
    }
}
