// Stand-in for Mekanism Generators 1.12.2's mekanism.generators.common.FusionReactor (outside code, served by no registry): only what the mod calls.
package mekanism.generators.common;

/** Fusion reactor heat constants. */
public final class FusionReactor {
    public static double burnTemperature = 1E8;
    public static double burnRatio = 1;
    public static double tempPerFuel = 5E6;
    public static double plasmaHeatCapacity = 100;
    public static double caseHeatCapacity = 1;
    public static double enthalpyOfVaporization = 10;
    public static double thermocoupleEfficiency = 0.05;
    public static double steamTransferEfficiency = 0.1;
    public static double plasmaCaseConductivity = 0.2;
    public static double caseWaterConductivity = 0.3;
    public static double caseAirConductivity = 0.1;

    private FusionReactor() {
    }
}
