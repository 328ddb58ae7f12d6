// Stand-in for Minecraft 1.12.2's net.minecraft.creativetab.CreativeTabs (outside code, served by no registry): only what the mod calls.
package net.minecraft.creativetab;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.item.ItemStack;

public abstract class CreativeTabs {
    public static final List<CreativeTabs> TABS = new ArrayList<>();
    /** SEARCH: every item lists its variants here. */
    public static final CreativeTabs field_78027_g = new CreativeTabs("search") {
        @Override
        public ItemStack func_78016_d() {
            return ItemStack.field_190927_a;
        }
    };

    private final String label;
    private final int index;
    private ItemStack icon = ItemStack.field_190927_a;

    public CreativeTabs(String label) {
        this.label = label;
        synchronized (TABS) {
            this.index = TABS.size();
            TABS.add(this);
        }
    }

    /** getTabLabel */
    public String func_78013_b() {
        return label;
    }

    /** getTranslationKey */
    public String func_78024_c() {
        return "itemGroup." + label;
    }

    public int func_78021_a() {
        return index;
    }

    /** getIcon: made once from getTabIconItem. */
    public ItemStack func_151244_d() {
        if (icon.func_190926_b()) {
            icon = func_78016_d();
        }
        return icon;
    }

    /** getTabIconItem */
    public abstract ItemStack func_78016_d();
}
