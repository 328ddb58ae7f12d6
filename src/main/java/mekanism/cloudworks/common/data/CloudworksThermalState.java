/*
 * Holds a fixed snapshot of a heat model: eight finite, non-negative doubles and a burning flag.
 * The constructor checks these values, so every instance that exists is valid. write stores each
 * value under a fixed key. read first checks the key types through CloudworksDataChecks and then
 * goes through the same constructor, so a tag with the right types but bad values still throws.
 */
package mekanism.cloudworks.common.data;

import net.minecraft.nbt.NBTTagCompound;

public final class CloudworksThermalState {

    public final double heat;
    public final double capacity;
    public final double plasma;
    public final double fuelTicks;
    public final double credit;
    public final double produced;
    public final double consumed;
    public final double loss;
    public final boolean burning;

    public CloudworksThermalState(double heat, double capacity, double plasma, double fuelTicks, double credit, double produced, double consumed, double loss, boolean burning) {
        // NaN and the infinities fail isFinite, so any of them, or a negative value, rejects the
        // whole state.
        for (double value : new double[] {heat, capacity, plasma, fuelTicks, credit, produced, consumed, loss}) if (!Double.isFinite(value) || value < 0.) throw new IllegalArgumentException("Invalid thermal state");
        // Because capacity is at least 1, temperature() never divides by zero and never inflates
        // heat through a fractional divisor; for example, a capacity of 0.5 is rejected.
        if (capacity < 1.) throw new IllegalArgumentException("Invalid persisted heat capacity");
        this.heat = heat; this.capacity = capacity; this.plasma = plasma; this.fuelTicks = fuelTicks; this.credit = credit; this.produced = produced;
        this.consumed = consumed; this.loss = loss; this.burning = burning;
    }

    /**
     * For example, heat 300 with capacity 2 gives 150.
     */
    public double temperature() { return heat / capacity; }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74780_a("heat", heat); tag.func_74780_a("capacity", capacity); tag.func_74780_a("plasma", plasma); tag.func_74780_a("fuelTicks", fuelTicks);
        tag.func_74780_a("credit", credit); tag.func_74780_a("produced", produced); tag.func_74780_a("consumed", consumed); tag.func_74780_a("loss", loss);
        tag.func_74757_a("burning", burning); return tag;
    }

    public static CloudworksThermalState read(NBTTagCompound tag) {
        // Type ids 6 and 1 are the standard NBT double and byte tags, matching what write stores.
        CloudworksDataChecks.fields(tag, 6, "heat", "capacity", "plasma", "fuelTicks", "credit", "produced", "consumed", "loss");
        CloudworksDataChecks.fields(tag, 1, "burning");
        return new CloudworksThermalState(tag.func_74769_h("heat"), tag.func_74769_h("capacity"), tag.func_74769_h("plasma"), tag.func_74769_h("fuelTicks"),
              tag.func_74769_h("credit"), tag.func_74769_h("produced"), tag.func_74769_h("consumed"), tag.func_74769_h("loss"), tag.func_74767_n("burning"));
    }
}
