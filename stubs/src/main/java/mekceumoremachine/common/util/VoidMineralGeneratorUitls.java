// Stand-in for MekCEu More Machine 1.12.2's mekceumoremachine.common.util.VoidMineralGeneratorUitls (outside code, served by no registry): only what the mod calls.
package mekceumoremachine.common.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

public final class VoidMineralGeneratorUitls {
    private VoidMineralGeneratorUitls() {
    }

    /** One stack of every item registered under an ore dictionary name starting with "ore". */
    public static List<ItemStack> getCanOre() {
        List<ItemStack> ores = new ArrayList<>();
        for (String name : OreDictionary.getOreNames()) {
            if (name.startsWith("ore")) {
                for (ItemStack stack : OreDictionary.getOres(name)) {
                    ItemStack copy = stack.func_77946_l();
                    copy.func_190920_e(1);
                    ores.add(copy);
                }
            }
        }
        return ores;
    }
}
