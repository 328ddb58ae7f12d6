/*
 * Validates and combines the three rules of an infinite resource card: output amount, node limit
 * and unlimited placement. parse reads them from card data; an absent amount or limit becomes
 * Long.MAX_VALUE, and an absent unlimitedPlacement becomes true. improves and best compare and
 * merge two rule sets, and applyTo writes all three back over existing data.
 */
package mekanism.cloudworks.common.special;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Resource-card rules: output amount, node limit and unlimited placement.
 */
public final class CloudworksInfiniteResourceRules {
    public final long outputAmount;
    public final long nodeLimit;
    public final boolean unlimitedPlacement;

    private CloudworksInfiniteResourceRules(long outputAmount, boolean unlimitedPlacement, long nodeLimit) {
        this.outputAmount = outputAmount;
        this.unlimitedPlacement = unlimitedPlacement;
        this.nodeLimit = nodeLimit;
    }

    public static CloudworksInfiniteResourceRules parse(NBTTagCompound data) {
        long output = positiveInteger(data, "outputAmount");
        boolean unlimited = true;
        if (data.func_74764_b("unlimitedPlacement")) {
            // The flag must be stored with tag type 1 and a value of 0 or 1.
            if (!data.func_150297_b("unlimitedPlacement", 1) || data.func_74771_c("unlimitedPlacement") < 0 || data.func_74771_c("unlimitedPlacement") > 1) {
                throw new IllegalArgumentException("Invalid unlimitedPlacement");
            }
            unlimited = data.func_74767_n("unlimitedPlacement");
        }
        // A card that turns off unlimited placement must state its limit, so
        // {unlimitedPlacement:0b} alone throws.
        if (!unlimited && !data.func_74764_b("nodeLimit")) {
            throw new IllegalArgumentException("Missing nodeLimit");
        }
        long limit = positiveInteger(data, "nodeLimit");
        return new CloudworksInfiniteResourceRules(output, unlimited, limit);
    }

    /**
     * True when output grows, or when the previous rules were limited and the next are unlimited
     * or allow more nodes; limit changes do not count once placement is already unlimited. For
     * example, a limit of 4 followed by a limit of 8 at the same output is an improvement.
     */
    public static boolean improves(CloudworksInfiniteResourceRules previous, CloudworksInfiniteResourceRules next) {
        return next.outputAmount > previous.outputAmount
               || !previous.unlimitedPlacement && (next.unlimitedPlacement
                                                    || next.nodeLimit > previous.nodeLimit);
    }

    /**
     * Takes the larger of each number and the OR of the flag, so the result can mix fields from
     * both inputs.
     */
    public static CloudworksInfiniteResourceRules best(CloudworksInfiniteResourceRules previous, CloudworksInfiniteResourceRules next) {
        return new CloudworksInfiniteResourceRules(Math.max(previous.outputAmount, next.outputAmount),
              previous.unlimitedPlacement || next.unlimitedPlacement, Math.max(previous.nodeLimit, next.nodeLimit));
    }

    /**
     * Overwrites only the three rule keys and keeps all other keys from previousData.
     */
    public NBTTagCompound applyTo(NBTTagCompound previousData) {
        NBTTagCompound result = previousData.func_74737_b();
        result.func_74772_a("outputAmount", outputAmount);
        result.func_74757_a("unlimitedPlacement", unlimitedPlacement);
        result.func_74772_a("nodeLimit", nodeLimit);
        return result;
    }

    private static long positiveInteger(NBTTagCompound data, String key) {
        if (!data.func_74764_b(key)) {
            return Long.MAX_VALUE;
        }
        int type = data.func_150299_b(key);
        // Accepts tag types 1 to 4 with a value above zero; a missing key means no cap.
        if (type < 1 || type > 4 || data.func_74763_f(key) <= 0) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return data.func_74763_f(key);
    }
}
