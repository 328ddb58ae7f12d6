// Stand-in for Mekanism 1.12.2's mekanism.common.util.CapabilityUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

public final class CapabilityUtils {
    private CapabilityUtils() {
    }

    public static boolean hasCapability(ICapabilityProvider provider, Capability<?> cap, EnumFacing side) {
        return provider != null && cap != null && provider.hasCapability(cap, side);
    }

    /** The provider's capability on that side, or null when it has none. */
    public static <T> T getCapability(ICapabilityProvider provider, Capability<T> cap, EnumFacing side) {
        return hasCapability(provider, cap, side) ? provider.getCapability(cap, side) : null;
    }
}
