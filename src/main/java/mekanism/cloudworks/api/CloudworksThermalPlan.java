/*
 * Immutable set of thermal parameters for one machine kind, plus frozen environment values for
 * lava heat, nether heat and solar panels. Every constructor call runs the same checks. The public
 * constructor sets all environment values to zero, and withCapacitor and withEnvironment build new
 * plans that go through those checks again. The static ports method adds the reserved heat ports
 * to a slot layout.
 */
package mekanism.cloudworks.api;

import java.util.Objects;

import mekanism.cloudworks.common.slot.MachineSlotLayout;

import net.minecraft.util.ResourceLocation;

/** Frozen thermal contract. */
public final class CloudworksThermalPlan {

	/**
	 * Codec id that both reserved heat ports must carry; ports() compares existing slots against
	 * it.
	 */
	public static final ResourceLocation HEAT = new ResourceLocation("cloudworks", "heat");

	public enum Kind {RESISTIVE, FUELWOOD, HEAT_GENERATOR, FUSION, FISSION, BOILER, EVAPORATION}

	public final Kind kind;
	public final double capacity;
	public final double conduction;
	public final double insulation;
	public final double heatPerUnit;
	public final double efficiency;
	public final double threshold;
	public final double transfer;
	public final double processHeat;
	public final double coolantHeat;
	public final double coolantEfficiency;
	public final double processRate;
	public final double solarGain;
	public final double maxTemperature;
	public final double plasmaCapacity;
	public final int rate;
	public final boolean cooled;
	public final double lavaEnvironmentHeat;
	public final double netherEnvironmentHeat;
	public final int solarPanels;

	public CloudworksThermalPlan(final Kind kind, final double capacity, final double conduction,
			final double insulation, final double heatPerUnit, final double efficiency, final double threshold,
			final double transfer, final double processHeat, final double coolantHeat,
			final double coolantEfficiency, final double processRate, final double solarGain,
			final double maxTemperature, final double plasmaCapacity, final int rate, final boolean cooled) {
		// Environment heat 0, 0 and zero solar panels always pass the environment check.
		this(kind, capacity, conduction, insulation, heatPerUnit, efficiency, threshold, transfer, processHeat,
				coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature, plasmaCapacity, rate, cooled, 0, 0, 0);
	}

	private CloudworksThermalPlan(final Kind kind, final double capacity, final double conduction,
			final double insulation, final double heatPerUnit, final double efficiency, final double threshold,
			final double transfer, final double processHeat, final double coolantHeat,
			final double coolantEfficiency, final double processRate, final double solarGain,
			final double maxTemperature, final double plasmaCapacity, final int rate, final boolean cooled,
			final double lavaEnvironmentHeat, final double netherEnvironmentHeat, final int solarPanels) {
		this.kind = Objects.requireNonNull(kind);
		// All 14 double parameters must be finite and not negative; rate and the environment
		// values are checked separately.
		final double[] values = {capacity, conduction, insulation, heatPerUnit, efficiency, threshold,
				transfer, processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature,
				plasmaCapacity};
		for (final double value : values) {
			if (!Double.isFinite(value) || value < 0) {
				throw new IllegalArgumentException("Invalid thermal parameter");
			}
		}
		// Since && binds tighter than ||, the fusion term reads "FUSION and cooled". BOILER and
		// FISSION therefore always need processHeat above 0, while FUSION needs it only when
		// cooled, so a cooled fusion plan with processHeat 0 throws and an uncooled one passes.
		// BOILER also needs coolantHeat above 0. Capacity, conduction, plasmaCapacity and rate
		// must be at least 1, both efficiencies at most 1, and maxTemperature at least 300.
		if (capacity < 1 || conduction < 1 || plasmaCapacity < 1 || rate < 1 || efficiency > 1 ||
				coolantEfficiency > 1 || maxTemperature < 300 || (kind == Kind.BOILER || kind == Kind.FISSION ||
				kind == Kind.FUSION && cooled) && processHeat <= 0 || kind == Kind.BOILER && coolantHeat <= 0) {
			throw new IllegalArgumentException("Invalid thermal contract");
		}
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
		// Solar panels must be 0..4, and both environment heats must be finite and not negative.
		if (!Double.isFinite(lavaEnvironmentHeat) || lavaEnvironmentHeat < 0 ||
				!Double.isFinite(netherEnvironmentHeat) || netherEnvironmentHeat < 0 ||
				solarPanels < 0 || solarPanels > 4) {
			throw new IllegalArgumentException("Invalid frozen thermal environment");
		}
		this.lavaEnvironmentHeat = lavaEnvironmentHeat;
		this.netherEnvironmentHeat = netherEnvironmentHeat;
		this.solarPanels = solarPanels;
	}

	/**
	 * A capacity or conduction below 1 throws here as well.
	 */
	public CloudworksThermalPlan withCapacitor(final double capacity, final double conduction, final double insulation) {
		return new CloudworksThermalPlan(kind, capacity, conduction, insulation, heatPerUnit, efficiency, threshold,
				transfer, processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature,
				plasmaCapacity, rate, cooled, lavaEnvironmentHeat, netherEnvironmentHeat, solarPanels);
	}

	/**
	 * Passing 5 solar panels throws.
	 */
	public CloudworksThermalPlan withEnvironment(final double lava, final double nether, final int solarPanels) {
		return new CloudworksThermalPlan(kind, capacity, conduction, insulation, heatPerUnit, efficiency, threshold,
				transfer, processHeat, coolantHeat, coolantEfficiency, processRate, solarGain, maxTemperature,
				plasmaCapacity, rate, cooled, lava, nether, solarPanels);
	}

	/** Adds the two heat ports unless the layout already has compatible definitions; rejects incompatible ones. */
	public static MachineSlotLayout ports(final MachineSlotLayout layout) {
		// Each slot is copied into a new layout, and all additions go to that copy.
		final MachineSlotLayout result = new MachineSlotLayout();
		for (final MachineSlotLayout.Slot slot : layout.slots()) {
			result.add(slot.id(), slot.codecId(), slot.role(), slot.capacity(), slot.multipleConnections());
		}
		// An existing port under a reserved id must use HEAT with the matching role, INPUT for
		// heat_input and OUTPUT for heat_output; otherwise this throws.
		for (final String id : new String[]{"heat_input", "heat_output"}) {
			final MachineSlotLayout.Slot slot = result.find(id);
			if (slot != null && (!slot.codecId().equals(HEAT) ||
					slot.role() != (id.equals("heat_input") ? MachineSlotLayout.PortRole.INPUT : MachineSlotLayout.PortRole.OUTPUT))) {
				throw new IllegalArgumentException("Reserved thermal port has an incompatible definition: " + id);
			}
		}
		// Only missing ports are added, with capacity 1. A compatible port already present keeps
		// its own capacity and connection setting.
		if (result.find("heat_input") == null) result.add("heat_input", HEAT, MachineSlotLayout.PortRole.INPUT, 1);
		if (result.find("heat_output") == null) result.add("heat_output", HEAT, MachineSlotLayout.PortRole.OUTPUT, 1);
		return result;
	}
}
