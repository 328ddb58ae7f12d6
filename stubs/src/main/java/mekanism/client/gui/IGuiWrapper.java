// Stand-in for Mekanism's mekanism.client.gui.IGuiWrapper (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui;

import java.util.List;

import javax.annotation.Nullable;

import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;

/** What elements and windows need from the screen that holds them. */
public interface IGuiWrapper {

    int getLeft();

    int getTop();

    int getWidth();

    int getHeight();

    @Nullable
    FontRenderer getFont();

    default void addWindow(GuiWindow window) {
    }

    default void removeWindow(GuiWindow window) {
    }

    default void focusWindow(GuiWindow window) {
    }

    /** Remembers which window is selected (the one in front); screens pass it on to their container. */
    default void setSelectedWindow(@Nullable SelectedWindowData selectedWindow) {
    }

    /** The topmost open window under the point, or null. */
    @Nullable
    default GuiWindow getWindowHovering(double mouseX, double mouseY) {
        return null;
    }

    /** The open window that holds the element, or null when it sits on the screen itself. */
    @Nullable
    default GuiWindow windowOf(GuiElement element) {
        return null;
    }

    default boolean currentlyQuickCrafting() {
        return false;
    }

    // ---- items and tooltips: no drawing, tooltip text goes to the font renderer ----------------

    default void renderItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y, 1F);
    }

    /**
     * Draws nothing; the stack is recorded (with its screen position) so the stand-in host can print it. Mekanism's
     * ItemGUIRenderEvent.Pre/Post go around it; a cancelled Pre leaves the stack undrawn.
     */
    default void renderItem(ItemStack stack, int x, int y, float scale) {
        if (stack != null && !stack.func_190926_b()) {
            int screenX = getLeft() + x, screenY = getTop() + y;
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new mekanism.common.event.ItemGUIRenderEvent.Pre(stack, screenX, screenY))) {
                return;
            }
            net.minecraft.client.renderer.RenderItem.DRAWN.add(stack.func_190916_E() + " x " + stack.func_77973_b().getRegistryName()
                  + (stack.func_77952_i() != 0 ? "@" + stack.func_77952_i() : "") + " at " + screenX + "," + screenY);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new mekanism.common.event.ItemGUIRenderEvent.Post(stack, screenX, screenY));
        }
    }

    /** As renderItem, then an item that draws its own overlay (IOverlayRenderAware) does; one that did is recorded as "overlay". */
    default void renderItemWithOverlay(ItemStack stack, int x, int y, float scale, @Nullable String text) {
        renderItem(stack, x, y, scale);
        if (stack != null && stack.func_77973_b() instanceof mekanism.common.interfaces.IOverlayRenderAware
              && ((mekanism.common.interfaces.IOverlayRenderAware) stack.func_77973_b()).renderItemOverlayIntoGUI(stack, getLeft() + x, getTop() + y)) {
            net.minecraft.client.renderer.RenderItem.DRAWN.add("overlay of " + stack.func_77973_b().getRegistryName() + " at " + (getLeft() + x) + "," + (getTop() + y));
        }
    }

    default void renderItemTooltip(ItemStack stack, int x, int y) {
        if (stack != null && !stack.func_190926_b()) {
            emitTooltipLine(stack.func_82833_r(), x, y, 0);
        }
    }

    default void renderItemTooltipWithExtra(ItemStack stack, int x, int y, List<String> extra) {
        renderItemTooltip(stack, x, y);
        int line = 1;
        for (String text : extra) {
            emitTooltipLine(text, x, y, line++);
        }
    }

    default void displayTooltip(ITextComponent text, int x, int y) {
        emitTooltipLine(IFancyFontRenderer.plain(text), x, y, 0);
    }

    default void displayTooltips(List<String> lines, int x, int y) {
        int line = 0;
        for (String text : lines) {
            emitTooltipLine(text, x, y, line++);
        }
    }

    default void emitTooltipLine(String text, int x, int y, int line) {
        FontRenderer font = getFont();
        if (font != null && text != null) {
            font.func_78276_b(text, x + 12, y - 12 + line * 10, 0xFFFFFF);
        }
    }

    // ---- static text helpers -------------------------------------------------------------------

    /**
     * Offset for text or content that is wider than the room it has: 0 when it fits, otherwise it moves
     * back and forth between 0 and the overflow, pausing one second at each end and moving 20 units a
     * second.
     */
    static float marqueeOffset(double contentSize, double visibleSize, long elapsedMillis) {
        double overflow = contentSize - visibleSize;
        if (overflow <= 0) {
            return 0F;
        }
        double pause = 1000;
        double travel = overflow / 20D * 1000D;
        double period = 2 * (pause + travel);
        double t = Math.floorMod(elapsedMillis, (long) Math.max(1, Math.ceil(period)));
        if (t < pause) {
            return 0F;
        } else if (t < pause + travel) {
            return (float) ((t - pause) / travel * overflow);
        } else if (t < 2 * pause + travel) {
            return (float) overflow;
        }
        return (float) (overflow - (t - 2 * pause - travel) / travel * overflow);
    }

    static void drawTextWithScale(@Nullable FontRenderer font, ITextComponent text, float x, float y, int color, boolean shadow,
          float scale) {
        if (font != null && text != null) {
            font.func_78276_b(text.func_150260_c(), Math.round(x), Math.round(y), color);
        }
    }
}
