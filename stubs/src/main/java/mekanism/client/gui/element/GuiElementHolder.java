// Stand-in for Mekanism's mekanism.client.gui.element.GuiElementHolder (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.util.ResourceLocation;

/** A plain sunken panel that groups other elements. */
public class GuiElementHolder extends GuiTexturedElement {

    public static final ResourceLocation HOLDER = new ResourceLocation("mekanism", "gui/element_holder.png");
    public static final int HOLDER_SIZE = 32;

    public GuiElementHolder(IGuiWrapper gui, int x, int y, int width, int height) {
        super(HOLDER, gui, x, y, width, height);
        this.active = false;
    }

    public static int getBackgroundColor() {
        return 0xFF8B8B8B;
    }
}
