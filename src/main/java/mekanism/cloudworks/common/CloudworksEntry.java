package mekanism.cloudworks.common;

import java.util.UUID;

import mekanism.cloudworks.api.CloudworksEnabled;
import mekanism.cloudworks.common.capability.CloudworksCapabilities;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.common.util.SecurityUtils;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentTranslation;

/**
 * Java-friendly entry points for opening Cloudworks GUIs from blocks or items.
 */
public final class CloudworksEntry {

    private CloudworksEntry() {
    }

    /**
     * Opens the core Cloudworks interface for the player if Cloudworks is enabled for them.
     */
    public static boolean open(EntityPlayer player) {
        // Only the side where field_72995_K is false opens GUIs; the other side always gets false.
        if (player.field_70170_p.field_72995_K) {
            return false;
        }
        // Any other player type falls through to false without the chat message.
        if (player instanceof EntityPlayerMP) {
            EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
            CloudworksEnabled enabled = serverPlayer.getCapability(CloudworksCapabilities.ENABLED, null);
            // A missing capability counts as disabled.
            if (enabled != null && enabled.isEnabled()) {
                serverPlayer.openGui(Cloudworks.instance, 0, serverPlayer.field_70170_p, 0, 0, 0);
                return true;
            }
            serverPlayer.func_145747_a(new TextComponentTranslation("chat.cloudworks.not_enabled"));
        }
        return false;
    }

    /**
     * Opens or creates the shared Cloudworks Team terminal GUI for the player's current team.
     */
    public static boolean openTeam(EntityPlayer player) {
        // Checked before the cast below, so the cast cannot fail.
        if (player.field_70170_p.field_72995_K || !(player instanceof EntityPlayerMP)) {
            return false;
        }
        EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
        UUID playerId = player.func_110124_au();
        ItemStack held = player.func_184614_ca();
        // Only the TeamTerminal item opens this; an empty stack's item never matches.
        if (held.func_77973_b() != CloudworksItems.TeamTerminal) {
            return false;
        }
        // A player with no team owner gets GUI 6 instead of the team terminal, and the call still
        // reports success.
        UUID ownerId = CloudworksTeamContext.owner(playerId);
        if (ownerId == null) {
            serverPlayer.openGui(Cloudworks.instance, 6, serverPlayer.field_70170_p, 0, 0, 0);
            return true;
        }
        // A refused player gets false with no chat message.
        if (!CloudworksTeamContext.canAccess(playerId, ownerId)) {
            return false;
        }
        // Runs on every successful open and always before GUI 4 opens, so the owner's data is
        // enabled even if the owner never opened Cloudworks.
        CloudworksPlayerDataManager.INSTANCE.enable(ownerId);
        serverPlayer.openGui(Cloudworks.instance, 4, serverPlayer.field_70170_p, 0, 0, 0);
        return true;
    }

    /**
     * Opens the Cloud Dashboard GUI of the tile at the given position for the player.
     */
    public static boolean openTile(EntityPlayer player, BlockPos pos) {
        if (player.field_70170_p.field_72995_K) {
            return false;
        }

        if (player instanceof EntityPlayerMP) {
            EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
            TileEntity tile = player.field_70170_p.func_175625_s(pos);
            // canOpenDashboard can claim the dashboard, so calling it has side effects even when
            // no GUI opens.
            if (tile instanceof TileEntityCloudDashboard && canOpenDashboard(player, (TileEntityCloudDashboard) tile)) {
                serverPlayer.openGui(Cloudworks.instance, 3, serverPlayer.field_70170_p, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order: position and world, then the capability, then security, then the claim.
     * A player refused by SecurityUtils never runs claimDashboard.
     */
    public static boolean canOpenDashboard(EntityPlayer player, TileEntityCloudDashboard tileEntityCloudDashboard) {
        if (player.field_70170_p.field_72995_K) {
            return false;
        }
        //Doesn't exist, isn't in the right world/dimension, or the player is too far away, don't let them open the dashboard
        if (!tileEntityCloudDashboard.available() || player.field_70170_p != tileEntityCloudDashboard.func_145831_w() ||
            player.func_174818_b(tileEntityCloudDashboard.func_174877_v()) > 64) {
            return false;
        }
        CloudworksEnabled enabled = player.getCapability(CloudworksCapabilities.ENABLED, null);
        if (enabled == null || !enabled.isEnabled()) {
            player.func_145747_a(new TextComponentTranslation("chat.cloudworks.not_enabled"));
            return false;
        }
        if (!SecurityUtils.canAccess(player, tileEntityCloudDashboard)) {
            SecurityUtils.displayNoAccess(player);
            return false;
        }
        // Only RuntimeException is caught. A storage failure is shown to the player and treated as
        // a refusal.
        try {
            CloudworksPlayerDataManager.INSTANCE.claimDashboard(tileEntityCloudDashboard, player.func_110124_au());
        } catch (RuntimeException e) {
            player.func_145747_a(new TextComponentTranslation("cloudworks.error.storage"));
            return false;
        }
        return true;
    }
}
