// Stand-in for Mekanism's mekanism.client.gui.element.button.DigitalButton (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.button;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.common.MekanismLang;

import net.minecraft.util.text.ITextComponent;

/** A flat "digital" style text button. */
public class DigitalButton extends MekanismButton {

    public DigitalButton(IGuiWrapper gui, int x, int y, int width, int height, MekanismLang text, IClickable onPress) {
        super(gui, x, y, width, height, text.translate(), onPress, null, null);
    }

    public DigitalButton(IGuiWrapper gui, int x, int y, int width, int height, ITextComponent text, IClickable onPress) {
        super(gui, x, y, width, height, text, onPress, null, null);
    }

    @Override
    public DigitalButton setTooltip(@Nullable ITextComponent tooltip) {
        super.setTooltip(tooltip);
        return this;
    }
}
