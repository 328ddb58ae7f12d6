/*
 * Shows a modal window for one line's blueprint, with one scrolling grid of every required stack
 * and one of only the stacks still missing. The constructor asks the server for the requirements.
 * tick polls the container's blueprint version, and when it changes, reads the result: an error
 * becomes feedback text, a filled result after a fill or cancel closes the window, and any other
 * result replaces the requirement list. Both buttons are disabled while the container reports a
 * request in progress, and cancelling takes two clicks.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.GuiCloudSlotScroll;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.PacketCloudworksBlueprint;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.inventory.ISlotClickHandler;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.TextComponentString;

/** Shows the required and missing items of a blueprint; closes once the player fills or removes it. */
public final class GuiLineBlueprintNeedsWindow extends GuiLineWindow {

    private final ContainerCloudworks container;
    private final UUID line;
    private final List<CloudworksPlayerDataManager.BlueprintRequirement> requirements = new ArrayList<>();
    private final MekanismButton fill, cancel;
    /**
     * The last blueprint version this window handled; tick compares it with the container's each
     * tick.
     */
    private long version;
    /**
     * Set by the first cancel click so that only the second click sends the request.
     */
    private boolean confirmed;
    private String feedback = "";

    public GuiLineBlueprintNeedsWindow(IGuiWrapper gui, ContainerCloudworks container, UUID line) {
        // Centred horizontally: for a screen width of 427 the window starts at x = 100.
        super(gui, (gui.getWidth() - 227) / 2, 30,
            227, 163, "blueprint_needs", type("blueprint_needs"));
        this.container = container;
        this.line = line;
        // Grid of 5 by 5 slots; clicks do nothing and no slot is shown as selected.
        addChild(new GuiCloudSlotScroll(gui, this.relativeX + 8, this.relativeY + 26, 5, 5,
            () -> slots(false), index -> {}, () -> -1, index -> tooltip(index, false)));
        addChild(new GuiCloudSlotScroll(gui, this.relativeX + 115, this.relativeY + 26, 5, 5,
            () -> slots(true), index -> {}, () -> -1, index -> tooltip(index, true)));
        this.fill = (MekanismButton) addChild(new MekanismButton(gui, this.relativeX + 8, this.relativeY + 139, 99, 18,
            new TextComponentString(tr("blueprint_fill")), () -> request(PacketCloudworksBlueprint.FILL), null));
        this.cancel = (MekanismButton) addChild(new MekanismButton(gui, this.relativeX + 115, this.relativeY + 139, 104, 18,
            new TextComponentString(tr("blueprint_cancel")), this::cancel, null));
        // The current version is recorded before the request, so an older result is not treated as
        // the answer to this window.
        this.version = container.blueprintVersion();
        request(PacketCloudworksBlueprint.REQUIREMENTS);
    }

    // Operations: 5 queries the requirements, 6 fills the blueprint, 7 cancels it
    private void request(int operation) {
        // Only the operation and the line id vary; every other argument is left empty.
        this.container.requestBlueprint(operation, this.line, null, "", null, 0, 0, Collections.emptySet());
    }

    private void cancel() {
        if (!this.confirmed) {
            this.confirmed = true;
            this.cancel.setMessage(new TextComponentString(tr("confirm_delete")));
        } else {
            request(PacketCloudworksBlueprint.CANCEL);
        }
    }

    private List<ISlotClickHandler.IScrollableSlot> slots(boolean missing) {
        List<ISlotClickHandler.IScrollableSlot> slots = new ArrayList<>();
        for (CloudworksPlayerDataManager.BlueprintRequirement requirement : this.requirements) {
            // The missing grid keeps only requirements with a positive missing count and shows
            // that count; the other grid shows the required count for all of them.
            if (!missing || requirement.missing > 0) {
                slots.add(GuiCloudSlotScroll.slot(requirement.stack, missing ? requirement.missing : requirement.required));
            }
        }
        return slots;
    }

    private List<String> tooltip(int index, boolean missing) {
        // Rebuilds the list with the same filter that slots uses, so the hovered index maps to the
        // same requirement.
        List<CloudworksPlayerDataManager.BlueprintRequirement> shown = new ArrayList<>();
        for (CloudworksPlayerDataManager.BlueprintRequirement requirement : this.requirements) {
            if (!missing || requirement.missing > 0) {
                shown.add(requirement);
            }
        }
        // An index outside the shown list gives no tooltip.
        if (index >= 0 && index < shown.size()) {
            CloudworksPlayerDataManager.BlueprintRequirement requirement = shown.get(index);
            return Collections.singletonList(LangUtils.localizeWithFormat("cloudworks.editor.blueprint_requirement",
                requirement.required, requirement.missing));
        }
        return Collections.emptyList();
    }

    @Override
    public void tick() {
        super.tick();
        if (this.version != this.container.blueprintVersion()) {
            this.version = this.container.blueprintVersion();
            PacketCloudworksBlueprint.Result result = this.container.blueprintResult;
            if (!result.error.isEmpty()) {
                this.feedback = LangUtils.localize(result.error);
                // A failed cancel also clears the armed confirmation, so the next click asks
                // again.
                if (result.operation == PacketCloudworksBlueprint.CANCEL) {
                    this.confirmed = false;
                    this.cancel.setMessage(new TextComponentString(tr("blueprint_cancel")));
                }
            } else {
                // The early return skips the button update for a window that is closing; a filled
                // result from a requirements query still only refreshes the list.
                if (result.filled && (result.operation == PacketCloudworksBlueprint.FILL || result.operation == PacketCloudworksBlueprint.CANCEL)) {
                    close();
                    return;
                }
                this.requirements.clear();
                this.requirements.addAll(result.requirements);
                // A fill that succeeded without completing the blueprint reports that items are
                // still missing; other successful results clear the feedback.
                this.feedback = result.operation == PacketCloudworksBlueprint.FILL ? tr("blueprint_still_missing") : "";
            }
        }
        this.fill.active = this.cancel.active = !this.container.blueprintBusy();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        // The headings sit above each grid at y = 16, and the feedback line spans the window width
        // at y = 120.
        drawScrollingString(new TextComponentString(tr("blueprint_required")), 8, 16, IFancyFontRenderer.TextAlignment.LEFT,
            0x404040, 90, 1, false);
        drawScrollingString(new TextComponentString(tr("blueprint_missing")), 115, 16, IFancyFontRenderer.TextAlignment.LEFT,
            0x404040, 90, 1, false);
        drawScrollingString(new TextComponentString(this.feedback), 8, 120, IFancyFontRenderer.TextAlignment.LEFT,
            0x404040, 211, 1, false);
    }
}
