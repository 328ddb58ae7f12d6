/*
 * Lets the player move custom upgrades for one line node between the shared cloud pool and that
 * node in the editor draft. Two scroll lists build their rows from entries, displayCount and
 * select, and a single selection is shared across both lists. The add and uninstall buttons go
 * through transfer, which calls the model and then works out the button state again. Each tick
 * checks the model's graph snapshot by reference and its custom pool ids by equality, and rebuilds
 * the entry list when either has changed. Closing also clears the catalog request on a
 * GuiCloudworksLine host.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.client.gui.GuiCloudworksLine;
import mekanism.cloudworks.client.gui.element.CloudUpgradeEntry;
import mekanism.cloudworks.client.gui.element.GuiCloudUpgradeScrollList;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.recipe.CloudworksWindGeneratorAdapter;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits;
import mekanism.common.Upgrade;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;

/** Per-node Cloudworks upgrade installer. */
public final class GuiLineNodeUpgradeWindow extends GuiLineWindow {

    /**
     * Which list the selection came from: CLOUD is the pool side and NODE is the side installed on
     * the node.
     */
    private enum Source {
        CLOUD,
        NODE
    }

    private final CloudworksLineEditorModel model;
    private final UUID node;
    private final GuiCloudUpgradeScrollList cloudList;
    private final GuiCloudUpgradeScrollList nodeList;
    private final MekanismButton add;
    private final MekanismButton remove;
    /**
     * Last snapshot object seen. tick compares it by reference, so a new snapshot object causes a
     * rebuild even when its contents are equal.
     */
    private CloudworksGuiData seenGraph;
    private final List<String> seenCustomTypes = new ArrayList<>();
    /**
     * Holds one entry per custom pool id. No built-in upgrade entries are made here, and count
     * returns zero for any entry that is not custom.
     */
    private final List<CloudUpgradeEntry> entries = new ArrayList<>();
    private Source selectedSource;
    private CloudUpgradeEntry selected;

