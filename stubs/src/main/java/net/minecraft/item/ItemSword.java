// Stand-in for Minecraft 1.12.2's net.minecraft.item.ItemSword (outside code, served by no registry): only what the mod calls.
package net.minecraft.item;

/** Only its type is used (instanceof checks); a single-item stack size. */
public class ItemSword extends Item {
    public ItemSword() {
        func_77625_d(1);
    }
}
