/*
 * Window for editing a port's QIO filter list: it shows the tile's current filters in a grid, lets
 * the user select one to remove, and opens a picker to add more. Each edit goes to the server as a
 * PacketCloudworksPortQIO request. The window never changes the filter list itself; each tick it
 * mirrors whatever the tile holds. Picker choices arrive in pages: tick watches the tile's choices
 * version and asks for the next offset until the total is reached or a page comes back empty. The
 * window closes itself once the tile no longer has its QIO upgrade.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.client.gui.line.CloudworksResourceCatalog;
import mekanism.cloudworks.client.gui.line.GuiLineResourceGrid;
import mekanism.cloudworks.client.gui.line.GuiLineResourcePickerWindow;
import mekanism.cloudworks.common.content.CloudworksPortIo;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudworksPortQIO;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.inventory.container.MekanismTileContainer;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;

public final class GuiCloudPortQIOFilterWindow extends GuiWindow {

    private final TileEntityCloudworksPort tile;
    private final MekanismTileContainer<?> container;
    private final List<GuiCloudQIOResourceGrid.Entry> entries = new ArrayList<>();
    private List<QIOResourceDescriptor> displayed = Collections.emptyList();
    private final MekanismButton remove;
    private QIOResourceDescriptor selected;
    private GuiLineResourcePickerWindow picker;
    private int choicesVersion;

    public GuiCloudPortQIOFilterWindow(IGuiWrapper gui, TileEntityCloudworksPort tile, MekanismTileContainer<?> container, SelectedWindowData window) {
        // The window is centred horizontally: for example, a 256-wide GUI gives (256 - 202) / 2 =
        // 27.
        super(gui, (gui.getWidth() - 202) / 2, 15, 202, 142, window);
        this.tile = tile;
        this.container = container;
        interactionStrategy = InteractionStrategy.ALL;
        // The grid reads entries and selected through suppliers, so tick can rebuild them in
        // place. The last two callbacks send remove and add requests for a given resource.
        addChild(new GuiLineResourceGrid(gui, relativeX + 8, relativeY + 23, 9, 4, () -> entries, () -> selected, resource -> selected = resource,
              resource -> request(PacketCloudworksPortQIO.Operation.REMOVE_FILTER, resource, 0),
              resource -> request(PacketCloudworksPortQIO.Operation.ADD_FILTER, resource, 0)));
        addChild(new MekanismButton(gui, relativeX + 8, relativeY + 101, 90, 18, text("cloudworks.editor.select_resources"), this::openPicker, null));
        remove = addChild(new MekanismButton(gui, relativeX + 104, relativeY + 101, 90, 18, text("cloudworks.editor.remove_resource"),
              () -> request(PacketCloudworksPortQIO.Operation.REMOVE_FILTER, selected, 0), null));
        // The remove button starts disabled; tick turns it on only while a shown filter is
        // selected.
        remove.active = false;
        // Asks the server for the current state as soon as the window opens.
        request(PacketCloudworksPortQIO.Operation.REFRESH, null, 0);
    }

    private static net.minecraft.util.text.TextComponentString text(String key) {
        return new net.minecraft.util.text.TextComponentString(LangUtils.localize(key));
    }

    private void request(PacketCloudworksPortQIO.Operation operation, QIOResourceDescriptor resource, int offset) {
        // Resources the port cannot download are dropped here without a packet. A null resource
        // passes through, which is how REFRESH and RESOURCES requests go out.
        if (resource != null && !CloudworksPortIo.isSupportedDownloadResource(resource)) {
            return;
        }
        CloudworksNetwork.CHANNEL.sendToServer(new PacketCloudworksPortQIO.Request(container.field_75152_c, operation, resource, offset));
    }

    private void openPicker() {
        // Only one picker can exist at a time; its close listener resets the field.
        if (picker != null) {
            return;
        }
        picker = new GuiLineResourcePickerWindow(gui(), tile.getQIOFilters(), resource -> request(PacketCloudworksPortQIO.Operation.ADD_FILTER, resource, 0),
              CloudworksPortIo::isSupportedDownloadResource);
        picker.setTabListeners(window -> picker = null, null);
        gui().addWindow(picker);
        // The version is recorded before the first RESOURCES request, so tick sees the server's
        // reply as a version change.
        choicesVersion = tile.getQIOChoicesVersion();
        request(PacketCloudworksPortQIO.Operation.RESOURCES, null, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (!tile.hasQIOUpgrade()) {
            close();
            return;
        }
        // The lists are compared by content, and a copy is kept, so any later change in the tile's
        // list shows up as a mismatch. Every filter is shown with amount 1.
        if (!displayed.equals(tile.getQIOFilters())) {
            displayed = new ArrayList<>(tile.getQIOFilters());
            entries.clear();
            for (QIOResourceDescriptor resource : displayed) {
                entries.add(new GuiCloudQIOResourceGrid.Entry(resource, 1L));
            }
            // A selection whose filter has disappeared is dropped.
            if (!displayed.contains(selected)) {
                selected = null;
            }
        }
        remove.active = selected != null && displayed.contains(selected);
        if (picker != null && choicesVersion != tile.getQIOChoicesVersion()) {
            choicesVersion = tile.getQIOChoicesVersion();
            picker.addResources(tile.getQIOChoices());
            // Paging example: a total of 120 with pages of 50 requests offset 50, then offset 100.
            // A page at offset 100 with 20 choices gives 120, which is not below the total, so
            // requests stop. An empty page also stops them, so a reply with no choices cannot
            // repeat the same offset forever.
            int next = tile.getQIOChoicesOffset() + tile.getQIOChoices().size();
            if (next < tile.getQIOChoicesTotal() && !tile.getQIOChoices().isEmpty()) {
                request(PacketCloudworksPortQIO.Operation.RESOURCES, null, next);
            }
        }
    }

    @Override
    public void close() {
        // The picker is closed along with this window so it does not outlive it.
        if (picker != null) {
            picker.close();
        }
        super.close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(text("cloudworks.port.qio_filters"), 6);
        if (selected != null) {
            // The selected resource's name scrolls within 186 pixels below the buttons.
            drawScrollingString(new net.minecraft.util.text.TextComponentString(CloudworksResourceCatalog.name(selected)), 8, 127,
                  IFancyFontRenderer.TextAlignment.LEFT, 4210752, 186, 2, false);
        }
    }
}
