// Stand-in for IndustrialCraft 2's ic2.core.recipe.BasicMachineRecipeManager (outside code, served by no registry): a plain recipe table.
package ic2.core.recipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import ic2.api.recipe.IBasicMachineRecipeManager;
import ic2.api.recipe.IRecipeInput;

public class BasicMachineRecipeManager extends MachineRecipeManager<IRecipeInput, Collection<ItemStack>, ItemStack>
      implements IBasicMachineRecipeManager {

    @Override
    public boolean addRecipe(IRecipeInput input, NBTTagCompound metadata, boolean replace, ItemStack... outputs) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack output : outputs) {
            if (output != null && !output.func_190926_b()) {
                copies.add(output.func_77946_l());
            }
        }
        if (copies.isEmpty()) {
            return false;
        }
        return addRecipe(input, Collections.unmodifiableList(copies), metadata, replace);
    }
}
