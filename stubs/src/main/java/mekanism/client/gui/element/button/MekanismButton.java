// Stand-in for Mekanism's mekanism.client.gui.element.button.MekanismButton (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.button;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.render.IFancyFontRenderer;

import net.minecraft.util.text.ITextComponent;

/** A clickable button with a text: left click runs onLeftClick, right click onRightClick (when given). */
public class MekanismButton extends GuiElement {

    @Nullable
    private final IClickable onLeftClick;
    @Nullable
    private final IClickable onRightClick;
    @Nullable
    private final IHoverable onHover;
    private ITextComponent message;
    @Nullable
    protected ITextComponent tooltip;

    public MekanismButton(IGuiWrapper gui, int x, int y, int width, int height, ITextComponent text, @Nullable Runnable onLeftClick,
          @Nullable IHoverable onHover) {
        this(gui, x, y, width, height, text, onLeftClick, null, onHover);
    }

    public MekanismButton(IGuiWrapper gui, int x, int y, int width, int height, ITextComponent text, @Nullable Runnable onLeftClick,
          @Nullable Runnable onRightClick, @Nullable IHoverable onHover) {
        this(gui, x, y, width, height, text, wrap(onLeftClick), wrap(onRightClick), onHover);
    }

    public MekanismButton(IGuiWrapper gui, int x, int y, int width, int height, ITextComponent text, @Nullable IClickable onLeftClick,
          @Nullable IClickable onRightClick, @Nullable IHoverable onHover) {
        super(gui, x, y, width, height);
        this.message = text;
        this.onLeftClick = onLeftClick;
        this.onRightClick = onRightClick;
        this.onHover = onHover;
    }

    @Nullable
    private static IClickable wrap(@Nullable Runnable action) {
        return action == null ? null : (element, mouseX, mouseY) -> {
            action.run();
            return true;
        };
    }

    public ITextComponent getMessage() {
        return message;
    }

    public void setMessage(ITextComponent message) {
        this.message = message;
    }

    public MekanismButton setTooltip(@Nullable ITextComponent tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    @Nullable
    public ITextComponent getTooltip() {
        return tooltip;
    }

    @Override
    protected boolean isValidClickButton(int button) {
        return button == 0 || button == 1 && onRightClick != null;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            onClick(mouseX, mouseY);
        } else if (button == 1 && onRightClick != null) {
            onRightClick.onClick(this, (int) mouseX, (int) mouseY);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (onLeftClick != null) {
            onLeftClick.onClick(this, (int) mouseX, (int) mouseY);
        }
    }

    /**
     * Only the label is drawn here, as scrolling text in white, or grey when the button is
     * inactive. The button face that Mekanism paints under the label is not drawn in this stub.
     */
    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        if (message != null && !IFancyFontRenderer.plain(message).isEmpty()) {
            drawScrollingString(message, 0, (height - 8) / 2F, TextAlignment.CENTER, active ? 0xFFFFFF : 0xA0A0A0, width, 2, false);
        }
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        if (onHover != null) {
            onHover.onHover(this, mouseX, mouseY);
        }
        if (tooltip != null) {
            displayTooltip(tooltip, mouseX, mouseY);
        }
    }
}
