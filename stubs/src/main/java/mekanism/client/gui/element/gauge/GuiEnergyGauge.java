// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiEnergyGauge (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.gauge;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;

/** An energy gauge fed by an {@link IEnergyInfoHandler} (or by a machine's energy container). */
public class GuiEnergyGauge extends GuiGauge {

    private final IEnergyInfoHandler infoHandler;
    private GaugeColor color = GaugeColor.NORMAL;

    public GuiEnergyGauge(IEnergyInfoHandler handler, GaugeType type, IGuiWrapper gui, int x, int y) {
        super(type, gui, x, y);
        this.infoHandler = handler;
    }

    /**
     * For a machine: the container is read through its "getEnergy"/"getMaxEnergy" style getters when it
     * has them (looked up by name, as the container type belongs to another part of the code).
     */
    public GuiEnergyGauge(Object energyContainer, GaugeType type, IGuiWrapper gui, int x, int y) {
        this(new ReflectiveEnergyInfo(energyContainer), type, gui, x, y);
    }

    public GuiEnergyGauge withColor(GaugeColor color) {
        this.color = color;
        return this;
    }

    public GaugeColor getColor() {
        return color;
    }

    public IEnergyInfoHandler getInfoHandler() {
        return infoHandler;
    }

    @Override
    public double getLevel() {
        double max = infoHandler.getMaxEnergy();
        if (max <= 0) {
            return 0;
        }
        double energy = infoHandler.getEnergy();
        if (energy == Double.MAX_VALUE) {
            return 1;
        }
        return Math.max(0, Math.min(1, energy / max));
    }

    @Override
    public List<String> getTooltipText() {
        List<String> lines = new ArrayList<>();
        double energy = infoHandler.getEnergy();
        lines.add(energy <= 0 ? "Empty" : format(energy) + "/" + format(infoHandler.getMaxEnergy()));
        return lines;
    }

    /**
     * Formats every amount in joules with SI prefixes and a root-locale number; Mekanism itself
     * shows gauge energy in the energy unit picked in its client config.
     */
    private static String format(double joules) {
        if (joules == Double.MAX_VALUE) {
            return "Infinite";
        }
        String[] units = {"J", "kJ", "MJ", "GJ", "TJ", "PJ"};
        int unit = 0;
        double value = joules;
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        return String.format(java.util.Locale.ROOT, unit == 0 ? "%.0f %s" : "%.2f %s", value, units[unit]);
    }

    public interface IEnergyInfoHandler {

        double getEnergy();

        double getMaxEnergy();
    }

    public enum GaugeColor {
        NORMAL,
        RED,
        BLUE,
        GREEN,
        YELLOW
    }

    /** Gauge sizes by name, as used for energy gauges. */
    public enum Type {
        STANDARD(GaugeType.STANDARD),
        WIDE(GaugeType.WIDE),
        SMALL(GaugeType.SMALL);

        private final GaugeType gaugeType;

        Type(GaugeType gaugeType) {
            this.gaugeType = gaugeType;
        }

        public GaugeType asGaugeType() {
            return gaugeType;
        }
    }

    private static final class ReflectiveEnergyInfo implements IEnergyInfoHandler {

        private final Object container;

        private ReflectiveEnergyInfo(Object container) {
            this.container = container;
        }

        private double read(String... names) {
            if (container == null) {
                return 0;
            }
            for (String name : names) {
                try {
                    Object value = container.getClass().getMethod(name).invoke(container);
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue();
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // try the next name
                }
            }
            return 0;
        }

        @Override
        public double getEnergy() {
            return read("getEnergy", "getStored", "getEnergyStored");
        }

        @Override
        public double getMaxEnergy() {
            return read("getMaxEnergy", "getMaxEnergyStored", "getCapacity");
        }
    }
}
