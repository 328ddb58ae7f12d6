/*
 * Shows which machine types a line draft uses and where they are placed. A slot scroll on the left
 * lists each type with its count; choosing one fills the list on the right with the position and
 * count of each node holding it, and a quick second click on a node hands its id to the focus
 * callback. Each tick, refresh collects the usage again only when the draft object or its version
 * number has changed, and keeps the chosen type by key if it still exists.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.scroll.GuiTextScrollList;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.GuiCloudSlotScroll;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.MachineKey;
import mekanism.cloudworks.common.service.CloudworksLineMachineUsage;
import mekanism.common.inventory.ISlotClickHandler;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineMachineUsageWindow extends GuiLineWindow {

    private final Supplier<CloudworksLineDraft> configuration;
    /**
     * With the three-argument constructor this always returns 0, so only a different draft object
     * triggers a new collection.
     */
    private final LongSupplier configurationVersion;
    private final Consumer<UUID> focus;
    private final GuiTextScrollList locations;
    private CloudworksLineDraft snapshot;
    /**
     * Differs from the 0 that the short constructor's supplier returns, so the first refresh
     * passes the unchanged check.
     */
    private long snapshotVersion = Long.MIN_VALUE;
    private List<CloudworksLineMachineUsage.Type> types = Collections.emptyList();
    /**
     * Stored as a key rather than an index so the choice survives a new collection that reorders
     * types; selectedIndex looks it up again.
     */
    private MachineKey selectedType;
    /**
     * Node and time of the previous valid click, used to detect a double click.
     */
    private UUID lastNode;
    private long lastClick;

    public GuiLineMachineUsageWindow(IGuiWrapper gui, Supplier<CloudworksLineDraft> configuration, Consumer<UUID> focus) {
        this(gui, configuration, () -> 0, focus);
    }

    public GuiLineMachineUsageWindow(IGuiWrapper gui, Supplier<CloudworksLineDraft> configuration, LongSupplier configurationVersion,
          Consumer<UUID> focus) {
        // Centres the 227-wide window: a 427-wide screen gives x = 100.
        super(gui, (gui.getWidth() - 227) / 2, 30, 227, 151, "machine_usage", CloudworksWindowTypes.LINE_MACHINE_USAGE);
        this.configuration = configuration;
        this.configurationVersion = configurationVersion;
        this.focus = focus;
        addChild(new GuiCloudSlotScroll(gui, relativeX + 8, relativeY + 26, 5, 6, this::slots,
              this::selectType, this::selectedIndex, this::typeTooltip));
        // Overriding setSelected routes each list click into selectNode.
        locations = addChild(new GuiTextScrollList(gui, relativeX + 115, relativeY + 26, 104, 108) {
            @Override
            protected void setSelected(int index) {
                super.setSelected(index);
                selectNode(index);
            }
        });
        refresh();
    }

    private void refresh() {
        CloudworksLineDraft current = configuration.get();
        long version = configurationVersion.getAsLong();
        if (snapshot == current && snapshotVersion == version) {
            return;
        }
        snapshot = current;
        snapshotVersion = version;
        types = CloudworksLineMachineUsage.collect(current);
        // When the chosen key is gone from the new collection, the node selection and click state
        // are cleared too.
        if (selectedIndex() < 0) {
            selectedType = null;
            locations.clearSelection();
            lastNode = null;
        }
        updateLocations();
    }

    /**
     * Linear search; -1 when no type's key equals the chosen one.
     */
    private int selectedIndex() {
        for (int index = 0; index < types.size(); index++) {
            if (types.get(index).key.equals(selectedType)) {
                return index;
            }
        }
        return -1;
    }

    private List<ISlotClickHandler.IScrollableSlot> slots() {
        List<ISlotClickHandler.IScrollableSlot> slots = new ArrayList<>();
        for (CloudworksLineMachineUsage.Type type : types) {
            slots.add(GuiCloudSlotScroll.slot(type.stack(), type.count));
        }
        return slots;
    }

    private List<String> typeTooltip(int index) {
        if (index < 0 || index >= types.size()) {
            return Collections.emptyList();
        }
        CloudworksLineMachineUsage.Type type = types.get(index);
        List<String> lines = new ArrayList<>();
        lines.add(LangUtils.localizeWithFormat("cloudworks.editor.machine_usage_count", type.count));
        lines.add(LangUtils.localizeWithFormat("cloudworks.editor.machine_usage_nodes", type.nodes.size()));
        return lines;
    }

    private void selectType(int index) {
        // Clicking the type already chosen does nothing, so the location list and double-click
        // state are kept.
        if (index < 0 || index >= types.size() || index == selectedIndex()) {
            return;
        }
        selectedType = types.get(index).key;
        lastNode = null;
        locations.clearSelection();
        updateLocations();
    }

    private List<CloudworksLineMachineUsage.Node> nodes() {
        int selected = selectedIndex();
        return selected < 0 ? Collections.emptyList() : types.get(selected).nodes;
    }

    private void updateLocations() {
        List<String> labels = new ArrayList<>();
        for (CloudworksLineMachineUsage.Node node : nodes()) {
            // A node at 12, 40 holding 3 machines shows "12, 40  x3".
            labels.add(node.x + ", " + node.y + "  x" + node.count);
        }
        locations.setText(labels);
    }

    private void selectNode(int index) {
        List<CloudworksLineMachineUsage.Node> nodes = nodes();
        if (index < 0 || index >= nodes.size()) {
            return;
        }
        UUID id = nodes.get(index).id;
        // Clicks on the same node at 1000 ms and 1300 ms focus it, since 300 is below 350; at 1000
        // ms and 1400 ms they do not.
        long now = System.currentTimeMillis();
        // A second click on the same node within 350 ms focuses it
        if (id.equals(lastNode) && now - lastClick < 350) {
            focus.accept(id);
            // Cleared so a third quick click starts a new pair instead of focusing again.
            lastNode = null;
        } else {
            lastNode = id;
        }
        lastClick = now;
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawScrollingString(new TextComponentString(tr("machine_usage_types")), 8, 16, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 90, 0, false);
        drawScrollingString(new TextComponentString(tr("machine_usage_locations")), 115, 16, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 104, 0, false);
        long total = 0;
        for (CloudworksLineMachineUsage.Type type : types) {
            // addExact throws ArithmeticException if the total overflows a long instead of
            // wrapping to a negative number.
            total = Math.addExact(total, type.count);
        }
        // Footer reports the number of types and the total machine count across all of them.
        drawScrollingString(new TextComponentString(LangUtils.localizeWithFormat("cloudworks.editor.machine_usage_total", types.size(), total)),
              8, 138, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 211, 0, false);
    }
}
