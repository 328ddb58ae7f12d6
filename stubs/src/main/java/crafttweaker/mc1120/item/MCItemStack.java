// Stand-in for CraftTweaker's crafttweaker.mc1120.item.MCItemStack (outside code, served by no registry): the IItemStack wrapper.
package crafttweaker.mc1120.item;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import crafttweaker.api.item.IItemStack;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

/** Holds its own copy of a Minecraft stack. */
public final class MCItemStack implements IItemStack {

    private final ItemStack stack;

    public MCItemStack(ItemStack stack) {
        this.stack = Objects.requireNonNull(stack, "stack").func_77946_l();
    }

    @Override
    public ItemStack getInternal() {
        return stack;
    }

    @Override
    public int getAmount() {
        return stack.func_190916_E();
    }

    @Override
    public int getMetadata() {
        return stack.func_77960_j();
    }

    @Override
    public IItemStack withAmount(int amount) {
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(amount);
        return new MCItemStack(copy);
    }

    @Override
    public List<IItemStack> getItems() {
        return Collections.singletonList(this);
    }

    /** Same item, same metadata (or this one is a wildcard), and same tag when this one has a tag. */
    @Override
    public boolean matches(IItemStack item) {
        // Stack size is never compared, so a 1-item stack matches one of 64 and the reverse;
        // CraftTweaker's MCItemStack also requires the tested stack to hold at least this one's
        // amount, unless its size is a wildcard.
        if (item == null || !(item.getInternal() instanceof ItemStack)) {
            return false;
        }
        ItemStack other = (ItemStack) item.getInternal();
        if (other.func_190926_b() || stack.func_190926_b() || other.func_77973_b() != stack.func_77973_b()) {
            return false;
        }
        if (stack.func_77960_j() != OreDictionary.WILDCARD_VALUE && stack.func_77960_j() != other.func_77960_j()) {
            return false;
        }
        return !stack.func_77942_o() || Objects.equals(stack.func_77978_p(), other.func_77978_p());
    }

    @Override
    public boolean hasTransformers() {
        return false;
    }

    @Override
    public boolean hasNewTransformers() {
        return false;
    }

    @Override
    public String toString() {
        return "<" + stack.func_77973_b().getRegistryName() + ":" + stack.func_77960_j() + ">"
              + (stack.func_190916_E() == 1 ? "" : " * " + stack.func_190916_E());
    }
}
