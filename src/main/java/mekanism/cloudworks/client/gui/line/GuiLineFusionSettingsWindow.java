/*
 * Edits a fusion node's injection rate in a small dialog. The text field starts at the current
 * rate and is checked against the fusion contract on every tick, and apply is enabled only while
 * the text is valid. Applying stores the rate in the model and closes the window.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.UUID;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineFusionSettingsWindow extends GuiLineWindow {

    private final CloudworksLineEditorModel model;
    private final UUID node;
    private final GuiTextField injection;
    private final MekanismButton apply;

    public GuiLineFusionSettingsWindow(IGuiWrapper gui, CloudworksLineEditorModel model, UUID node,
          int injectionRate) {
        super(gui, 45, 40, 210, 112, "fusion_settings", type("machine"));
        this.model = model;
        this.node = node;
        // Ten characters is the digit count of Integer.MAX_VALUE.
        injection = addChild(new GuiTextField(gui, relativeX + 8, relativeY + 49, 109, 18).setMaxLength(10));
        injection.setText(Integer.toString(injectionRate));
        apply = addChild(new MekanismButton(gui, relativeX + 123, relativeY + 49, 79, 18,
              new TextComponentString(tr("fusion_apply")), this::apply, null));
    }

    /**
     * NumberFormatException is a subclass of IllegalArgumentException, so both unparsable text and
     * values rejected by the contract return false. Surrounding spaces are trimmed first.
     */
    private boolean valid() {
        try {
            CloudworksFusionNodeContracts.validateInjection(Integer.parseInt(injection.getText().trim()));
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private void apply() {
        // Validates again at click time instead of trusting the button state from the last tick.
        if (valid()) {
            model.setFusionInjectionRate(node, Integer.parseInt(injection.getText().trim()));
            close();
        }
    }

    @Override
    public void tick() {
        super.tick();
        apply.active = valid();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        // The header shows the allowed range, from 0 up to the contract's maximum.
        drawScrollingString(new TextComponentString(tr("fusion_injection") + " (0–"
              + CloudworksFusionNodeContracts.maximumInjection() + ")"), 8, 27, IFancyFontRenderer.TextAlignment.LEFT,
              0x404040, 194, 2, false);
        drawScrollingString(new TextComponentString(tr("fusion_injection_hint")), 8, 83,
              IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 194, 2, false);
    }
}