    public GuiLineNodeUpgradeWindow(IGuiWrapper gui, CloudworksLineEditorModel model, UUID node) {
        super(gui, 30, 58, 240, 202, "node_upgrades", type("upgrades"));
        this.model = model;
        this.node = node;
        // Fills the entries and records the seen snapshot and ids, so the first tick rebuilds only
        // if the model has changed since.
        refreshEntries();
        cloudList = addChild(new GuiCloudUpgradeScrollList(gui, relativeX + 8, relativeY + 32, 106,
              () -> entries(Source.CLOUD), entry -> displayCount(entry, Source.CLOUD), entry -> select(Source.CLOUD, entry)));
        nodeList = addChild(new GuiCloudUpgradeScrollList(gui, relativeX + 124, relativeY + 32, 106,
              () -> entries(Source.NODE), entry -> displayCount(entry, Source.NODE), entry -> select(Source.NODE, entry)));
        add = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 143, 108, 18,
              new TextComponentString(tr("add_upgrade")), () -> transfer(true), null));
        remove = addChild(new MekanismButton(gui, relativeX + 124, relativeY + 143, 108, 18,
              new TextComponentString(tr("uninstall")), () -> transfer(false), null));
        // One tick sets the buttons' enabled state at once. add and remove must already be
        // assigned, because updateEnabledButtons reads them.
        tick();
    }

    /**
     * Searches the draft for the node id one machine at a time. Returns null when there is no
     * draft or the node is absent, and every caller treats null as nothing to show or do.
     */
    private CloudworksLineDraft.Machine current() {
        if (model.draft != null) {
            for (CloudworksLineDraft.Machine machine : model.draft.machines) {
                if (machine.id.equals(node)) {
                    return machine;
                }
            }
        }
        return null;
    }

    private void refreshEntries() {
        seenGraph = model.graphSnapshot();
        seenCustomTypes.clear();
        seenCustomTypes.addAll(model.customPoolIds());
        entries.clear();
        for (String id : seenCustomTypes) {
            entries.add(CloudUpgradeEntry.custom(id));
        }
    }

    private List<CloudUpgradeEntry> entries(Source source) {
        List<CloudUpgradeEntry> visible = new ArrayList<>();
        CloudworksLineDraft.Machine machine = current();
        if (machine == null) {
            return visible;
        }
        for (CloudUpgradeEntry entry : entries) {
            // An entry is listed only when the node's capacity for it is not zero and the chosen
            // side holds at least one.
            if (capacity(entry, machine) != 0 && count(entry, source) > 0) {
                visible.add(entry);
            }
        }
        return visible;
    }

    private long capacity(CloudUpgradeEntry entry, CloudworksLineDraft.Machine machine) {
        // Custom types use the draft's custom capacity, keyed by the wire id as a
        // ResourceLocation. Otherwise the id "speed" maps to SPEED and any other id maps to
        // ENERGY.
        return entry.customType()
              ? CloudworksUpgradeLimits.draftCustomCapacity(machine, new ResourceLocation(entry.wireId))
              : CloudworksUpgradeLimits.nodeCapacity("speed".equals(entry.wireId) ? Upgrade.SPEED : Upgrade.ENERGY, machine);
    }

    private long count(CloudUpgradeEntry entry, Source source) {
        if (source == Source.CLOUD) {
            return entry.customType() ? model.customCloudAvailable(entry.wireId) : 0;
        }
        CloudworksLineDraft.Machine machine = current();
        if (machine == null) {
            return 0;
        }
        return entry.customType() ? machine.assignedCustom(entry.wireId) : 0;
    }

    private int displayCount(CloudUpgradeEntry entry, Source source) {
        // Clamps the long count to int for the list, so 3,000,000,000 shows as 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, count(entry, source));
    }

    private GuiCloudUpgradeScrollList list(Source source) {
        return switch (source) {
            case CLOUD -> cloudList;
            case NODE -> nodeList;
        };
    }

    /**
     * A non-null entry takes the selection and clears the other list, so the two lists never both
     * show a pick. A null clears the selection only when it comes from the list that owns it, so
     * the other list cannot wipe out a new choice.
     */
    private void select(Source source, CloudUpgradeEntry entry) {
        if (entry != null) {
            selectedSource = source;
            selected = entry;
            for (Source other : Source.values()) {
                if (other != source) {
                    list(other).clearSelection();
                }
            }
        } else if (selectedSource == source) {
            selectedSource = null;
            selected = null;
        }
        updateEnabledButtons();
    }

    private void transfer(boolean install) {
        CloudworksLineDraft.Machine machine = current();
        // The direction must match the side: installing needs a pick that is not on the node side,
        // and removing needs a node-side pick. For example, install=true with selectedSource NODE
        // returns here. A machine with a non-null waiting value accepts no change.
        if (machine == null || machine.waiting != null || selected == null || install != (selectedSource != Source.NODE)) {
            return;
        }
        CloudUpgradeEntry entry = selected;
        if (entry.customType()) {
            // Only custom entries reach the model, and the GuiScreen flag is passed along with the
            // request.
            model.nodeCustomUpgrade(node, entry.wireId, install, GuiScreen.func_146272_n());
        }
        // When the chosen side has run out, the entry will no longer be listed there, so that
        // list's selection is cleared.
        if (selected != null && count(entry, selectedSource) == 0) {
            list(selectedSource).clearSelection();
        }
        updateEnabledButtons();
    }

    @Override
    public void tick() {
        // The snapshot is compared by reference and the pool ids by list equality; either
        // difference rebuilds the entries.
        if (seenGraph != model.graphSnapshot() || !seenCustomTypes.equals(model.customPoolIds())) {
            refreshEntries();
        }
        super.tick();
        updateEnabledButtons();
    }

    @Override
    public void close() {
        // Tells the host line screen that the catalog is no longer requested before the window
        // closes.
        if (gui() instanceof GuiCloudworksLine lineGui) {
            lineGui.setCatalogRequested(false);
        }
        super.close();
    }

    private void updateEnabledButtons() {
        CloudworksLineDraft.Machine machine = current();
        boolean ready = machine != null && machine.waiting == null;
        // Add needs stock left on the selected side and free room on the node. For example, a
        // capacity of 4 with 4 installed disables it even if the cloud still has more.
        add.active = ready && selected != null && selectedSource != Source.NODE
              && count(selected, selectedSource) > 0
              && count(selected, Source.NODE) < capacity(selected, machine);
        // Remove needs a node-side pick with at least one installed.
        remove.active = ready && selected != null && selectedSource == Source.NODE && count(selected, Source.NODE) > 0;
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawScrollingString(new TextComponentString(tr("available_node_upgrades")), 8, 21, IFancyFontRenderer.TextAlignment.LEFT,
              0x404040, 108, 2, false);
        drawScrollingString(new TextComponentString(tr("node_upgrades")), 124, 21, IFancyFontRenderer.TextAlignment.LEFT,
              0x404040, 108, 2, false);
        CloudworksLineDraft.Machine machine = current();
        if (machine != null && selected != null && selected.customType()) {
            // The node's assigned total is split across its machines by integer division, so 10
            // across 3 machines gives 3. A machine count of zero or less gives 0 and skips the
            // division.
            long perMachine = machine.count <= 0 ? 0L : machine.assignedCustom(selected.wireId) / machine.count;
            drawScrollingString(new TextComponentTranslation("cloudworks.editor.module_per_machine", perMachine),
                  8, 167, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 224, 2, false);
            // For height modules on a wind generator, this line shows the effective height at the
            // per-machine amount next to the effective height at the generator's height limit.
            if (MachineModuleType.HEIGHT_ID.toString().equals(selected.wireId)) {
                CloudworksEnergyGenerator generator = CloudworksRegistries.energyGenerator(machine.type);
                if (generator instanceof CloudworksWindGeneratorAdapter wind) {
                    drawScrollingString(new TextComponentTranslation("cloudworks.editor.height_effective",
                          wind.effectiveHeight((int) Math.min(Integer.MAX_VALUE, perMachine)),
                          wind.effectiveHeight(wind.heightLimit())), 8, 182, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 224, 2, false);
                }
            } else if (MachineModuleType.LAVA_HEAT_ID.toString().equals(selected.wireId)) {
                // For lava heat modules, the per-machine amount is shown as a count of positions.
                drawScrollingString(new TextComponentTranslation("cloudworks.editor.lava_positions", perMachine),
                      8, 182, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 224, 2, false);
            }
        }
    }
}
