/*
 * A client window that shows the machine types held in the cloud cache in a left scrolling grid
 * and the variants of the picked type in a right grid, with an upload slot and button under the
 * types and a download button under the variants. On opening it sends a CACHE_VIEW request for
 * "types". Picking a type sends that type's index, and the variant grid stays empty until the
 * synced data reports the same selected type. Each tick drops selections that no longer fit the
 * synced lists and works out which buttons are active. Closing first closes any open machine-types
 * child window, then sends "-1".
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.slot.GuiVirtualSlot;
import mekanism.client.gui.element.slot.SlotType;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.GuiCloudSlotScroll;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudMachineTypesTab;
import mekanism.cloudworks.common.content.CloudworksTerminalSlots;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.common.inventory.ISlotClickHandler;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;
import mekanism.common.util.LangUtils;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiCloudCacheWindow extends GuiWindow {

    private static final int W = 227;
    private static final int H = 163;
    // Shared vertical start for the two list columns.
    private static final int LIST_Y = 26;
    private static final int LIST_COLUMNS = 5;
    private static final int LIST_ROWS = 6;

    private final ContainerCloudworks container;
    private final MekanismButton uploadButton;
    private final MekanismButton downloadButton;
    private GuiCloudMachineTypesTab machineTypesTab;
    private GuiCloudMachineTypesWindow machineTypesWindow;
    /**
     * These are indexes into the type list and the visible variant list, with -1 meaning nothing
     * is picked; selecting a type resets the variant to -1.
     */
    private int selectedType = -1;
    private int selectedVariant = -1;

    public GuiCloudCacheWindow(IGuiWrapper gui, int x, int y, ContainerCloudworks container) {
        super(gui, x, y, W, H, new SelectedWindowData(CloudworksWindowTypes.CLOUD_CACHE));
        this.container = container;
        interactionStrategy = InteractionStrategy.ALL;

        // The tab is placed 26 pixels left of the window and records the child window it opens.
        // The close callback clears the field only when the closing window is still the recorded
        // one, so closing an older window cannot drop a newer window's reference.
        machineTypesTab = addChild(new GuiCloudMachineTypesTab(gui(),
              relativeX - 26, relativeY + 22,
              () -> machineTypesTab, () -> GuiCloudCacheWindow.this,
              window -> machineTypesWindow = window, window -> {
            if (machineTypesWindow == window) {
                machineTypesWindow = null;
            }
        }));

        // One grid per column: 5 wide x 6 rows = 30 per page. Both scroll independently.
        addChild(new GuiCloudSlotScroll(gui, relativeX + 8, relativeY + LIST_Y, LIST_COLUMNS, LIST_ROWS,
              this::typeSlots, this::selectType, () -> selectedType, this::typeTooltip));
        addChild(new GuiCloudSlotScroll(gui, relativeX + 115, relativeY + LIST_Y, LIST_COLUMNS, LIST_ROWS,
              this::variantSlots, this::selectVariant, () -> selectedVariant, idx -> Collections.emptyList()));

        // Upload slot sits under Types and download slot under Variants.
        addTerminalSlot(0, relativeX + 8, relativeY + 139);
        addTerminalSlot(1, relativeX + 115, relativeY + 139);
        uploadButton = addChild(new MekanismButton(gui, relativeX + 29, relativeY + 139, 83, 18,
              new TextComponentString(tr("cache_upload_button")), this::uploadMachines, null));
        downloadButton = addChild(new MekanismButton(gui, relativeX + 136, relativeY + 139, 83, 18,
              new TextComponentString(tr("cache_download_button")), this::downloadSelectedMachine, null));

        // Request the type list from the server.
        container.sendAction(CloudworksNetwork.Operation.CACHE_VIEW, null, "types");
    }

    /**
     * If the container has no terminal slot at this index, the slot is left out and the window
     * still builds.
     */
    private void addTerminalSlot(int index, int x, int y) {
        VirtualInventoryContainerSlot slot = container.getTerminalSlot(index);
        if (slot != null) {
            addChild(new GuiVirtualSlot(this, SlotType.NORMAL, gui(), x, y, slot));
        }
    }

    private String tr(String key) {
        return LangUtils.localize("gui.cloudworks." + key);
    }

    /**
     * This is rebuilt from the synced list on every call, so the grid always reflects the latest
     * server data; each slot carries the stack and its count.
     */
    private List<ISlotClickHandler.IScrollableSlot> typeSlots() {
        List<ISlotClickHandler.IScrollableSlot> slots = new ArrayList<>();
        for (CloudworksGuiData.Machine entry : cacheTypes()) {
            slots.add(GuiCloudSlotScroll.slot(entry.stack, entry.count));
        }
        return slots;
    }

    private List<ISlotClickHandler.IScrollableSlot> variantSlots() {
        List<ISlotClickHandler.IScrollableSlot> slots = new ArrayList<>();
        for (CloudworksGuiData.Machine entry : cacheVariants()) {
            slots.add(GuiCloudSlotScroll.slot(entry.stack, entry.count));
        }
        return slots;
    }

    /**
     * An index outside the list gives no tooltip. For example, count 12 and claimed 4 with claims
     * "A" ×3 and an unnamed line ×1 give five lines: total 12, claimed 4, the claimed-by header, "
     * A ×3" and "  <line id> ×1".
     */
    private List<String> typeTooltip(int idx) {
        List<CloudworksGuiData.Machine> entries = cacheTypes();
        if (idx < 0 || idx >= entries.size()) {
            return Collections.emptyList();
        }
        CloudworksGuiData.Machine entry = entries.get(idx);
        List<String> lines = new ArrayList<>();
        lines.add(tr("cache_total") + ": " + entry.count);
        lines.add(tr("cache_claimed") + ": " + entry.claimed);
        if (entry.claims.isEmpty()) {
            lines.add(tr("cache_no_claims"));
        } else {
            lines.add(tr("cache_claimed_by") + ":");
            for (CloudworksGuiData.Claim claim : entry.claims) {
                // Show the name but fall back to the line id when the line is unnamed.
                String name = claim.name;
                if (name.isEmpty()) {
                    name = claim.line.toString();
                }
                lines.add("  " + name + " \u00d7" + claim.count);
            }
        }
        return lines;
    }

    private List<CloudworksGuiData.Machine> cacheTypes() {
        return container.guiData().machineCache.types;
    }

    private List<CloudworksGuiData.Machine> cacheVariants() {
        // Only show variants when the synced detail matches the selected type, so a fresh selection
        // never shows the previous type's variants.
        return selectedType >= 0 && container.guiData().machineCache.selectedType == selectedType ?
              container.guiData().machineCache.variants : Collections.emptyList();
    }

    /**
     * Out-of-range clicks and a click on the already selected type are ignored, so re-clicking
     * does not resend the request or clear the variant. The index goes out as a string through the
     * same CACHE_VIEW operation that uses "types" on open and "-1" on close.
     */
    private void selectType(int idx) {
        if (idx < 0 || idx >= cacheTypes().size() || idx == selectedType) {
            return;
        }
        selectedType = idx;
        selectedVariant = -1;
        container.sendAction(CloudworksNetwork.Operation.CACHE_VIEW, null, Integer.toString(idx));
    }

    /**
     * The bound is checked against cacheVariants(), which stays empty until the server's detail
     * matches selectedType, so variant clicks made before that sync do nothing.
     */
    private void selectVariant(int idx) {
        if (selectedType >= 0 && idx >= 0 && idx < cacheVariants().size()) {
            selectedVariant = idx;
        }
    }

    private void uploadMachines() {
        container.sendAction(CloudworksNetwork.Operation.MACHINE_UPLOAD, null, "");
    }

    /**
     * The payload is "type,variant,flag", with flag 1 when GuiScreen.func_146272_n() returns true;
     * type 2 and variant 0 with the flag false give "2,0,0". tick() keeps the button inactive
     * unless both indexes are set.
     */
    private void downloadSelectedMachine() {
        if (selectedType >= 0 && selectedVariant >= 0) {
            container.sendAction(CloudworksNetwork.Operation.MACHINE_DOWNLOAD, null,
                  selectedType + "," + selectedVariant + "," + (GuiScreen.func_146272_n() ? 1 : 0));
        }
    }

    /**
     * The synced lists can shrink at any time, so the range checks run every tick. The type check
     * goes first and also clears the variant. The variant check then catches a smaller variant
     * list under a type that is still valid, including the empty list seen while waiting for new
     * detail.
     */
    @Override
    public void tick() {
        super.tick();
        VirtualInventoryContainerSlot uploadSlot = container.getTerminalSlot(0);
        // Upload is active only when uploads are enabled and terminal slot 0 exists and its render
        // stack does not report func_190926_b().
        uploadButton.active = CloudworksTerminalSlots.uploadsEnabled() && uploadSlot != null &&
              !uploadSlot.getStackToRender().func_190926_b();
        // Clear selection if it went out of range.
        if (selectedType >= cacheTypes().size()) {
            selectedType = -1;
            selectedVariant = -1;
        }
        if (selectedVariant >= cacheVariants().size()) {
            selectedVariant = -1;
        }
        downloadButton.active = selectedType >= 0 && selectedVariant >= 0;
    }

    @Override
    public void close() {
        // The field is copied to a local first because child.close() fires the tab's close
        // callback, which can set machineTypesWindow to null.
        GuiCloudMachineTypesWindow child = machineTypesWindow;
        if (child != null) {
            child.close();
        }
        container.sendAction(CloudworksNetwork.Operation.CACHE_VIEW, null, "-1");
        super.close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentString(tr("cloud_cache")), 5);
        // The labels start at x 8 and x 115 to line up with the two grid columns, and are limited
        // to 90 pixels wide.
        drawScrollingString(new TextComponentString(tr("cache_types")), 8, 16, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 90, 3, false);
        drawScrollingString(new TextComponentString(tr("cache_variants")), 115, 16, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 90, 3, false);
    }
}
