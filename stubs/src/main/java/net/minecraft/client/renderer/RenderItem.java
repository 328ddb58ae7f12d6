// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.RenderItem (outside code, served by no registry):
// only what the mod calls. Item rendering draws nothing; the overlay text (stack size or the given text) goes
// through the FontRenderer, so it is recorded like other drawn text.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;

public class RenderItem {

    /** The stacks a screen drew through its GUI wrapper since the host last cleared this, for the host's "gui" line. */
    public static final java.util.List<String> DRAWN = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** zLevel */
    public float field_77023_b;

    /** renderItemAndEffectIntoGUI: draws nothing; the stack is recorded like the GUI wrapper's. */
    public void func_184391_a(EntityLivingBase entity, ItemStack stack, int x, int y) {
        if (stack != null && !stack.func_190926_b()) {
            DRAWN.add(stack.func_190916_E() + " x " + stack.func_77973_b().getRegistryName()
                  + (stack.func_77952_i() != 0 ? "@" + stack.func_77952_i() : "") + " at " + x + "," + y);
        }
    }

    /** renderItemAndEffectIntoGUI */
    public void func_180450_b(ItemStack stack, int x, int y) {
    }

    /** renderItemIntoGUI */
    public void func_175042_a(ItemStack stack, int x, int y) {
    }

    /** renderItemOverlays */
    public void func_175030_a(FontRenderer font, ItemStack stack, int x, int y) {
        func_180453_a(font, stack, x, y, null);
    }

    /** renderItemOverlayIntoGUI: draws the given text, or the stack size when above one. */
    public void func_180453_a(FontRenderer font, ItemStack stack, int x, int y, String text) {
        if (stack == null || stack.func_190926_b()) {
            return;
        }
        String label = text != null ? text : stack.func_190916_E() != 1 ? String.valueOf(stack.func_190916_E()) : null;
        if (label != null) {
            font.func_175063_a(label, x + 19 - 2 - font.func_78256_a(label), y + 6 + 3, 0xFFFFFF);
        }
    }
}
