// Stand-in for IndustrialCraft 2's ic2.core.recipe.ListRecipeManager (outside code, served by no registry): a plain input list.
package ic2.core.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.item.ItemStack;

import ic2.api.recipe.IListRecipeManager;
import ic2.api.recipe.IRecipeInput;

public class ListRecipeManager implements IListRecipeManager {

    private final List<IRecipeInput> inputs = new ArrayList<>();

    @Override
    public void add(IRecipeInput input) {
        if (input != null && !inputs.contains(input)) {
            inputs.add(input);
        }
    }

    @Override
    public boolean contains(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return false;
        }
        for (IRecipeInput input : inputs) {
            if (input.matches(stack)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return inputs.isEmpty();
    }

    @Override
    public List<IRecipeInput> getInputs() {
        return Collections.unmodifiableList(new ArrayList<>(inputs));
    }

    @Override
    public Iterator<IRecipeInput> iterator() {
        return getInputs().iterator();
    }

    public void clear() {
        inputs.clear();
    }
}
