/*
 * Edits one wire of a line draft: its priority, its ratio and a list of resource filters shown in
 * a grid. Apply parses both fields, requires a ratio from 0 to 1 inclusive, writes them through
 * the editor model and closes the window, while unlink removes the wire. Each filter must pass
 * accepts, which checks the descriptor's codec against the wire's source port, whether the source
 * is a channel or a machine slot. Opening the picker seeds it with resources already named in the
 * draft, then pages the server for more: each query carries a fresh request id, and tick feeds
 * matching replies into the picker and asks for the next page until the total is reached.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineLinkWindow extends GuiLineWindow {

    private static final SelectedWindowData.WindowType TYPE = type("link");
    private final ContainerCloudworks container;
    private final CloudworksLineEditorModel model;
    private final CloudworksLineDraft.Wire wire;
    private final List<GuiCloudQIOResourceGrid.Entry> filters = new ArrayList<>();
    private final MekanismButton remove;
    /**
     * Descriptor highlighted in the grid; it enables the remove button, names the footer and is
     * cleared when its filter is removed.
     */
    private QIOResourceDescriptor selected;
    /**
     * Non-null only while the picker window is open; the tab listener nulls it on close, which
     * stops tick from polling choices and lets openPicker open a new one.
     */
    private GuiLineResourcePickerWindow picker;
    /**
     * Id of the latest choices query; replies whose context differs are ignored.
     */
    private UUID request;
    /**
     * Last reply already fed to the picker, compared by identity so the same reply is not added
     * again on later ticks.
     */
    private CloudworksGuiData.Choices received;
    /**
     * Empty means no error; otherwise it replaces the filter label in the footer until a filter is
     * added or removed.
     */
    private String error = "";

    public GuiLineLinkWindow(IGuiWrapper gui, ContainerCloudworks container, CloudworksLineEditorModel model, CloudworksLineDraft.Wire wire) {
        super(gui, 35, 30, 202, 207, "connection", TYPE);
        this.container = container;
        this.model = model;
        this.wire = wire;
        // Eleven characters fit the longest int text, -2147483648.
        GuiTextField priority = addChild(new GuiTextField(gui, relativeX + 8, relativeY + 40, 90, 18).setMaxLength(11));
        GuiTextField ratio = addChild(new GuiTextField(gui, relativeX + 104, relativeY + 40, 90, 18).setMaxLength(12));
        priority.setText(Integer.toString(wire.priority));
        ratio.setText(Double.toString(wire.ratio));
        addChild(new GuiLineResourceGrid(gui, relativeX + 8, relativeY + 63, 9, 4, () -> filters,
              () -> selected, descriptor -> selected = descriptor, this::removeFilter, this::addFilter));
        MekanismButton selectResources = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 140, 90, 18,
              new TextComponentString(tr("select_resources")), this::openPicker, null));
        // Wires leaving a heat output port cannot pick resources.
        selectResources.active = !wire.sourcePort.equals("heat_output");
        remove = addChild(new MekanismButton(gui, relativeX + 104, relativeY + 140, 90, 18,
              new TextComponentString(tr("remove_resource")), () -> removeFilter(selected), null));
        addChild(new MekanismButton(gui, relativeX + 8, relativeY + 163, 90, 18, new TextComponentString(tr("apply_link")), () -> {
            try {
                int order = Integer.parseInt(priority.getText());
                double proportion = Double.parseDouble(ratio.getText());
                // NaN, infinite or out-of-range ratios reuse the parse failure path, so "1.5"
                // shows the same message as "abc" and the window stays open.
                if (!Double.isFinite(proportion) || proportion < 0 || proportion > 1) {
                    throw new NumberFormatException();
                }
                model.updateLink(wire.id, order, proportion);
                close();
            } catch (NumberFormatException invalid) {
                error = tr("invalid_value");
            }
        }, null));
        addChild(new MekanismButton(gui, relativeX + 104, relativeY + 163, 90, 18, new TextComponentString(tr("unlink")), () -> {
            model.removeLink(wire.id);
            close();
        }, null));
        rebuildFilters();
        // Ticking once here sets the remove button state before the first render.
        tick();
    }

    private void openPicker() {
        if (picker != null) {
            return;
        }
        CloudworksLineDraft draft = model.draft;
        // LinkedHashSet keeps first-seen order and drops duplicates: markers, then channel
        // resources, then every link's filters, this wire's included.
        Set<QIOResourceDescriptor> extra = new LinkedHashSet<>(draft.markers);
        for (CloudworksLineDraft.Channel channel : draft.channels) {
            for (CloudworksLineDraft.Resource resource : channel.resources) {
                extra.add(resource.descriptor);
            }
        }
        for (CloudworksLineDraft.Wire link : draft.links) {
            extra.addAll(link.filters);
        }
        picker = new GuiLineResourcePickerWindow(gui(), extra, this::addFilter, this::accepts);
        picker.setTabListeners(window -> picker = null, null);
        gui().addWindow(picker);
        query(0);
    }

    /**
     * Returns false for null or unresolved descriptors. The first channel whose id equals the
     * wire's source decides by comparing the codec id text to the port name; failing that, the
     * first matching machine decides by finding the port's slot in its layout and comparing codec
     * ids. An unknown source accepts nothing.
     */
    private boolean accepts(QIOResourceDescriptor descriptor) {
        if (descriptor == null || !descriptor.isResolved()) {
            return false;
        }
        CloudworksLineDraft draft = model.draft;
        for (CloudworksLineDraft.Channel channel : draft.channels) {
            if (channel.id.equals(wire.source)) {
                return descriptor.getCodecId().toString().equals(wire.sourcePort);
            }
        }
        for (CloudworksLineDraft.Machine machine : draft.machines) {
            if (machine.id.equals(wire.source)) {
                MachineSlotLayout layout = CloudworksNodeMechanisms.slots(machine);
                MachineSlotLayout.Slot slot = layout == null ? null : layout.find(wire.sourcePort);
                return slot != null && slot.codecId().equals(descriptor.getCodecId());
            }
        }
        return false;
    }

    /**
     * Also the picker's callback; a rejected descriptor leaves the filters unchanged and only sets
     * the error.
     */
    private void addFilter(QIOResourceDescriptor descriptor) {
        if (accepts(descriptor)) {
            model.addLinkFilter(wire.id, descriptor);
            selected = descriptor;
            rebuildFilters();
            error = "";
        } else {
            error = tr("invalid_value");
        }
    }

    private void removeFilter(QIOResourceDescriptor descriptor) {
        model.removeLinkFilter(wire.id, descriptor);
        if (Objects.equals(selected, descriptor)) {
            selected = null;
        }
        rebuildFilters();
        error = "";
    }

    /**
     * The grid reads this list through a supplier, so it is refilled in place from wire.filters,
     * each entry with an amount of 1.
     */
    private void rebuildFilters() {
        filters.clear();
        for (QIOResourceDescriptor filter : wire.filters) {
            filters.add(new GuiCloudQIOResourceGrid.Entry(filter, 1L));
        }
    }

    private void query(int offset) {
        // A fresh id per page means a late reply to an earlier page no longer matches in tick.
        request = UUID.randomUUID();
        received = null;
        container.sendEditorAction(CloudworksNetwork.Operation.RESOURCE_CHOICES, model.draft.line, request, offset + "|");
    }

    @Override
    public void tick() {
        super.tick();
        remove.active = selected != null;
        if (picker != null) {
            CloudworksGuiData.Choices choices = container.guiData().choices;
            // A reply is used only while the picker is open, when its context is the latest
            // request and it is not the reply already consumed.
            if (request != null && request.equals(choices.context) && received != choices) {
                received = choices;
                picker.addResources(choices.resources);
                // Keep requesting pages until every available resource has been received
                if (choices.offset + choices.resources.size() < choices.total) {
                    // For example, a first page at offset 0 with 50 of 120 resources requests
                    // offset 50, then 100, and stops once 100 plus 20 reaches 120.
                    query(choices.offset + choices.resources.size());
                }
            }
        }
    }

    @Override
    public void close() {
        // The picker is a separate window, so it is closed here rather than left open after this
        // one.
        if (picker != null) {
            picker.close();
        }
        super.close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawScrollingString(new TextComponentString(tr("priority_ratio")), 8, 26, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 186, 3, false);
        // With nothing selected the label reads "all resources" when the wire has no filters,
        // otherwise "filter"; a non-empty error takes its place below.
        String filter = selected == null ? tr(wire.filters.isEmpty() ? "all_resources" : "filter")
              : CloudworksResourceCatalog.name(selected);
        drawScrollingString(new TextComponentString(error.isEmpty() ? filter : error), 8, 190, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 186, 3, false);
    }
}
