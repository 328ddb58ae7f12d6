// Stand-in for Minecraft 1.12.2's net.minecraft.init.Items (outside code, served by no registry): only what the mod calls.
package net.minecraft.init;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistry;

/** The vanilla items the mod names, registered under their minecraft: names. */
public class Items {
    /** AIR */
    public static final Item field_190931_a = register("air", new Item().func_77655_b("air"));
    /** FISH (subtypes 0 cod, 1 salmon, 2 clownfish, 3 pufferfish) */
    public static final Item field_151115_aP = register("fish", new Item() {
        private final String[] kinds = {"cod", "salmon", "clownfish", "pufferfish"};

        @Override
        public String func_77667_c(ItemStack stack) {
            int meta = stack.func_77960_j();
            return func_77658_a() + "." + (meta < kinds.length ? kinds[meta] : kinds[0]) + ".raw";
        }
    }.func_77627_a(true).func_77655_b("fish"));
    /** PAPER */
    public static final Item field_151121_aF = register("paper", new Item().func_77655_b("paper"));

    private static Item register(String name, Item item) {
        item.setRegistryName(new net.minecraft.util.ResourceLocation("minecraft", name));
        ForgeRegistry.of(Item.class).register(item);
        return item;
    }
}
