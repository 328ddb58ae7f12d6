// Stand-in for Minecraft 1.12.2's net.minecraft.item.ItemArmor (outside code, served by no registry): only what the mod calls.
package net.minecraft.item;

/** Only its type is used (instanceof checks); a single-item stack size. */
public class ItemArmor extends Item {
    public ItemArmor() {
        func_77625_d(1);
    }
}
