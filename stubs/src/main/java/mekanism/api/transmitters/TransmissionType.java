// Stand-in for Mekanism 1.12.2's mekanism.api.transmitters.TransmissionType (outside code, served by no registry): only what the mod calls.
package mekanism.api.transmitters;

public enum TransmissionType {
    ENERGY("EnergyNetwork", "Energy"),
    FLUID("FluidNetwork", "Fluids"),
    GAS("GasNetwork", "Gases"),
    ITEM("InventoryNetwork", "Items"),
    HEAT("HeatNetwork", "Heat");

    private final String name;
    private final String transmission;

    TransmissionType(String name, String transmission) {
        this.name = name;
        this.transmission = transmission;
    }

    public String getName() {
        return name;
    }

    public String getTransmission() {
        return transmission;
    }
}
