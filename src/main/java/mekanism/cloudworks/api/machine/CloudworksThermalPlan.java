/*
 * Validates and holds a machine's thermal parameters as an immutable value, and adds the reserved
 * heat ports to a slot layout. The public constructor delegates to the private one with zero lava
 * and nether heat and no solar panels. withCapacitor, withEnvironment and withRate copy every
 * field through that private constructor, so a derived plan must pass the same checks again. ports
 * copies a base layout, then adds heat_input and heat_output on the HEAT codec. It adds a port
 * only when no slot already has that id, and an existing slot with that id must match the codec
 * and direction.
 */
package mekanism.cloudworks.api.machine;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/** Immutable thermal parameters for a machine, validated on construction. */
public final class CloudworksThermalPlan {
    /**
     * Codec id used for both reserved heat ports that ports adds or checks.
     */
    public static final ResourceLocation HEAT = new ResourceLocation("cloudworks", "heat");

    public enum Kind { RESISTIVE, FUELWOOD, HEAT_GENERATOR, FUSION, FISSION, BOILER, EVAPORATION }

    public final Kind kind;
    /**
     * These fourteen doubles and the ones on the next line are finite and non-negative. capacity,
     * conduction and plasmaCapacity are also at least 1, efficiency and coolantEfficiency at most
     * 1, and maxTemperature at least 300.
     */
    public final double capacity, conduction, insulation, heatPerUnit, efficiency, threshold, transfer;
    public final double processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature, plasmaCapacity;
    /**
     * At least 1 for every kind except FUSION, which may also use 0; negative values always throw.
     */
    public final int rate;
    public final boolean cooled;
    /**
     * Set only through withEnvironment; the public constructor leaves both at 0 and solarPanels at
     * 0. solarPanels stays within 0 to 4.
     */
    public final double lavaEnvironmentHeat, netherEnvironmentHeat;
    public final int solarPanels;

    public CloudworksThermalPlan(Kind kind, double capacity, double conduction, double insulation, double heatPerUnit,
            double efficiency, double threshold, double transfer, double processHeat, double coolantHeat,
            double coolantEfficiency, double processRate, double solarGain, double maxTemperature,
            double plasmaCapacity, int rate, boolean cooled) {
        this(kind, capacity, conduction, insulation, heatPerUnit, efficiency, threshold, transfer, processHeat,
                coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature, plasmaCapacity, rate, cooled,
                0.0D, 0.0D, 0);
    }

    private CloudworksThermalPlan(Kind kind, double capacity, double conduction, double insulation, double heatPerUnit,
            double efficiency, double threshold, double transfer, double processHeat, double coolantHeat,
            double coolantEfficiency, double processRate, double solarGain, double maxTemperature,
            double plasmaCapacity, int rate, boolean cooled, double lavaEnvironmentHeat,
            double netherEnvironmentHeat, int solarPanels) {
        this.kind = Objects.requireNonNull(kind);
        // Gathering the fourteen doubles lets one loop reject NaN, infinities and negatives before
        // the cross-field checks. For example, efficiency -0.1 fails here with "Invalid thermal
        // parameter".
        double[] values = {capacity, conduction, insulation, heatPerUnit, efficiency, threshold, transfer,
                processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature, plasmaCapacity};
        for (double value : values) {
            if (!Double.isFinite(value) || value < 0.0D) throw new IllegalArgumentException("Invalid thermal parameter");
        }
        // Cross-field contract: BOILER and FISSION need processHeat above 0, and BOILER also needs
        // coolantHeat above 0. FUSION needs processHeat only when cooled. An uncooled FUSION plan
        // with rate 0 and processHeat 0 passes, while a BOILER with processHeat 5 and coolantHeat
        // 0 throws.
        if (capacity < 1.0D || conduction < 1.0D || plasmaCapacity < 1.0D || rate < 0
                || (rate == 0 && kind != Kind.FUSION) || efficiency > 1.0D || coolantEfficiency > 1.0D
                || maxTemperature < 300.0D || ((kind == Kind.BOILER || kind == Kind.FISSION || (kind == Kind.FUSION
                && cooled)) && processHeat <= 0.0D) || (kind == Kind.BOILER && coolantHeat <= 0.0D))
            throw new IllegalArgumentException("Invalid thermal contract");
        this.capacity = capacity;
        this.conduction = conduction;
        this.insulation = insulation;
        this.heatPerUnit = heatPerUnit;
        this.efficiency = efficiency;
        this.threshold = threshold;
        this.transfer = transfer;
        this.processHeat = processHeat;
        this.coolantHeat = coolantHeat;
        this.coolantEfficiency = coolantEfficiency;
        this.processRate = processRate;
        this.solarGain = solarGain;
        this.maxTemperature = maxTemperature;
        this.plasmaCapacity = plasmaCapacity;
        this.rate = rate;
        this.cooled = cooled;
        // Environment values get their own check and message; a throw here still means no plan is
        // returned.
        if (!Double.isFinite(lavaEnvironmentHeat) || lavaEnvironmentHeat < 0.0D
                || !Double.isFinite(netherEnvironmentHeat) || netherEnvironmentHeat < 0.0D
                || solarPanels < 0 || solarPanels > 4)
            throw new IllegalArgumentException("Invalid frozen thermal environment");
        this.lavaEnvironmentHeat = lavaEnvironmentHeat;
        this.netherEnvironmentHeat = netherEnvironmentHeat;
        this.solarPanels = solarPanels;
    }

