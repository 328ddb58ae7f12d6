// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.ItemStackInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import net.minecraft.item.ItemStack;

public class ItemStackInput extends MachineInput<ItemStackInput> {
    public ItemStack ingredient;

    public ItemStackInput() {
    }

    public ItemStackInput(ItemStack ingredient) {
        this.ingredient = ingredient;
    }

    @Override
    public boolean isValid() {
        return ingredient != null && !ingredient.func_190926_b();
    }

    @Override
    public ItemStackInput copy() {
        return new ItemStackInput(ingredient == null ? null : ingredient.func_77946_l());
    }

    @Override
    public int hashIngredients() {
        return itemHash(ingredient);
    }

    @Override
    public boolean testEquality(ItemStackInput other) {
        return inputItemMatches(ingredient, other.ingredient);
    }

    @Override
    public boolean contains(ItemStackInput required) {
        return inputContains(ingredient, required.ingredient);
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof ItemStackInput;
    }

    /** Takes the ingredient's count out of the given stack (when it matches); false if it cannot. */
    public boolean useItemStackFromInventory(ItemStack stack, boolean deplete) {
        if (!inputContains(stack, ingredient)) {
            return false;
        }
        if (deplete) {
            stack.func_190918_g(ingredient.func_190916_E());
        }
        return true;
    }

    @Override
    public String toString() {
        return "ItemStackInput[" + ingredient + "]";
    }
}
