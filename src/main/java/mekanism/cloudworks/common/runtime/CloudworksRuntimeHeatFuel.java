/*
 * Freezes the numbers the Runtime heat pass needs: the symbol id of lava, a fluid rate, the extra
 * output the heat generator adapter reports for the context, and a table of every item resource in
 * the symbol table that has a furnace burn time. Values come from the current generators config,
 * with fixed defaults when that config is absent. Every field of the result is final.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.common.recipe.CloudworksHeatGeneratorAdapter;
import mekanism.cloudworks.common.service.CloudworksResourceSymbols;
import mekanism.common.config.GeneratorsConfig;
import mekanism.common.config.MekanismConfig;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/// Immutable fuel contract used by the production Runtime heat pass.
final class CloudworksRuntimeHeatFuel {

   /**
    * Symbol id of the lava fluid resource.
    */
   final int lava;
   final int rate;
   /**
    * Output with the true flag minus output with the false flag, floored at zero.
    */
   final double incrementalGeneration;
   final Fuel[] fuels;

   private CloudworksRuntimeHeatFuel(int lava, int rate, double incrementalGeneration,
                                     List<Fuel> fuels) {
      this.lava = lava;
      this.rate = rate;
      this.incrementalGeneration = incrementalGeneration;
      this.fuels = fuels.toArray(new Fuel[0]);
   }

   static CloudworksRuntimeHeatFuel freeze(CloudworksResourceSymbols symbols,
                                           CloudworksGenerationContext context) {
      int lava = symbols.id(QIOResourceCodecs.fluid(new FluidStack(FluidRegistry.LAVA, 1)));
      GeneratorsConfig generators = MekanismConfig.current().generators;
      // Capacity defaults to 10000, is at least 1, and only serves as the upper bound for rate.
      int capacity = generators == null ? 10000 : Math.max(1,
            generators.heatTankCapacity.val());
      // Rate is clamped into 1..capacity, e.g. a configured 0 becomes 1 and 50000 with capacity
      // 10000 becomes 10000; without config it is 1.
      int rate = generators == null ? 1 : Math.max(1, Math.min(capacity,
            generators.heatGenerationFluidRate.val()));
      double delta = generators == null ? 0.0 :
            Math.max(0.0, CloudworksHeatGeneratorAdapter.output(context, true) -
                          CloudworksHeatGeneratorAdapter.output(context, false));
      // NaN passes through Math.max, so this check also rejects a NaN difference.
      if (!Double.isFinite(delta)) {
         throw new IllegalArgumentException("Invalid heat generation contract");
      }
      List<Fuel> fuels = new ArrayList<>();
      List<QIOResourceDescriptor> resources = symbols.descriptors();
      // resource is the position in descriptors(), which Fuel keeps as its resource id.
      for (int resource = 0; resource < resources.size(); resource++) {
         QIOResourceDescriptor descriptor = resources.get(resource);
         if (!descriptor.getCodecId().equals(QIOResourceCodecs.ITEM_STACK_ID)) {
            continue;
         }
         ItemStack item = descriptor.resolveItemStackTemplate();
         if (item == null || item.func_190926_b()) {
            continue;
         }
         item = item.func_77946_l();
         item.func_190920_e(1);
         int burnTicks = TileEntityFurnace.func_145952_a(item);
         // Integer division by 20: 1600 burn ticks give 80 units, while 10 ticks give 0 units yet
         // still pass the check below.
         int units = burnTicks / 20;
         if (burnTicks <= 0) {
            continue;
         }
         ItemStack container = item.func_77973_b().hasContainerItem(item) ?
               item.func_77973_b().getContainerItem(item) : ItemStack.field_190927_a;
         // The -1 id and the 0 count share one condition, so a fuel has either both or a real
         // container id and count.
         int returned = container.func_190926_b() ? -1 : symbols.id(QIOResourceCodecs.item(container));
         fuels.add(new Fuel(resource, units, returned, container.func_190926_b() ? 0 :
               container.func_190916_E(), burnTicks));
      }
      return new CloudworksRuntimeHeatFuel(lava, rate, delta, fuels);
   }

   static final class Fuel {

      final int resource;
      final int units;
      final int container;
      final int containerCount;
      final int burnTicks;

      Fuel(int resource, int units, int container, int containerCount, int burnTicks) {
         this.resource = resource;
         this.units = units;
         this.container = container;
         this.containerCount = containerCount;
         this.burnTicks = burnTicks;
      }
   }
}
