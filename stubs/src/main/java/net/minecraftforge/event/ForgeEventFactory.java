// Stand-in for Forge 1.12.2's net.minecraftforge.event.ForgeEventFactory (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/** Helpers the stand-in game objects call to post Forge events. */
public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /**
     * Posts an {@link AttachCapabilitiesEvent} for the object (its generic type is {@code type}, e.g.
     * Entity.class for every entity, TileEntity.class, ItemStack.class) and returns a dispatcher over the
     * providers attached, or null when none (and no parent) were given.
     */
    @Nullable
    public static <T> CapabilityDispatcher gatherCapabilities(Class<T> type, T object, @Nullable ICapabilityProvider parent) {
        AttachCapabilitiesEvent<T> event = new AttachCapabilitiesEvent<>(type, object);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getCapabilities().isEmpty() && parent == null) {
            return null;
        }
        return new CapabilityDispatcher(event.getCapabilities(), parent);
    }
}
