// Stand-in for Mekanism's mekanism.client.gui.GuiConfigurableTile (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui;

import mekanism.common.inventory.container.MekanismTileContainer;

/** A machine screen: a {@link GuiMekanism} that also knows the tile entity it shows. */
public abstract class GuiConfigurableTile<TILE, CONTAINER extends MekanismTileContainer<?>> extends GuiMekanism<CONTAINER> {

    protected final TILE tileEntity;

    protected GuiConfigurableTile(TILE tile, CONTAINER container) {
        super(container);
        this.tileEntity = tile;
    }

    public TILE getTileEntity() {
        return tileEntity;
    }
}
