// Stand-in for Mekanism's mekanism.client.gui.element.GuiTextureOnlyElement (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.util.ResourceLocation;

/** A picture and nothing else; it takes no clicks. */
public class GuiTextureOnlyElement extends GuiTexturedElement {

    public GuiTextureOnlyElement(ResourceLocation resource, IGuiWrapper gui, int x, int y, int width, int height) {
        super(resource, gui, x, y, width, height);
        this.active = false;
    }
}
