/*
 * Records a credit of units for one resolved QIO resource and writes it to NBT and reads it back.
 * Both paths go through the constructor, which rejects an unresolved resource and any unit count
 * that is not a finite value in [0, Long.MAX_VALUE).
 */
package mekanism.cloudworks.common.data;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.Constants;

public final class CloudworksResourceCredit {

    public final QIOResourceDescriptor resource;
    public final double units;

    public CloudworksResourceCredit(QIOResourceDescriptor resource, double units) {
        // Units is a double, so NaN, infinities and negatives are excluded explicitly; the upper
        // bound is compared as a double against Long.MAX_VALUE.
        if (resource == null || !resource.isResolved() || !Double.isFinite(units) || units < 0 || units >= Long.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid processing resource credit");
        }
        this.resource = resource;
        this.units = units;
    }

    public NBTTagCompound write() {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74782_a("descriptor", resource.write());
        nbt.func_74780_a("units", units);
        return nbt;
    }

    public static CloudworksResourceCredit read(NBTTagCompound nbt) {
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_COMPOUND, "descriptor");
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_DOUBLE, "units");
        // When isWorker() is true the descriptor is decoded through
        // CloudworksNativeContracts.resource, otherwise through QIOResourceDescriptor.read. In
        // both cases the constructor still requires a resolved result.
        return new CloudworksResourceCredit(CloudworksNativeContracts.isWorker()
              ? CloudworksNativeContracts.resource(nbt.func_74775_l("descriptor"))
              : QIOResourceDescriptor.read(nbt.func_74775_l("descriptor")), nbt.func_74769_h("units"));
    }
}
