/*
 * Builds and caches fusion reactor variants for one injection rate and cooling mode. Each variant
 * holds a derived recipe adapter, that adapter's thermal plan with the injection rate applied, and
 * a slot layout whose tanks are sized from the generators config. resolve keys the cache on
 * identity, injection, cooling and the global recipe version, so a recipe reload produces new
 * keys. A cached variant is reused only while async admission still knows its adapter. Building a
 * new variant registers and admits the adapter, and it must happen before dispatch because worker
 * threads are refused.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.common.config.MekanismConfig;
import mekanism.common.recipe.RecipeHandler;

import net.minecraft.item.ItemStack;

/** Injection-scoped fusion reactor contracts, cached per identity, mode and recipe version. */
public final class CloudworksFusionNodeContracts {

    /**
     * Shared across threads and keyed by resolve's composite string; the code here only adds
     * entries.
     */
    private static final Map<String, Variant> VARIANTS = new ConcurrentHashMap<>();

    private CloudworksFusionNodeContracts() {
    }

    /**
     * Checks func_190926_b first, then matches when any adapter registered for the stack is a
     * fusion controller adapter.
     */
    public static boolean isController(ItemStack machine) {
        return !machine.func_190926_b() && CloudworksMachineAdapters.getAll(machine).stream()
              .anyMatch(CloudworksFusionControllerAdapter.class::isInstance);
    }

    public static int maximumInjection() {
        // Uses 98 when the generators config is absent, otherwise at least 2, and then rounds down
        // to even: a configured 7 gives 6, and a configured 1 gives 2.
        int maximum = MekanismConfig.current().generators == null ? 98
              : Math.max(2, MekanismConfig.current().generators.reactorGeneratorInjectionRate.val());
        return maximum - maximum % 2;
    }

    public static void validateInjection(int injection) {
        // The accepted range is 0 to the even maximum, and 0 passes; resolve later builds the
        // adapter with max(2, injection).
        if (injection < 0 || (injection & 1) != 0 || injection > maximumInjection()) {
            throw new IllegalArgumentException("cloudworks.error.fusion_injection_invalid");
        }
    }

    /**
     * Clamps injection into 1..maximum and then to at most 1000, and rounds it down to even to get
     * the multiplier; the product is capped at Integer.MAX_VALUE and a negative base counts as 0.
     * For example, base 1000 with injection 5 and maximum 98 gives a multiplier of 4 and a
     * capacity of 4000; injection 1 gives a multiplier of 0.
     */
    static int capacity(int base, int injection, int maximum) {
        int capped = Math.min(Math.min(Math.max(1, injection), maximum), 1_000);
        int multiplier = Math.max(0, capped - capped % 2);
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, base) * multiplier);
    }

    public static MachineSlotLayout slots(int injection) {
        // Each of the three gas inputs gets its configured tank size, with a minimum of 1.
        MachineSlotLayout layout = new MachineSlotLayout()
              .add("fuel_input", QIOResourceCodecs.GAS_STACK_ID,
                    MachineSlotLayout.PortRole.INPUT, Math.max(1,
                          MekanismConfig.current().generators.FusionReactorsFuelTank.val()))
              .add("deuterium_input", QIOResourceCodecs.GAS_STACK_ID,
                    MachineSlotLayout.PortRole.INPUT, Math.max(1,
                          MekanismConfig.current().generators.FusionReactorsDeuteriumTank.val()))
              .add("tritium_input", QIOResourceCodecs.GAS_STACK_ID,
                    MachineSlotLayout.PortRole.INPUT, Math.max(1,
                          MekanismConfig.current().generators.FusionReactorsTritiumTank.val()));
        // This is the raw configured rate, not maximumInjection's even value.
        int maximum = MekanismConfig.current().generators.reactorGeneratorInjectionRate.val();
        int water = capacity(MekanismConfig.current().generators.FusionReactorsWaterTank.val(),
              injection, maximum);
        int steam = capacity(MekanismConfig.current().generators.FusionReactorsSteamTank.val(),
              injection, maximum);
        // A capacity of 0, for example from injection 0 or 1 or a zero tank config, leaves the
        // water input or steam output port out entirely.
        if (water > 0) {
            layout.add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID,
                  MachineSlotLayout.PortRole.INPUT, water);
        }
        if (steam > 0) {
            layout.add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID,
                  MachineSlotLayout.PortRole.OUTPUT, steam);
        }
        // The thermal plan adds its ports to the layout before it is frozen.
        return CloudworksThermalPlan.ports(layout).frozenCopy();
    }

    public static Variant resolve(String identity, ItemStack machine, String mode, int injection) {
        // An empty mode and "cloudworks:fusion_dry" both mean uncooled; any other mode throws.
        boolean cooled = "cloudworks:fusion_water".equals(mode);
        if (!mode.isEmpty() && !cooled
              && !"cloudworks:fusion_dry".equals(mode)) {
            throw new IllegalArgumentException("cloudworks.error.recipe_type");
        }
        // For example, identity "x", injection 10, water mode and recipe version 3 give
        // "x|fusion=10|cooled=true|v=3".
        String key = identity + "|fusion=" + injection + "|cooled=" + cooled + "|v="
              + RecipeHandler.getGlobalRecipeVersion();
        Variant cached = VARIANTS.get(key);
        // A cached variant whose adapter admission no longer reports falls through and is rebuilt.
        if (cached != null && CloudworksAsyncRecipeAdmission.peek(cached.adapter).isPresent()) {
            return cached;
        }
        // Worker threads may only read frozen variants; a cache miss there means resolve was not
        // called before dispatch.
        if (CloudworksNativeContracts.isWorker()) {
            throw new IllegalStateException(
                  "Fusion injection variant was not frozen before dispatch");
        }
        validateInjection(injection);
        // Injection 0 is valid, so the adapter is built for at least 2, while the thermal rate and
        // slots below use the raw value.
        CloudworksMachineAdapter adapter = new CloudworksFusionReactorRecipeAdapter(
              Math.max(2, injection), cooled);
        CloudworksThermalPlan thermal = adapter.thermalPlan().withRate(injection);
        MachineSlotLayout slots = slots(injection);
        CloudworksMachineRegistration registration = new CloudworksMachineRegistration(machine,
              CloudworksRegistries.profile(machine), CloudworksRegistries.identityPolicy(machine),
              slots, mode);
        // The adapter is registered, then admitted, and only then cached, so a failure in either
        // step leaves no cache entry.
        CloudworksMachineAdapters.registerDerived(adapter, registration);
        CloudworksAsyncRecipeAdmission.admitDerived(adapter, registration);
        Variant result = new Variant(adapter, thermal, slots);
        VARIANTS.put(key, result);
        return result;
    }

    /**
     * Immutable result of resolve.
     */
    public static final class Variant {

        public final CloudworksMachineAdapter adapter;
        public final CloudworksThermalPlan thermal;
        public final MachineSlotLayout slots;

        private Variant(CloudworksMachineAdapter adapter, CloudworksThermalPlan thermal,
              MachineSlotLayout slots) {
            this.adapter = adapter;
            this.thermal = thermal;
            this.slots = slots;
        }
    }
}
