// Stand-in for IndustrialCraft 2's ic2.core.ref.FluidName (outside code, served by no registry): only what the mod uses.
package ic2.core.ref;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;

/** IndustrialCraft's fluids, registered in Forge's fluid registry as "ic2" + name (e.g. ic2air). */
public enum FluidName {
    air,
    uu_matter;

    public String getName() {
        return "ic2" + name();
    }

    /** The registered fluid, or null when nobody registered it. */
    public Fluid getInstance() {
        return FluidRegistry.getFluid(getName());
    }
}
