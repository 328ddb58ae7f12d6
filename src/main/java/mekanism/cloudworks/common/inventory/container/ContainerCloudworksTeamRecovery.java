/*
 * Serves the team recovery screen in pages, sending State packets on the server. After each normal
 * change pass it compares the tile's recoveryVersion with the version last sent and, if they
 * differ, resends the current page to each listening player who can still use the tile.
 * sendRecoveryPage builds the page, stores the offset the page settled on, and records the version
 * it sent.
 */
package mekanism.cloudworks.common.inventory.container;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudworksTeamRecovery;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.common.inventory.container.MekanismTileContainer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.IContainerListener;

public class ContainerCloudworksTeamRecovery extends MekanismTileContainer<TileEntityCloudworksTeamRecovery> {

    private int pageOffset;
    /**
     * Starts at Integer.MIN_VALUE, so the first server pass sends a page unless the tile itself
     * reports that value.
     */
    private int sentVersion = Integer.MIN_VALUE;

    public ContainerCloudworksTeamRecovery(InventoryPlayer inv, TileEntityCloudworksTeamRecovery tile) {
        super(tile, inv);
    }

    @Override
    public boolean func_75145_c(@Nonnull EntityPlayer player) {
        // Requires a tile, the tile's usable-by-player check, and its own access check.
        return tile != null && tile.func_70300_a(player)
                && tile.canPlayerAccess(player);
    }

    @Override
    public void func_75142_b() {
        super.func_75142_b();
        // Resend the current page on the server whenever the recovery data changed
        if (tile == null || tile.func_145831_w() == null ||
                tile.func_145831_w().field_72995_K || field_75149_d.isEmpty() ||
                sentVersion == tile.recoveryVersion()) return;
        // Only server-side player listeners that still pass the interaction check receive the
        // page; other listeners are skipped.
        for (IContainerListener listener : field_75149_d)
            if (listener instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) listener;
                if (func_75145_c(player)) sendRecoveryPage(player, pageOffset);
            }
    }

    public void sendRecoveryPage(EntityPlayerMP player, int offset) {
        // Negative offsets become 0 before paging. The stored offset comes from the State itself,
        // so any change page makes to the offset is kept for the next resend.
        PacketCloudworksTeamRecovery.State state =
                PacketCloudworksTeamRecovery.page(tile, field_75152_c,
                        Math.max(0, offset));
        pageOffset = state.offset();
        sendRecoveryState(player, state);
        // The version is recorded after sending, so the next pass resends only when the tile
        // reports a new version.
        sentVersion = tile.recoveryVersion();
    }

    /**
     * Protected so the sending step can be replaced without changing how pages are built.
     */
    protected void sendRecoveryState(EntityPlayerMP player,
                                     PacketCloudworksTeamRecovery.State state) {
        CloudworksNetwork.CHANNEL.sendTo(state, player);
    }

}
