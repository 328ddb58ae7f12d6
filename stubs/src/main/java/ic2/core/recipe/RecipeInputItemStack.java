// Stand-in for IndustrialCraft 2's ic2.core.recipe.RecipeInputItemStack (outside code, served by no registry): a plain stack input.
package ic2.core.recipe;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

import ic2.api.recipe.IRecipeInput;

/** Accepts one item (metadata may be the wildcard); equal when item, metadata and amount are equal. */
public final class RecipeInputItemStack implements IRecipeInput {

    private final ItemStack input;
    private final int amount;

    public RecipeInputItemStack(ItemStack input) {
        this(input, input.func_190916_E());
    }

    public RecipeInputItemStack(ItemStack input, int amount) {
        this.input = input.func_77946_l();
        this.amount = amount;
    }

    @Override
    public boolean matches(ItemStack subject) {
        return subject != null && !subject.func_190926_b() && subject.func_77973_b() == input.func_77973_b()
              && (input.func_77960_j() == OreDictionary.WILDCARD_VALUE || subject.func_77960_j() == input.func_77960_j());
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public List<ItemStack> getInputs() {
        ItemStack copy = input.func_77946_l();
        copy.func_190920_e(amount);
        return Collections.singletonList(copy);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RecipeInputItemStack)) {
            return false;
        }
        RecipeInputItemStack that = (RecipeInputItemStack) other;
        return input.func_77973_b() == that.input.func_77973_b() && input.func_77960_j() == that.input.func_77960_j()
              && amount == that.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(input.func_77973_b()), input.func_77960_j(), amount);
    }

    @Override
    public String toString() {
        return "RInputItemStack<" + input.func_77973_b().getRegistryName() + ":" + input.func_77960_j() + " * " + amount + ">";
    }
}
