/*
 * Offers each registered radiation gas as a native recipe that takes one unit of that gas. Its
 * decay amount is scaled by the multiplier, and its duration is the waste barrel process ticks.
 * The recipe map comes from CloudworksLiveMaps.live over a supplier that rescans GasRegistry.
 */
package mekanism.cloudworks.common.recipe;

import java.util.LinkedHashMap;
import java.util.Map;

import mekanism.api.gas.Gas;
import mekanism.api.gas.GasRegistry;
import mekanism.api.gas.GasStack;
import mekanism.common.lib.radiation.RadiationUtil;

public final class CloudworksWasteBarrelRecipeAdapter extends CloudworksNativeRecipeAdapter<Gas> {

    private final int multiplier;

    public CloudworksWasteBarrelRecipeAdapter(int multiplier) {
        super(CloudworksLiveMaps.live(() -> {
            // Each radiation gas maps to itself, so the recipe key and the recipe are the same
            // Gas.
            Map<Gas, Gas> entries = new LinkedHashMap<>();
            for (Gas gas : GasRegistry.getRegisteredGasses()) {
                if (gas.isRadiation()) {
                    entries.put(gas, gas);
                }
            }
            return entries;
        }));
        if (multiplier <= 0) {
            throw new IllegalArgumentException("Invalid decay multiplier");
        }
        this.multiplier = multiplier;
    }

    @Override
    protected CloudworksRecipeBatch describe(Gas gas) {
        GasStack template = new GasStack(gas, 1);
        // A gas that can't decay in a waste barrel gets 0. Otherwise the barrel decay amount is
        // multiplied by the multiplier and capped at Integer.MAX_VALUE, so 5 with multiplier 4
        // gives 20.
        long amount = RadiationUtil.canDecayInWasteBarrel(template)
                ? Math.min(Integer.MAX_VALUE,
                        (long) RadiationUtil.getWasteBarrelDecayAmount() * multiplier)
                : 0L;
        return new CloudworksRecipeBatch().gas(template, 1L, "gas_input").decay(amount);
    }

    @Override
    protected int duration(Gas recipe, int fallback) {
        // The fallback is ignored; every gas uses the barrel's process ticks.
        return RadiationUtil.getWasteBarrelProcessTicks();
    }
}
