// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.holder.fluid.FluidTankHelper (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.holder.fluid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;

public class FluidTankHelper {
    private final List<IExtendedFluidTank> tanks = new ArrayList<>();

    public static FluidTankHelper create() {
        return new FluidTankHelper();
    }

    public <TANK extends IExtendedFluidTank> TANK addTank(TANK tank) {
        tanks.add(tank);
        return tank;
    }

    public IFluidTankHolder build() {
        List<IExtendedFluidTank> view = Collections.unmodifiableList(new ArrayList<>(tanks));
        return side -> view;
    }
}
