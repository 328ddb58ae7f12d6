// Stand-in for IndustrialCraft 2's ic2.core.recipe.ElectrolyzerRecipeManager (outside code, served by no registry): a plain recipe table.
package ic2.core.recipe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ic2.api.recipe.IElectrolyzerRecipeManager;

public class ElectrolyzerRecipeManager implements IElectrolyzerRecipeManager {

    private final Map<String, ElectrolyzerRecipe> recipes = new LinkedHashMap<>();

    @Override
    public void addRecipe(String input, int inputAmount, int EUaTick, int ticksNeeded, ElectrolyzerOutput... outputs) {
        if (input == null || recipes.containsKey(input)) {
            throw new IllegalArgumentException("Electrolyzer recipe for " + input + " is invalid or already present");
        }
        recipes.put(input, new ElectrolyzerRecipe(inputAmount, EUaTick, ticksNeeded, outputs));
    }

    @Override
    public ElectrolyzerRecipe getElectrolysisInformation(String fluidName) {
        return recipes.get(fluidName);
    }

    @Override
    public Map<String, ElectrolyzerRecipe> getRecipeMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(recipes));
    }

    public void clear() {
        recipes.clear();
    }
}
