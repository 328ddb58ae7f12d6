/*
 * Base for the line editor's popup windows. It sets the interaction strategy to ALL, maps short
 * names to registered window types, and draws the window title through the same key-prefix
 * translation it offers to subclasses.
 */
package mekanism.cloudworks.client.gui.line;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.TextComponentString;

public abstract class GuiLineWindow extends GuiWindow {
    private final String title;

    protected GuiLineWindow(IGuiWrapper gui, int x, int y, int width, int height, String title, SelectedWindowData.WindowType type) {
        super(gui, x, y, width, height, type);
        this.title = title;
        interactionStrategy = InteractionStrategy.ALL;
    }

    /**
     * Unknown names throw IllegalArgumentException; GuiLineUpgradeWindow calls this from a static
     * initializer, so a wrong name fails when that class loads.
     */
    protected static SelectedWindowData.WindowType type(String name) {
        return switch (name) {
            case "identity" -> CloudworksWindowTypes.LINE_IDENTITY;
            case "state" -> CloudworksWindowTypes.LINE_STATE;
            case "upgrades" -> CloudworksWindowTypes.LINE_UPGRADES;
            case "energy" -> CloudworksWindowTypes.LINE_ENERGY;
            case "channel" -> CloudworksWindowTypes.LINE_CHANNEL;
            case "machine" -> CloudworksWindowTypes.LINE_MACHINE;
            case "link" -> CloudworksWindowTypes.LINE_LINK;
            case "resources" -> CloudworksWindowTypes.LINE_RESOURCES;
            case "blueprints" -> CloudworksWindowTypes.LINE_BLUEPRINTS;
            case "blueprint_needs" -> CloudworksWindowTypes.LINE_BLUEPRINT_NEEDS;
            default -> throw new IllegalArgumentException("Unknown line window");
        };
    }

    public static String tr(String key) {
        // Full keys pass through unchanged, while short ones gain the editor prefix, so
        // "uninstall" is looked up as "cloudworks.editor.uninstall".
        return key.startsWith("cloudworks.") ? LangUtils.localize(key) : LangUtils.localize("cloudworks.editor." + key);
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        // The title given at construction is a short key, translated here each frame.
        drawTitleText(new TextComponentString(tr(title)), 6);
    }
}
