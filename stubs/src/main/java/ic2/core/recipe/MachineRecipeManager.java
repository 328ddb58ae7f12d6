// Stand-in for IndustrialCraft 2's ic2.core.recipe.MachineRecipeManager (outside code, served by no registry): a plain recipe table (IndustrialCraft's own implementations are not reproduced).
package ic2.core.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.NBTTagCompound;

import ic2.api.recipe.IMachineRecipeManager;
import ic2.api.recipe.MachineRecipe;

/** Keeps the added recipes in order; an input equal to an existing one is refused or replaced. */
public class MachineRecipeManager<RI, RO, I> implements IMachineRecipeManager<RI, RO, I> {

    private final List<MachineRecipe<RI, RO>> recipes = new ArrayList<>();

    @Override
    public boolean addRecipe(RI input, RO output, NBTTagCompound metadata, boolean replace) {
        if (input == null || output == null) {
            return false;
        }
        for (int i = 0; i < recipes.size(); i++) {
            if (Objects.equals(recipes.get(i).getInput(), input)) {
                if (!replace) {
                    return false;
                }
                recipes.set(i, new MachineRecipe<>(input, output, metadata == null ? null : metadata.func_74737_b()));
                return true;
            }
        }
        recipes.add(new MachineRecipe<>(input, output, metadata == null ? null : metadata.func_74737_b()));
        return true;
    }

    @Override
    public Iterable<MachineRecipe<RI, RO>> getRecipes() {
        return Collections.unmodifiableList(new ArrayList<>(recipes));
    }

    @Override
    public boolean isIterable() {
        return true;
    }

    public void clear() {
        recipes.clear();
    }
}
