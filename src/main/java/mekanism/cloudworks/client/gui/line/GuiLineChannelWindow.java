/*
 * Edits the resource list of one draft channel. A grid shows the channel's resources, a picker
 * window adds new ones, and a text field sets the amount of the selected one. Every edit goes
 * through the editor model, and the grid's entries are then rebuilt from the channel's resources.
 * For a channel with an empty archetype id, opening the picker starts a paged server query, and
 * tick feeds each matching reply into the picker until the reported total is reached. Special
 * channels instead pick from the model's infinite-resource list, filtered per channel, and hide
 * the amount controls.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineChannelWindow extends GuiLineWindow {

    private static final SelectedWindowData.WindowType TYPE = type("channel");

    private final ContainerCloudworks container;
    private final CloudworksLineEditorModel model;
    private final CloudworksLineDraft.Channel channel;
    private final GuiTextField amount;
    private final MekanismButton apply;
    private final MekanismButton remove;
    /**
     * Mirrors channel.resources as grid entries; the grid reads this list through a supplier, so
     * it must be rebuilt after every model change or the grid shows stale data.
     */
    private final List<GuiCloudQIOResourceGrid.Entry> marked = new ArrayList<>();
    /**
     * Set only by select to a descriptor currently present in the channel, and cleared when that
     * descriptor is removed.
     */
    private QIOResourceDescriptor selected;
    /**
     * Non-null while a picker is open; openPicker uses it to refuse a second picker, and the
     * picker's tab listener resets it on close.
     */
    private GuiLineResourcePickerWindow picker;
    /**
     * Id of the latest choices request; replies carrying any other context are ignored in tick.
     */
    private UUID request;
    /**
     * Last reply consumed, compared by identity so the same reply object is not added to the
     * picker again on later ticks.
     */
    private CloudworksGuiData.Choices received;
    private String feedback = "";

    public GuiLineChannelWindow(IGuiWrapper gui, ContainerCloudworks container, CloudworksLineEditorModel model,
          CloudworksLineDraft.Channel channel) {
        super(gui, 35, 30, 202, 184, "channel_resources", TYPE);
        this.container = container;
        this.model = model;
        this.channel = channel;
        // Nineteen characters is the digit count of Long.MAX_VALUE, so any longer input could
        // never parse.
        amount = new GuiTextField(gui, relativeX + 8, relativeY + 140, 118, 18).setMaxLength(19);
        amount.setText("1");
        addChild(new GuiLineResourceGrid(gui, relativeX + 8, relativeY + 23, 9, 5, () -> marked, () -> selected,
              this::select, this::remove, this::mark));
        addChild(new MekanismButton(gui, relativeX + 8, relativeY + 117, 90, 18,
              new TextComponentString(tr("select_resources")), this::openPicker, null));
        remove = addChild(new MekanismButton(gui, relativeX + 104, relativeY + 117, 90, 18,
              new TextComponentString(tr("remove_resource")), () -> remove(selected), null));
        addChild(amount);
        apply = addChild(new MekanismButton(gui, relativeX + 129, relativeY + 140, 65, 18,
              new TextComponentString(tr("apply_amount")), this::applyAmount, null));
        // Rebuilding and ticking here sets the grid contents and button states before the first
        // frame is drawn.
        rebuildMarked();
        tick();
    }

    /**
     * Replaces the whole list rather than merging, so removals and amount changes show up too.
     */
    private void rebuildMarked() {
        marked.clear();
        for (CloudworksLineDraft.Resource resource : channel.resources) {
            marked.add(new GuiCloudQIOResourceGrid.Entry(resource.descriptor, resource.amount));
        }
    }

    /**
     * Ignores descriptors not in this channel; for a resource held at 64, the field becomes "64"
     * and the feedback line shows its name.
     */
    private void select(QIOResourceDescriptor descriptor) {
        for (CloudworksLineDraft.Resource resource : channel.resources) {
            if (resource.descriptor.equals(descriptor)) {
                selected = descriptor;
                amount.setText(Long.toString(resource.amount));
                feedback = CloudworksResourceCatalog.name(descriptor);
                return;
            }
        }
    }

    /**
     * Serves as both the grid's mark callback and the picker's pick callback. A resource already
     * in the channel is only selected, so duplicates are never added.
     */
    private void mark(QIOResourceDescriptor descriptor) {
        if (descriptor == null || !descriptor.isResolved()) {
            return;
        }
        // A non-empty archetype id marks a special channel, whose resources the model may
        // restrict.
        boolean special = !channel.archetypeId.isEmpty();
        if (special && !model.canSelectInfiniteResource(channel.id, descriptor)) {
            return;
        }
        for (CloudworksLineDraft.Resource resource : channel.resources) {
            if (resource.descriptor.equals(descriptor)) {
                select(descriptor);
                return;
            }
        }
        model.addChannelResource(channel.id, descriptor);
        rebuildMarked();
        select(descriptor);
    }

    /**
     * Receives null from the remove button when nothing is selected, which makes it a no-op.
     */
    private void remove(QIOResourceDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        model.removeChannelResource(channel.id, descriptor);
        if (descriptor.equals(selected)) {
            selected = null;
        }
        rebuildMarked();
        // Feedback is cleared even when the removed resource was not the selected one.
        feedback = "";
    }

    /**
     * Non-positive values are sent to the same catch as unparsable text, so "0" and "abc" both
     * show invalid_value. With other amounts 5 and 10, a value of 20 gives a total of 35 and is
     * stored. A value whose sum overflows a long makes addExact throw and is rejected.
     */
    private void applyAmount() {
        try {
            long value = Long.parseLong(amount.getText());
            if (value <= 0L) {
                throw new NumberFormatException();
            }
            // rejects amounts whose sum with the other resources would overflow
            long total = value;
            for (CloudworksLineDraft.Resource resource : channel.resources) {
                if (!resource.descriptor.equals(selected)) {
                    total = Math.addExact(total, resource.amount);
                }
            }
            // Without a selection, nothing is stored, but the marked list is rebuilt and the
            // feedback is cleared.
            if (selected != null) {
                model.setChannelResourceAmount(channel.id, selected, value);
            }
            rebuildMarked();
            feedback = selected == null ? "" : CloudworksResourceCatalog.name(selected);
        } catch (NumberFormatException | ArithmeticException invalid) {
            feedback = tr("invalid_value");
        }
    }

    private void openPicker() {
        if (picker != null) {
            return;
        }
        CloudworksLineDraft draft = model.draft;
        // Collects markers, every channel's resources and every link's filters, deduplicated and
        // kept in first-seen order, so the picker can offer resources already used in this line.
        Set<QIOResourceDescriptor> extra = new LinkedHashSet<>(draft.markers);
        for (CloudworksLineDraft.Channel node : draft.channels) {
            for (CloudworksLineDraft.Resource resource : node.resources) {
                extra.add(resource.descriptor);
            }
        }
        for (CloudworksLineDraft.Wire link : draft.links) {
            extra.addAll(link.filters);
        }
        picker = channel.archetypeId.isEmpty()
              ? new GuiLineResourcePickerWindow(gui(), extra, this::mark)
              : new GuiLineResourcePickerWindow(gui(), model.infiniteResources(), this::mark,
                    descriptor -> model.canSelectInfiniteResource(channel.id, descriptor));
        // Clearing the field when the picker closes lets the button open a new one.
        picker.setTabListeners(window -> picker = null, null);
        gui().addWindow(picker);
        // Only normal channels query the server; a special channel's picker is filled entirely
        // from the model.
        if (channel.archetypeId.isEmpty()) {
            query(0);
        }
    }

    /**
     * Each page gets a fresh id, so a late reply to an earlier page cannot match. The payload is
     * the offset followed by "|".
     */
    private void query(int offset) {
        request = UUID.randomUUID();
        received = null;
        container.sendEditorAction(CloudworksNetwork.Operation.RESOURCE_CHOICES, model.draft.line, request, offset + "|");
    }

    @Override
    public void tick() {
        super.tick();
        if (picker != null) {
            CloudworksGuiData.Choices choices = container.guiData().choices;
            // The reply must answer the current request and must not be one already consumed.
            if (request != null && request.equals(choices.context) && received != choices) {
                received = choices;
                picker.addResources(choices.resources);
                // Paging example: a total of 120 with pages of 50 goes offset 0 → query(50), 50 →
                // query(100), and 100 + 20 = 120 stops.
                if (choices.offset + choices.resources.size() < choices.total) {
                    query(choices.offset + choices.resources.size());
                }
            }
        }
        // Remove needs a selection, and apply also needs a normal channel. The amount controls are
        // hidden entirely for special channels.
        remove.active = selected != null;
        apply.active = selected != null && channel.archetypeId.isEmpty();
        amount.visible = apply.visible = channel.archetypeId.isEmpty();
    }

    @Override
    public void close() {
        // Closes the picker too, so it does not remain open after this window is gone.
        if (picker != null) {
            picker.close();
        }
        super.close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        // Feedback is drawn at y 167 as one scrolling line up to 186 pixels wide.
        drawScrollingString(new TextComponentString(feedback), 8, 167, IFancyFontRenderer.TextAlignment.LEFT, 0x404040,
              186, 2, false);
    }
}
