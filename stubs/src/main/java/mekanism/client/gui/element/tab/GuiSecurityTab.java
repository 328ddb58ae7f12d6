// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiSecurityTab (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.tab;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;

import net.minecraft.util.ResourceLocation;
import net.minecraft.tileentity.TileEntity;

/** Right-side tab showing a tile's security mode. */
public class GuiSecurityTab extends GuiInsetElement<TileEntity> {

    public GuiSecurityTab(IGuiWrapper gui, TileEntity tile, int y) {
        super(new ResourceLocation("mekanism", "gui/security.png"), gui, tile, gui.getWidth(), y, 26, 18, false);
    }
}
