// Stand-in for Mekanism 1.12.2's mekanism.common.security.ISecurityItem (outside code, served by no registry): only what the mod calls.
package mekanism.common.security;

import java.util.UUID;

import net.minecraft.item.ItemStack;

/** An item that carries an owner and a security mode. */
public interface ISecurityItem {
    UUID getOwnerUUID(ItemStack stack);

    void setOwnerUUID(ItemStack stack, UUID owner);

    default boolean hasOwner(ItemStack stack) {
        return true;
    }

    ISecurityTile.SecurityMode getSecurity(ItemStack stack);

    void setSecurity(ItemStack stack, ISecurityTile.SecurityMode mode);

    boolean hasSecurity(ItemStack stack);
}
