// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiSecurityTab (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.tab;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.common.Mekanism;
import mekanism.common.network.PacketSecurityMode;
import mekanism.common.security.ISecurityTile;
import mekanism.common.security.ISecurityTile.SecurityMode;
import mekanism.common.tile.component.TileComponentSecurity;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;
import net.minecraft.tileentity.TileEntity;

/** Right-side tab showing a tile's security mode; a click by the owner switches it (public, private, trusted). */
public class GuiSecurityTab extends GuiInsetElement<TileEntity> {

    public GuiSecurityTab(IGuiWrapper gui, TileEntity tile, int y) {
        super(new ResourceLocation("mekanism", "gui/security.png"), gui, tile, gui.getWidth(), y, 26, 18, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        TileComponentSecurity security = ((ISecurityTile) dataSource).getSecurity();
        if (Minecraft.func_71410_x().field_71439_g.func_110124_au().equals(security.getOwnerUUID())) {
            SecurityMode next = SecurityMode.values()[(security.getMode().ordinal() + 1) % SecurityMode.values().length];
            Mekanism.packetHandler.sendToServer(new PacketSecurityMode.SecurityModeMessage(dataSource.func_174877_v(), next));
        }
    }
}
