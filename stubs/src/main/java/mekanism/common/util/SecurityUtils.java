// Stand-in for Mekanism 1.12.2's mekanism.common.util.SecurityUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import java.util.UUID;

import mekanism.common.security.ISecurityTile;
import mekanism.common.security.ISecurityTile.SecurityMode;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.text.TextComponentTranslation;

public final class SecurityUtils {
    private SecurityUtils() {
    }

    /** A tile with no security, no owner or public mode is open; otherwise only its owner gets in. */
    public static boolean canAccess(EntityPlayer player, TileEntity tile) {
        if (!(tile instanceof ISecurityTile security) || security.getSecurity() == null) {
            return true;
        }
        return canAccess(security.getSecurity().getMode(), player.func_110124_au(), security.getSecurity().getOwnerUUID());
    }

    public static boolean canAccess(SecurityMode mode, UUID player, UUID owner) {
        if (owner == null || mode == null || mode == SecurityMode.PUBLIC) {
            return true;
        }
        return owner.equals(player);
    }

    public static void displayNoAccess(EntityPlayer player) {
        player.func_145747_a(new TextComponentTranslation("gui.mekanism.noAccessDesc"));
    }

    public static SecurityMode getSecurity(ISecurityTile tile) {
        return tile.getSecurity() == null ? SecurityMode.PUBLIC : tile.getSecurity().getMode();
    }
}
