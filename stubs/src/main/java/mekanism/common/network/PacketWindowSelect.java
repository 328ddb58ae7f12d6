// Stand-in for Mekanism's window-select message (outside code, served by no registry): only what the mod relies on.
package mekanism.common.network;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Tells the server which window of the open screen the player selected, so that the server knows which slots exist. */
public class PacketWindowSelect implements IMessage {

    @Nullable
    private final SelectedWindowData selected;

    public PacketWindowSelect(@Nullable SelectedWindowData selected) {
        this.selected = selected;
    }

    /** On the server: records the selection on the sender's open container. */
    public void apply(@Nullable EntityPlayer sender) {
        if (sender != null && sender.field_71070_bA instanceof MekanismContainer container) {
            container.setSelectedWindow(sender.func_110124_au(), selected);
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
    }

    @Override
    public void fromBytes(ByteBuf buf) {
    }
}
