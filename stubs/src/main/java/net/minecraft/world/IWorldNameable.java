// Stand-in for Minecraft 1.12.2's net.minecraft.world.IWorldNameable (outside code, served by no registry): only what the mod calls.
package net.minecraft.world;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;

public interface IWorldNameable {
    /** getName */
    String func_70005_c_();

    /** hasCustomName */
    boolean func_145818_k_();

    /** getDisplayName */
    default ITextComponent func_145748_c_() {
        return func_145818_k_() ? new TextComponentString(func_70005_c_()) : new TextComponentTranslation(func_70005_c_());
    }
}
