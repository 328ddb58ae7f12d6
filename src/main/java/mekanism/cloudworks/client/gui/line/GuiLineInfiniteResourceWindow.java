/*
 * Shows the single resource chosen for an infinite-resources special node and, when editing, lets
 * the user select or remove it. In editing mode the window is bound to the draft object present
 * when it opened. If the model later holds a different draft, the channel lookup yields null and
 * every edit control turns inactive. In viewing mode it reads the container's graph snapshot, when
 * that is for the same line, and draws three text lines with the node type, resource family and
 * name. Button states are refreshed on every tick and after each action.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.slot.GuiSlot;
import mekanism.client.gui.element.slot.SlotType;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.CloudworksResourceIcon;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineInfiniteResourceWindow extends GuiLineWindow {

    private final ContainerCloudworks container;
    private final CloudworksLineEditorModel model;
    /**
     * Compared by identity in channel(), so replacing model.draft detaches this window from
     * editing.
     */
    private final CloudworksLineDraft expectedDraft;
    private final UUID line;
    private final UUID node;
    private final boolean editing;
    private final MekanismButton select;
    private final MekanismButton remove;
    private GuiLineResourcePickerWindow picker;

    public GuiLineInfiniteResourceWindow(IGuiWrapper gui, ContainerCloudworks container,
          CloudworksLineEditorModel model, UUID line, UUID node, boolean editing) {
        // The viewing layout is taller to fit three text rows at y 49, 63 and 77.
        super(gui, 35, 30, 202, editing ? 75 : 101, "cloudworks.special.infinite_resources", type("channel"));
        this.container = container;
        this.model = model;
        this.line = line;
        this.node = node;
        this.editing = editing;
        expectedDraft = editing ? model.draft : null;
        addChild(new GuiSlot(SlotType.NORMAL, gui, relativeX + 92, relativeY + 24) {
            @Override
            protected void drawContents() {
                QIOResourceDescriptor resource = selectedResource();
                if (resource == null) {
                    return;
                }
                // If the resource has no icon of its own, the channel's archetype-and-mode item is
                // drawn instead.
                if (!CloudworksResourceIcon.render(gui(), resource, relativeX + 1, relativeY + 1)) {
                    CloudworksLineDraft.Channel channel = channel();
                    if (channel != null) {
                        gui().renderItem(CloudworksChannelIcons.stack(channel.archetypeId, channel.mode),
                              relativeX + 1, relativeY + 1);
                    }
                }
            }
        }.setRenderHover(true).tooltip(this::slotTooltip));
        if (editing) {
            select = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 49, 90, 18,
                  new TextComponentString(tr("select_resources")), this::openPicker, null));
            remove = addChild(new MekanismButton(gui, relativeX + 104, relativeY + 49, 90, 18,
                  new TextComponentString(tr("remove_resource")), this::removeResource, null));
        } else {
            // In viewing mode the buttons stay null; refreshButtons returns before touching them.
            select = remove = null;
        }
        refreshButtons();
    }

    /**
     * Returns a channel only if its id matches the node and its archetype is infinite resources;
     * otherwise, or when no matching configuration exists, it returns null.
     */
    private CloudworksLineDraft.Channel channel() {
        CloudworksLineDraft configuration;
        if (editing) {
            configuration = model.draft == expectedDraft ? expectedDraft : null;
        } else {
            configuration = line.equals(container.guiData().graph.id) ? container.guiData().graph.configuration : null;
        }
        if (configuration != null) {
            for (CloudworksLineDraft.Channel channel : configuration.channels) {
                if (node.equals(channel.id)
                      && CloudworksSpecialNodeArchetypes.INFINITE_RESOURCES.toString().equals(channel.archetypeId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Only the first resource counts as the selection.
     */
    private QIOResourceDescriptor selectedResource() {
        CloudworksLineDraft.Channel channel = channel();
        return channel == null || channel.resources.isEmpty() ? null : channel.resources.get(0).descriptor;
    }

    /**
     * Editing requires editing mode, model permission for the bound draft, a present channel and
     * no waiting state on it.
     */
    private boolean editable() {
        CloudworksLineDraft.Channel channel = channel();
        return editing && model.clientActionsAllowed(expectedDraft) && channel != null && channel.waiting == null;
    }

    private void openPicker() {
        if (!editable() || picker != null) {
            return;
        }
        // The pick is checked again when it is made, because the draft may change while the picker
        // is open.
        picker = new GuiLineResourcePickerWindow(gui(), model.infiniteResources(), resource -> {
            if (editable() && model.canSelectInfiniteResource(node, resource)) {
                model.addChannelResource(node, resource);
            }
            refreshButtons();
        }, resource -> editable() && model.canSelectInfiniteResource(node, resource));
        // Clearing the field and refreshing re-enables the select button once the picker closes.
        picker.setTabListeners(window -> {
            picker = null;
            refreshButtons();
        }, null);
        gui().addWindow(picker);
        refreshButtons();
    }

    private void removeResource() {
        QIOResourceDescriptor resource = selectedResource();
        if (editable() && resource != null) {
            model.removeChannelResource(node, resource);
        }
        refreshButtons();
    }

    private List<String> slotTooltip() {
        QIOResourceDescriptor resource = selectedResource();
        return resource == null ? Collections.emptyList() : Collections.singletonList(CloudworksResourceCatalog.name(resource));
    }

    private void refreshButtons() {
        if (!editing) {
            return;
        }
        // Select is off while a picker is open; remove needs a current resource.
        select.active = editable() && picker == null;
        remove.active = editable() && selectedResource() != null;
    }

    @Override
    public void tick() {
        super.tick();
        refreshButtons();
    }

    @Override
    public void close() {
        if (picker != null) {
            picker.close();
        }
        super.close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        if (editing) {
            return;
        }
        QIOResourceDescriptor resource = selectedResource();
        // UNKNOWN shares the "other" label with OTHER; with no resource, the family and name both
        // read unselected.
        String family = resource == null ? tr("resource_unselected") : switch (CloudworksResourceIcon.family(resource)) {
            case ITEM -> tr("resources_item");
            case FLUID -> tr("resources_fluid");
            case GAS -> tr("resources_gas");
            case INFUSE -> tr("resources_infuse");
            case OTHER, UNKNOWN -> tr("resources_other");
        };
        String name = resource == null ? tr("resource_unselected") : CloudworksResourceCatalog.name(resource);
        // Keys and values pair by index, and each formatted row sits 14 pixels below the previous
        // one.
        String[] keys = {"infinite_node_type", "infinite_resource_family", "infinite_resource_name"};
        String[] values = {tr("resource_source"), family, name};
        for (int i = 0; i < keys.length; i++) {
            drawScrollingString(new TextComponentString(LangUtils.localizeWithFormat("cloudworks.editor." + keys[i], values[i])),
                  8, 49 + i * 14, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 186, 2, false);
        }
    }
}
