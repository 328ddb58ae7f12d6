/*
 * Adds two client hooks at preInit on top of the empty server proxy. A panel provider claims only
 * nodes being edited whose kind is "machine" and whose machine id is the widget press, and it
 * opens a small window whose one button asks the cloud to install the overclock upgrade. An area
 * renderer for the overclock module draws one square centred on the carrying node, styled by the
 * module's own area settings.
 */
package example.addon;

import java.util.Collections;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.client.AreaRenderDescriptor;
import mekanism.cloudworks.api.client.CloudworksClientActions;
import mekanism.cloudworks.api.client.CloudworksClientCloudView;
import mekanism.cloudworks.api.client.CloudworksClientNodeView;
import mekanism.cloudworks.api.client.CloudworksClientPanelProvider;
import mekanism.cloudworks.api.client.CloudworksClientPanels;
import mekanism.cloudworks.api.client.CloudworksModuleAreas;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

/** Client side: a settings panel for widget press nodes being edited, and the overclock module's area overlay. */
public class ExampleClientProxy extends ExampleProxy {

    @Override
    public void preInit() {
        CloudworksClientPanels.register(new CloudworksClientPanelProvider() {
            @Override
            public ResourceLocation id() {
                // The provider's own id, separate from the machine id it matches in handles.
                return ExampleAddon.id("widget_press_panel");
            }

            @Override
            public boolean handles(CloudworksClientNodeView node) {
                // For example, a node with kind "machine" and machine id
                // "cloudworks_example_addon:widget_press" matches only while editing() is true;
                // the id must equal the registry name set in registerItems.
                return node.editing() && "machine".equals(node.kind()) && ExampleAddon.id("widget_press").toString().equals(node.machineRegistryId());
            }

            @Override
            public GuiWindow createWindow(IGuiWrapper gui, CloudworksClientNodeView node, CloudworksClientCloudView cloud,
                  CloudworksClientActions actions) {
                // A 120 by 44 window placed at 40,40, created with no window type.
                GuiWindow window = new GuiWindow(gui, 40, 40, 120, 44, (mekanism.common.inventory.container.SelectedWindowData.WindowType) null);
                // The button sends OVERCLOCK's string form, the same id the module type was built
                // with in init.
                window.addChild(new MekanismButton(gui, 50, 56, 100, 18, new TextComponentString("Overclock"),
                      () -> actions.installCustomUpgrade(ExampleAddon.OVERCLOCK.toString()), null));
                return window;
            }
        });
        // The overlay of the overclock module: one square around the node that carries it.
        CloudworksModuleAreas.register(ExampleAddon.OVERCLOCK, context -> new AreaRenderDescriptor(Collections.singletonList(
              CloudworksAreaGeometry.square((context.bounds().left + context.bounds().right) / 2, (context.bounds().top + context.bounds().bottom) / 2, 96)),
              context.module().area()));
    }
}
