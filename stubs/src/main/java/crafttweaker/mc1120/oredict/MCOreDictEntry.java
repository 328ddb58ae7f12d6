// Stand-in for CraftTweaker's crafttweaker.mc1120.oredict.MCOreDictEntry (outside code, served by no registry): the IOreDictEntry wrapper.
package crafttweaker.mc1120.oredict;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import crafttweaker.api.item.IItemStack;
import crafttweaker.api.oredict.IOreDictEntry;
import crafttweaker.mc1120.item.MCItemStack;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

/** Reads Forge's ore dictionary each time it is asked, so later registrations are seen. */
public final class MCOreDictEntry implements IOreDictEntry {

    private final String name;
    private final int amount;

    public MCOreDictEntry(String name) {
        this(name, 1);
    }

    /**
     * CraftTweaker's own ore entry reports an amount of 1, and multiplying it gives a separate
     * ingredient type; this stub keeps the count on the entry and sets it on every stack that
     * getItems returns.
     */
    public MCOreDictEntry(String name, int amount) {
        this.name = Objects.requireNonNull(name, "name");
        this.amount = amount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public List<IItemStack> getItems() {
        List<IItemStack> items = new ArrayList<>();
        for (ItemStack ore : OreDictionary.getOres(name, false)) {
            if (!ore.func_190926_b()) {
                ItemStack copy = ore.func_77946_l();
                copy.func_190920_e(amount);
                items.add(new MCItemStack(copy));
            }
        }
        return items;
    }

    @Override
    public boolean matches(IItemStack item) {
        if (item == null || !(item.getInternal() instanceof ItemStack)) {
            return false;
        }
        ItemStack stack = (ItemStack) item.getInternal();
        if (stack.func_190926_b()) {
            return false;
        }
        for (ItemStack ore : OreDictionary.getOres(name, false)) {
            if (OreDictionary.itemMatches(ore, stack, false)) {
                return true;
            }
        }
        return false;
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
    public Object getInternal() {
        return name;
    }

    @Override
    public String toString() {
        return "<ore:" + name + ">" + (amount == 1 ? "" : " * " + amount);
    }
}
