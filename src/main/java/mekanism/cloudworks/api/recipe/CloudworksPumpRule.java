/*
 * Holds one immutable pump environment rule: which fluid is produced on which axis, at what tick
 * interval, with what priority, scaling mode and filter mode. The constructor rejects null or
 * out-of-range arguments and keeps its own copy of the fluid stack. The output accessor hands back
 * a fresh copy on every call, so callers never share the stored stack.
 */
package mekanism.cloudworks.api.recipe;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

/**
 * Fluid environment rule for pumps: produces a fluid on an environment axis every given number of ticks.
 */
public final class CloudworksPumpRule {
    public enum Scaling { FIXED, PER_PROCESS, NATIVE_WATER }
    public enum Filter { ANY, WITHOUT, WITH }

    private final ResourceLocation id, axis;
    private final FluidStack output;
    private final int ticks, priority;
    private final Scaling scaling;
    private final Filter filter;

    public CloudworksPumpRule(ResourceLocation id, ResourceLocation axis, FluidStack output, int ticks,
          int priority, Scaling scaling, Filter filter) {
        this.id = Objects.requireNonNull(id);
        this.axis = Objects.requireNonNull(axis);
        // Rejects an id or axis over 128 characters, a missing or fluidless stack, a non-positive
        // amount, or an interval under one tick; id and axis were null-checked just above, so
        // toString cannot throw here.
        if (id.toString().length() > 128 || axis.toString().length() > 128 || output == null || output.getFluid() == null
              || output.amount <= 0 || ticks < 1) {
            throw new IllegalArgumentException("Invalid pump environment rule");
        }
        this.output = output.copy();
        this.ticks = ticks;
        this.priority = priority;
        this.scaling = Objects.requireNonNull(scaling);
        this.filter = Objects.requireNonNull(filter);
    }

    public ResourceLocation id() { return id; }

    public ResourceLocation axis() { return axis; }

    /**
     * A new copy per call, so changing the returned stack's amount leaves the rule's own stack
     * unchanged.
     */
    public FluidStack output() { return output.copy(); }

    public int ticks() { return ticks; }

    public int priority() { return priority; }

    public Scaling scaling() { return scaling; }

    public Filter filter() { return filter; }
}
