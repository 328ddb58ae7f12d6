// Stand-in for Mekanism's mekanism.client.gui.GuiConfigurableTile (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui;

import mekanism.client.gui.element.tab.GuiSideConfigurationTab;
import mekanism.common.base.ISideConfiguration;
import mekanism.common.inventory.container.MekanismTileContainer;

import net.minecraft.tileentity.TileEntity;

/** A machine screen: a {@link GuiMekanism} that also knows the tile entity it shows, with a side-configuration tab where the tile has one. */
public abstract class GuiConfigurableTile<TILE, CONTAINER extends MekanismTileContainer<?>> extends GuiMekanism<CONTAINER> {

    protected final TILE tileEntity;
    private GuiSideConfigurationTab sideConfigurationTab;

    protected GuiConfigurableTile(TILE tile, CONTAINER container) {
        super(container);
        this.tileEntity = tile;
    }

    public TILE getTileEntity() {
        return tileEntity;
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        if (tileEntity instanceof ISideConfiguration) {
            sideConfigurationTab = addButton(new GuiSideConfigurationTab(this, (TileEntity) tileEntity, () -> sideConfigurationTab));
        }
    }
}
