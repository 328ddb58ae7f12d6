// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiSideConfiguration (outside code, served by no registry): the
// side-configuration window of its machine screens.
package mekanism.client.gui.element.window;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.transmitters.TransmissionType;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.common.Mekanism;
import mekanism.common.base.ISideConfiguration;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.network.PacketConfigurationUpdate;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

/**
 * One transmission type at a time (the top button goes to the next): a button per side showing its data type (a click
 * gives it the next one) and the auto-eject switch; the changes go to the server.
 */
public class GuiSideConfiguration extends GuiWindow {

    public static final SelectedWindowData.WindowType SIDE_CONFIG = SelectedWindowData.WindowType.register(
          new ResourceLocation("mekanism", "side_config"), "side_config", true);

    private final TileEntity tile;
    private final MekanismButton typeButton;
    private final List<MekanismButton> sideButtons = new ArrayList<>();
    private final MekanismButton ejectButton;
    private int typeIndex;

    public GuiSideConfiguration(IGuiWrapper gui, TileEntity tile) {
        super(gui, (gui.getWidth() - 156) / 2, 15, 156, 104, SIDE_CONFIG);
        this.tile = tile;
        typeButton = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 18, 140, 12, null,
              () -> typeIndex = (typeIndex + 1) % transmissions().size(), null));
        for (EnumFacing side : EnumFacing.values()) {
            sideButtons.add(addChild(new MekanismButton(gui, relativeX + 8 + side.ordinal() % 2 * 72, relativeY + 34 + side.ordinal() / 2 * 16,
                  68, 12, null, () -> send(side.ordinal()), null)));
        }
        ejectButton = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 84, 140, 12, null, () -> send(-1), null));
    }

    private List<TransmissionType> transmissions() {
        return ((ISideConfiguration) tile).getConfig().getTransmissions();
    }

    private void send(int side) {
        Mekanism.packetHandler.sendToServer(new PacketConfigurationUpdate(tile.func_174877_v(), transmissions().get(typeIndex), side));
    }

    /** The labels follow the tile as the server last sent it. */
    @Override
    public void renderForeground(int mouseX, int mouseY) {
        TransmissionType type = transmissions().get(typeIndex);
        typeButton.setMessage(new TextComponentString(type.getTransmission()));
        for (EnumFacing side : EnumFacing.values()) {
            sideButtons.get(side.ordinal()).setMessage(new TextComponentString(side.func_176610_l() + ": "
                  + ((ISideConfiguration) tile).getConfig().getDataType(type, side).name()));
        }
        ejectButton.setMessage(new TextComponentString("Eject: " + (((ISideConfiguration) tile).getConfig().isEjecting(type) ? "on" : "off")));
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentString("Configuration"), 6);
    }
}
