// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.TileComponentSecurity (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component;

import java.util.UUID;

import mekanism.common.base.ITileComponent;
import mekanism.common.security.ISecurityTile.SecurityMode;
import mekanism.common.tile.prefab.TileEntityBasicBlock;

import net.minecraft.nbt.NBTTagCompound;

/** The owner and security mode of a tile. */
public class TileComponentSecurity implements ITileComponent {
    public final TileEntityBasicBlock tileEntity;
    private UUID ownerUUID;
    private String clientOwner;
    private SecurityMode securityMode = SecurityMode.PUBLIC;

    public TileComponentSecurity(TileEntityBasicBlock tile) {
        this.tileEntity = tile;
        tile.components.add(this);
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID owner) {
        this.ownerUUID = owner;
        this.clientOwner = null;
    }

    /** The owner's name as the client knows it (the id text when no name is known). */
    public String getClientOwner() {
        return clientOwner != null ? clientOwner : ownerUUID == null ? null : ownerUUID.toString();
    }

    public void setClientOwner(String name) {
        this.clientOwner = name;
    }

    public SecurityMode getMode() {
        return securityMode;
    }

    public void setMode(SecurityMode mode) {
        this.securityMode = mode == null ? SecurityMode.PUBLIC : mode;
    }

    @Override
    public void read(NBTTagCompound nbtTags) {
        int mode = nbtTags.func_74762_e("securityMode");
        securityMode = mode >= 0 && mode < SecurityMode.values().length ? SecurityMode.values()[mode] : SecurityMode.PUBLIC;
        ownerUUID = nbtTags.func_150297_b("ownerUUID", 8) ? UUID.fromString(nbtTags.func_74779_i("ownerUUID")) : null;
    }

    @Override
    public void write(NBTTagCompound nbtTags) {
        nbtTags.func_74768_a("securityMode", securityMode.ordinal());
        if (ownerUUID != null) {
            nbtTags.func_74778_a("ownerUUID", ownerUUID.toString());
        }
    }
}
