// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiHybridGauge (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.gauge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.GasStack;
import mekanism.api.gas.IExtendedGasTank;
import mekanism.client.gui.IGuiWrapper;

import net.minecraftforge.fluids.FluidStack;

/** A gauge for a tank that holds either gas or fluid: fluid is shown when present, otherwise gas. */
public class GuiHybridGauge extends GuiGauge {

    private final Supplier<IExtendedGasTank> gasTankSupplier;
    private final Supplier<List<IExtendedGasTank>> gasTanksSupplier;
    private final Supplier<IExtendedFluidTank> fluidTankSupplier;
    private final Supplier<List<IExtendedFluidTank>> fluidTanksSupplier;

    public GuiHybridGauge(Supplier<IExtendedGasTank> gasTankSupplier, Supplier<List<IExtendedGasTank>> gasTanksSupplier,
          Supplier<IExtendedFluidTank> fluidTankSupplier, Supplier<List<IExtendedFluidTank>> fluidTanksSupplier, GaugeType type,
          IGuiWrapper gui, int x, int y) {
        super(type, gui, x, y);
        this.gasTankSupplier = gasTankSupplier;
        this.gasTanksSupplier = gasTanksSupplier;
        this.fluidTankSupplier = fluidTankSupplier;
        this.fluidTanksSupplier = fluidTanksSupplier;
    }

    @Nullable
    public IExtendedGasTank getGasTank() {
        return gasTankSupplier.get();
    }

    @Nullable
    public IExtendedFluidTank getFluidTank() {
        return fluidTankSupplier.get();
    }

    public List<IExtendedGasTank> getGasTanks() {
        List<IExtendedGasTank> tanks = gasTanksSupplier.get();
        return tanks == null ? new ArrayList<>() : tanks;
    }

    public List<IExtendedFluidTank> getFluidTanks() {
        List<IExtendedFluidTank> tanks = fluidTanksSupplier.get();
        return tanks == null ? new ArrayList<>() : tanks;
    }

    @Override
    public double getLevel() {
        IExtendedFluidTank fluidTank = getFluidTank();
        if (fluidTank != null && !fluidTank.isEmpty() && fluidTank.getCapacity() > 0) {
            return Math.min(1, fluidTank.getFluidAmount() / (double) fluidTank.getCapacity());
        }
        IExtendedGasTank gasTank = getGasTank();
        if (gasTank != null && !gasTank.isEmpty() && gasTank.getMaxGas() > 0) {
            return Math.min(1, gasTank.getGasAmount() / (double) gasTank.getMaxGas());
        }
        return 0;
    }

    @Override
    public List<String> getTooltipText() {
        List<String> lines = new ArrayList<>();
        IExtendedFluidTank fluidTank = getFluidTank();
        IExtendedGasTank gasTank = getGasTank();
        if (fluidTank != null && !fluidTank.isEmpty()) {
            FluidStack fluid = fluidTank.getFluid();
            lines.add(fluid.getLocalizedName() + ": " + fluid.amount + " mB");
        } else if (gasTank != null && !gasTank.isEmpty()) {
            GasStack gas = gasTank.getGas();
            lines.add(gas.getGas().getLocalizedName() + ": " + gas.amount + " mB");
        } else {
            lines.add("Empty");
        }
        return lines;
    }
}
