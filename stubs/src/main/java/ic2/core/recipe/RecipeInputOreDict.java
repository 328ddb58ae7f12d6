// Stand-in for IndustrialCraft 2's ic2.core.recipe.RecipeInputOreDict (outside code, served by no registry): a plain ore dictionary input.
package ic2.core.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

import ic2.api.recipe.IRecipeInput;

/** Accepts every stack registered under an ore name, read from Forge's ore dictionary when asked. */
public final class RecipeInputOreDict implements IRecipeInput {

    private final String name;
    private final int amount;

    public RecipeInputOreDict(String name, int amount) {
        this.name = Objects.requireNonNull(name, "name");
        this.amount = amount;
    }

    @Override
    public boolean matches(ItemStack subject) {
        if (subject == null || subject.func_190926_b()) {
            return false;
        }
        for (ItemStack ore : OreDictionary.getOres(name, false)) {
            if (OreDictionary.itemMatches(ore, subject, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public List<ItemStack> getInputs() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack ore : OreDictionary.getOres(name, false)) {
            ItemStack copy = ore.func_77946_l();
            copy.func_190920_e(amount);
            stacks.add(copy);
        }
        return stacks;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeInputOreDict && name.equals(((RecipeInputOreDict) other).name)
              && amount == ((RecipeInputOreDict) other).amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, amount);
    }

    @Override
    public String toString() {
        return "RInputOreDict<" + name + " * " + amount + ">";
    }
}
