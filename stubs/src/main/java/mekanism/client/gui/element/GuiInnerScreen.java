// Stand-in for Mekanism's mekanism.client.gui.element.GuiInnerScreen (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

/** The dark "screen" panel; when given a text supplier it shows those lines, top to bottom. */
public class GuiInnerScreen extends GuiTexturedElement {

    public static final ResourceLocation SCREEN = new ResourceLocation("mekanism", "gui/inner_screen.png");
    public static final int SCREEN_SIZE = 32;

    @Nullable
    private final Supplier<List<ITextComponent>> renderStrings;
    private boolean clearFormat;
    private int padding = 3;
    private int spacing = 1;
    private float textScale = 1F;

    public GuiInnerScreen(IGuiWrapper gui, int x, int y, int width, int height) {
        this(gui, x, y, width, height, null);
    }

    public GuiInnerScreen(IGuiWrapper gui, int x, int y, int width, int height, @Nullable Supplier<List<ITextComponent>> renderStrings) {
        super(SCREEN, gui, x, y, width, height);
        this.renderStrings = renderStrings;
        this.active = false;
    }

    public GuiInnerScreen clearFormat() {
        this.clearFormat = true;
        return this;
    }

    public GuiInnerScreen padding(int padding) {
        this.padding = padding;
        return this;
    }

    public GuiInnerScreen spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public GuiInnerScreen textScale(float textScale) {
        this.textScale = textScale;
        return this;
    }

    public List<ITextComponent> getLines() {
        if (renderStrings == null) {
            return Collections.emptyList();
        }
        List<ITextComponent> lines = renderStrings.get();
        return lines == null ? Collections.emptyList() : lines;
    }

    /**
     * Only the text lines reach the font renderer here. Mekanism's inner screen also paints its
     * dark screen texture behind them, and this stub paints no background at all.
     */
    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        float lineHeight = 8 * textScale + spacing;
        float y = padding;
        for (ITextComponent line : getLines()) {
            drawScaledScrollingString(line, padding, y, TextAlignment.LEFT, screenTextColor(), width - 2 * padding, 0, false, textScale, 0L);
            y += lineHeight;
        }
    }
}
