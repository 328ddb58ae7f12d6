/*
 * Adds a tab that opens the cloud team window for the shared cloudworks container. The tab has no
 * tile, so its data type is Void, and it draws no item overlay. The window is centred on the GUI
 * both ways, but its y is clamped so the window's top cannot rise above the screen.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.client.gui.GuiCloudTeamWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudTeamTab extends GuiWindowCreatorTab<Void, GuiCloudTeamTab> {

    /**
     * Passed unchanged to each team window this tab creates.
     */
    private final ContainerCloudworks container;

    public GuiCloudTeamTab(IGuiWrapper gui, int y, ContainerCloudworks container, Supplier<GuiCloudTeamTab> self) {
        // Unlike the other cloud tabs, this uses the GUI's width in place of -26, a texture
        // instead of an item icon, and false for the boolean argument.
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "amplifier_entity.png"), gui, null, gui.getWidth(), y, 26, 18, false, self);
        this.container = container;
    }

    @Override
    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.cloud.tab_team"));
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        // The y is clamped to at least -getGuiTop(). With a GUI top of 20, a GUI height of 166 and
        // a window 240 high, (166 - 240) / 2 = -37 becomes -20, so the window's top lands on
        // screen row 0.
        return new GuiCloudTeamWindow(this.gui(), (getGuiWidth() - GuiCloudTeamWindow.WIDTH) / 2, Math.max(-getGuiTop(), (getGuiHeight() - GuiCloudTeamWindow.HEIGHT) / 2), container);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        // Builds a new SelectedWindowData on each call.
        return new SelectedWindowData(CloudworksWindowTypes.CLOUD_TEAM);
    }
}
