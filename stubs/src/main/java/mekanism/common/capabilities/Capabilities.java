// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.Capabilities (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities;

import mekanism.api.IConfigCardAccess;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.api.gas.IGasHandler;

import net.darkhax.tesla.api.ITeslaConsumer;
import net.darkhax.tesla.api.ITeslaProducer;
import net.minecraft.nbt.NBTBase;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;

/** Mekanism's capabilities, registered with the capability manager when first used. */
public final class Capabilities {
    public static final Capability<IGasHandler> GAS_HANDLER_CAPABILITY = register(IGasHandler.class);
    public static final Capability<IStrictEnergyHandler> STRICT_ENERGY_CAPABILITY = register(IStrictEnergyHandler.class);
    public static final Capability<IConfigCardAccess> CONFIG_CARD_CAPABILITY = register(IConfigCardAccess.class);
    public static final Capability<ITeslaConsumer> TESLA_CONSUMER_CAPABILITY = register(ITeslaConsumer.class);
    public static final Capability<ITeslaProducer> TESLA_PRODUCER_CAPABILITY = register(ITeslaProducer.class);

    private Capabilities() {
    }

    private static <T> Capability<T> register(Class<T> type) {
        // The storage writes null and reads nothing, and the default factory gives null, unlike
        // Mekanism, which registers its gas, energy and config card capabilities with working
        // default implementations and storage.
        return CapabilityManager.INSTANCE.registerIfAbsent(type, new Capability.IStorage<T>() {
            @Override
            public NBTBase writeNBT(Capability<T> capability, T instance, EnumFacing side) {
                return null;
            }

            @Override
            public void readNBT(Capability<T> capability, T instance, EnumFacing side, NBTBase nbt) {
            }
        }, () -> null);
    }
}
