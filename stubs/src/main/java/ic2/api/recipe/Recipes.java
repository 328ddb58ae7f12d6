// Stand-in for IndustrialCraft 2's ic2.api.recipe.Recipes (outside code, served by no registry): only what the mod uses, each table starting empty.
package ic2.api.recipe;

import net.minecraft.item.ItemStack;

import ic2.core.recipe.BasicMachineRecipeManager;
import ic2.core.recipe.CannerBottleRecipeManager;
import ic2.core.recipe.CannerEnrichRecipeManager;
import ic2.core.recipe.ElectrolyzerRecipeManager;
import ic2.core.recipe.ListRecipeManager;
import ic2.core.recipe.MachineRecipeManager;
import ic2.core.recipe.SemiFluidFuelManager;

/** IndustrialCraft's recipe tables; each holds what is added to it. */
public final class Recipes {

    /**
     * These tables are built at class load, so they are never null here; in IndustrialCraft these
     * fields stay null until its own loading assigns them and fills them with its default recipes.
     */
    public static IBasicMachineRecipeManager macerator = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager extractor = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager compressor = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager centrifuge = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager blockcutter = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager blastfurnace = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager metalformerExtruding = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager metalformerCutting = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager metalformerRolling = new BasicMachineRecipeManager();
    public static IBasicMachineRecipeManager oreWashing = new BasicMachineRecipeManager();
    public static ICannerBottleRecipeManager cannerBottle = new CannerBottleRecipeManager();
    public static ICannerEnrichRecipeManager cannerEnrich = new CannerEnrichRecipeManager();
    public static IMachineRecipeManager<IRecipeInput, Integer, ItemStack> matterAmplifier = new MachineRecipeManager<>();
    public static IListRecipeManager recyclerBlacklist = new ListRecipeManager();
    public static IListRecipeManager recyclerWhitelist = new ListRecipeManager();
    public static IElectrolyzerRecipeManager electrolyzer = new ElectrolyzerRecipeManager();
    public static ISemiFluidFuelManager semiFluidGenerator = new SemiFluidFuelManager();

    private Recipes() {
    }
}
