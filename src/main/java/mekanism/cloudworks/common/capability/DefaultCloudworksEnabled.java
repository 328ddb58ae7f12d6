package mekanism.cloudworks.common.capability;

import mekanism.cloudworks.api.CloudworksEnabled;
import net.minecraft.nbt.NBTTagCompound;

/**
 * The player's Cloudworks flag. New players start disabled; the activation card and the enable
 * command switch it on.
 */
public class DefaultCloudworksEnabled implements CloudworksEnabled {

    private boolean enabled;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public NBTTagCompound serializeNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("enabled", enabled);
        return tag;
    }

    @Override
    public void deserializeNBT(NBTTagCompound tag) {
        enabled = tag.func_74767_n("enabled");
    }
}
