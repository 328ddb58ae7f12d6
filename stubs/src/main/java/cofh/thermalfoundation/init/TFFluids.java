// Stand-in for Thermal Foundation's cofh.thermalfoundation.init.TFFluids (outside code, served by no registry): only what the mod uses.
package cofh.thermalfoundation.init;

import net.minecraftforge.fluids.Fluid;

/** Thermal Foundation's fluids; whoever registers them (the host) stores them here. */
public final class TFFluids {

    public static Fluid fluidExperience;

    private TFFluids() {
    }
}
