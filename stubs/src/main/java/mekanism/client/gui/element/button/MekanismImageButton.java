// Stand-in for Mekanism's mekanism.client.gui.element.button.MekanismImageButton (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.button;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/** A square button showing an icon instead of a text. */
public class MekanismImageButton extends MekanismButton {

    private final ResourceLocation resourceLocation;

    public MekanismImageButton(IGuiWrapper gui, int x, int y, int size, ResourceLocation resource, Runnable onPress) {
        this(gui, x, y, size, resource, onPress, null);
    }

    public MekanismImageButton(IGuiWrapper gui, int x, int y, int size, ResourceLocation resource, Runnable onPress,
          @Nullable IHoverable onHover) {
        super(gui, x, y, size, size, new TextComponentString(""), onPress, onHover);
        // The icon is only stored and can be read through getResource; it is never drawn.
        // Mekanism's image button paints it over the button.
        this.resourceLocation = resource;
    }

    public ResourceLocation getResource() {
        return resourceLocation;
    }

    @Override
    public MekanismImageButton setTooltip(@Nullable ITextComponent tooltip) {
        super.setTooltip(tooltip);
        return this;
    }

    public MekanismImageButton setTooltip(@Nullable String tooltip) {
        return setTooltip(tooltip == null ? null : new TextComponentString(tooltip));
    }
}
