// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiEnergyTab (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.tab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/** Right-side tab (y 138) whose tooltip lists energy information. */
public class GuiEnergyTab extends GuiInsetElement<Object> {

    private final Supplier<List<ITextComponent>> infoHandler;

    public GuiEnergyTab(IGuiWrapper gui, Supplier<List<ITextComponent>> infoHandler) {
        super(new ResourceLocation("mekanism", "gui/energy_info.png"), gui, null, gui.getWidth(), 138, 26, 18, false);
        this.infoHandler = infoHandler;
    }

    /** For a machine: the tooltip names the energy container while the condition holds. */
    public GuiEnergyTab(IGuiWrapper gui, Object energyContainer, BooleanSupplier usageCondition) {
        super(new ResourceLocation("mekanism", "gui/energy_info.png"), gui, energyContainer, gui.getWidth(), 138, 26,
              18, false);
        this.infoHandler = () -> usageCondition.getAsBoolean() && energyContainer != null
              ? Collections.singletonList(new TextComponentString(String.valueOf(energyContainer))) : Collections.emptyList();
    }

    public List<ITextComponent> getInfo() {
        List<ITextComponent> info = infoHandler.get();
        return info == null ? new ArrayList<>() : info;
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        for (ITextComponent line : getInfo()) {
            displayTooltip(line, mouseX, mouseY);
        }
    }
}