    /**
     * The parameters shadow the fields, so only capacity, conduction and insulation change while
     * the environment carries over. A capacity or conduction below 1 throws.
     */
    public CloudworksThermalPlan withCapacitor(double capacity, double conduction, double insulation) {
        return new CloudworksThermalPlan(kind, capacity, conduction, insulation, heatPerUnit, efficiency, threshold,
                transfer, processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature,
                plasmaCapacity, rate, cooled, lavaEnvironmentHeat, netherEnvironmentHeat, solarPanels);
    }
    /**
     * Replaces only the environment; a solarPanels value of 5, or negative or non-finite heat,
     * throws.
     */
    public CloudworksThermalPlan withEnvironment(double lavaHeat, double netherHeat, int solarPanels) {
        return new CloudworksThermalPlan(kind, capacity, conduction, insulation, heatPerUnit, efficiency, threshold,
                transfer, processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature,
                plasmaCapacity, rate, cooled, lavaHeat, netherHeat, solarPanels);
    }

    /**
     * A value of 0 throws unless kind is FUSION.
     */
    public CloudworksThermalPlan withRate(int value) {
        return new CloudworksThermalPlan(kind, capacity, conduction, insulation, heatPerUnit, efficiency, threshold,
                transfer, processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature,
                plasmaCapacity, value, cooled, lavaEnvironmentHeat, netherEnvironmentHeat, solarPanels);
    }

    /**
     * Copies each base slot, with its id, codec, role, capacity and connection flags, into a new
     * layout before the heat ports are considered.
     */
    public static MachineSlotLayout ports(MachineSlotLayout base) {
        MachineSlotLayout layout = new MachineSlotLayout();
        for (MachineSlotLayout.Slot slot : base.slots()) {
            layout.add(slot.id(), slot.codecId(), slot.role(), slot.capacity(), slot.multipleConnections(),
                    slot.recipeFilteredInput());
        }
        // A slot already using a reserved id must use HEAT and point the right way: INPUT for
        // heat_input, OUTPUT for heat_output. Otherwise the whole call throws.
        for (String id : new String[] { "heat_input", "heat_output" }) {
            MachineSlotLayout.Slot existing = layout.find(id);
            if (existing == null) continue;
            if (!existing.codecId().equals(HEAT) || existing.role() != (id.equals("heat_input")
                    ? MachineSlotLayout.PortRole.INPUT : MachineSlotLayout.PortRole.OUTPUT)) {
                throw new IllegalArgumentException("Reserved thermal port has an incompatible definition: " + id);
            }
        }
        // Adds a port with capacity 1 only when it is missing, so a base with a valid heat_input
        // gains only heat_output.
        if (layout.find("heat_input") == null) layout.add("heat_input", HEAT, MachineSlotLayout.PortRole.INPUT, 1);
        if (layout.find("heat_output") == null) layout.add("heat_output", HEAT, MachineSlotLayout.PortRole.OUTPUT, 1);
        return layout;
    }
}
