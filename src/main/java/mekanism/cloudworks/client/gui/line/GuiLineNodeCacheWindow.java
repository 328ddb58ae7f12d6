/*
 * Shows a node's caches for one line in a scrolling palette: inputs, outputs for machines,
 * templates when a configuration port exists, an optional heat screen, a recipe-type label and,
 * for machines, the installed custom upgrades. The public constructor sums a natural content
 * height from those sections; the private one clamps the window to the screen and lets the palette
 * scroll the rest, and resize repeats that clamp. Tick rebuilds every list only when the container
 * hands over a new graph object, reading caches from the graph's nodes and the upgrades and recipe
 * type from its configuration's machines.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.client.gui.element.CloudUpgradeEntry;
import mekanism.cloudworks.client.gui.element.GuiCloudMixedUpgradeScrollList;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.client.gui.element.GuiCloudSupportedUpgrades;
import mekanism.cloudworks.client.gui.element.GuiCloudUpgradeDetails;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits;
import mekanism.common.util.LangUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

public final class GuiLineNodeCacheWindow extends GuiLineWindow {
    private final ContainerCloudworks container;
    private final UUID line;
    private final UUID node;
    private final String name;
    /**
     * True for machine nodes, which get a wider window, an output grid and the upgrade area; false
     * shows a single buffer cache.
     */
    private final boolean machine;
    private final boolean configuration;
    private final boolean recipeSelection;
    private final boolean thermal;
    /**
     * Full content height before clamping, kept so resize can clamp it again for a new screen
     * height.
     */
    private final int naturalHeight;
    private final GuiLinePalette content;
    private final GuiCloudMixedUpgradeScrollList installedUpgrades;
    private final List<CloudUpgradeEntry> upgradeEntries = new ArrayList<>();
    /**
     * Installed counts keyed by each entry's wireId, read by the upgrade list and the details
     * panel.
     */
    private final Map<String, Long> upgradeCounts = new LinkedHashMap<>();
    private CloudUpgradeEntry selectedUpgrade;
    /**
     * This node's configuration entry from the last processed graph; while it is null both
     * supported-upgrade filters reject everything.
     */
    private CloudworksLineDraft.Machine machineSnapshot;
    /**
     * Replaced only when the node's configuration entry is found, so it keeps its last value
     * otherwise.
     */
    private String recipeType = "";

    private final List<GuiCloudQIOResourceGrid.Entry> inputs = new ArrayList<>();
    private final List<GuiCloudQIOResourceGrid.Entry> outputs = new ArrayList<>();
    private final List<GuiCloudQIOResourceGrid.Entry> templates = new ArrayList<>();
    private CloudworksGuiData.Graph seen;

    public GuiLineNodeCacheWindow(IGuiWrapper gui, ContainerCloudworks container, UUID line, UUID node, String name, boolean machine) {
        this(gui, container, line, node, name, machine, false);
    }

    /**
     * Natural height is 133, or 165 with templates, plus 54 for heat, 22 for the recipe label and
     * the upgrade area for machines; a machine with none of the options and at most one upgrade
     * row gets 133 + 76 = 209.
     */
    public GuiLineNodeCacheWindow(IGuiWrapper gui, ContainerCloudworks container, UUID line, UUID node, String name, boolean machine, boolean configuration) {
        this(gui, container, line, node, name, machine, configuration,
                (configuration ? 165 : 133) + (hasThermal(container, node) ? 54 : 0)
                        + (hasRecipeSelection(container, node) ? 22 : 0)
                        + (machine ? upgradeAreaHeight(gui, container) : 0));
    }

    private GuiLineNodeCacheWindow(IGuiWrapper gui, ContainerCloudworks container, UUID line, UUID node, String name,
                                   boolean machine, boolean configuration, int naturalHeight) {
        // Width 230 fits the input and output grids side by side; 122 fits only the one grid a
        // channel uses.
        super(gui, 35, 30, machine ? 230 : 122, windowHeight(gui, naturalHeight),
                "node_cache", type(machine ? "machine" : "channel"));
        this.container = container;
        this.line = line;
        this.node = node;
        this.name = name;
        this.machine = machine;
        this.configuration = configuration;
        this.naturalHeight = naturalHeight;
        recipeSelection = hasRecipeSelection(container, node);
        thermal = hasThermal(container, node);
        // The palette sits under the 18-pixel title, shows height - 22 pixels and scrolls over
        // naturalHeight - 22 pixels of content.
        content = addChild(new GuiLinePalette(gui, relativeX, relativeY + 18, width,
                height - 22, naturalHeight - 22));
        // Draws the labels inside the scrolling palette, offset by its scroll position
        GuiElement labels = new GuiElement(gui, relativeX, relativeY + 18, width, naturalHeight - 22) {
            @Override
            public void renderForeground(int mouseX, int mouseY) {
                renderContentText(content.scrollOffset());
            }
        };
        labels.active = false;
        content.control(labels);
        CloudworksInfuseRenderer.register();
        content.control(new GuiCloudQIOResourceGrid(gui, relativeX + 8, relativeY + 40, 5, 4, () -> inputs));
        if (machine) {
            content.control(new GuiCloudQIOResourceGrid(gui, relativeX + 115, relativeY + 40, 5, 4, () -> outputs));
        }
        if (configuration) {
            content.control(new GuiCloudQIOResourceGrid(gui, relativeX + 8, relativeY + 137, 5, 1, () -> templates));
        }
        if (thermal) {
            content.control(new GuiLineThermalScreen(gui, relativeX + 8, relativeY + (configuration ? 163 : 131), container, node));
        }
        if (machine) {
            // Centers a 167-wide upgrade block; at width 230 that is an offset of (230 - 167) / 2
            // = 31.
            int x = relativeX + (width - 167) / 2;
            // The upgrade area fills the bottom of the natural content height, below every
            // optional section.
            int y = relativeY + naturalHeight - upgradeAreaHeight(gui, container);
            // The list takes int counts, so long counts above Integer.MAX_VALUE are capped;
            // selecting an entry stores it for the details panel and the selection check in tick.
            installedUpgrades = content.control(new GuiCloudMixedUpgradeScrollList(gui, x, y, 50,
                    () -> upgradeEntries, upgrade -> (int) Math.min(Integer.MAX_VALUE, upgradeCount(upgrade)),
                    upgrade -> selectedUpgrade = upgrade));
            content.control(new GuiCloudUpgradeDetails(gui, installedUpgrades.getRelativeRight(), y, 4,
                    () -> selectedUpgrade, upgrade -> new TextComponentString(LangUtils.localizeWithFormat(
                    "cloudworks.editor.node_upgrade_status", LangUtils.localize("gui.upgrades.amount"),
                    upgradeCount(upgrade)))));
            // An upgrade counts as supported when it has a node capacity, or a custom capacity,
            // above zero for the current snapshot.
            content.control(new GuiCloudSupportedUpgrades(gui, x, y + 50,
                    upgrade -> machineSnapshot != null && CloudworksUpgradeLimits.nodeCapacity(upgrade, machineSnapshot) > 0,
                    GuiCloudSupportedUpgrades::localCustomTypes,
                    upgrade -> machineSnapshot != null && CloudworksUpgradeLimits.draftCustomCapacity(
                            machineSnapshot, new ResourceLocation(upgrade.id)) > 0));
        } else {
            installedUpgrades = null;
        }
        // Called after every control has been added to the palette.
        content.finish();
        tick();
    }

    /**
     * Height of the list plus the supported-upgrade rows: 50 + max(18, 12 × rows) + 8, so zero or
     * one row gives 76 and three rows give 94.
     */
    private static int upgradeAreaHeight(IGuiWrapper gui, ContainerCloudworks container) {
        int rows = GuiCloudSupportedUpgrades.calculateNeededRows(gui,
                GuiCloudSupportedUpgrades.localCustomTypes());
        return 50 + Math.max(18, 12 * rows) + 8;
    }

    /**
     * Never taller than the content, and no taller than the screen minus 8 unless that falls below
     * 80: natural 300 on a 240-high screen gives 232, and on a 60-high screen 80.
     */
    private static int windowHeight(IGuiWrapper gui, int naturalHeight) {
        return Math.min(naturalHeight, Math.max(80, gui.getHeight() - 8));
    }

    @Override
    public void resize(int prevLeft, int prevTop, int left, int top) {
        super.resize(prevLeft, prevTop, left, top);
        // The new height and viewport are set before moving, and the window moves only upward, and
        // only when its bottom passes 4 pixels above the screen edge; a bottom at 250 on a
        // 240-high screen moves up 14.
        height = windowHeight(gui(), naturalHeight);
        content.viewportHeight(height - 22);
        move(0, Math.min(0, gui().getHeight() - 4 - getRelativeBottom()));
    }

    /**
     * True when the node carries thermal data or has any port with the heat codec; false when the
     * node is absent from the graph.
     */
    private static boolean hasThermal(ContainerCloudworks container, UUID id) {
        for (Node node : container.guiData().graph.nodes) {
            if (id.equals(node.id)) {
                return node.thermal != null || node.ports.stream().anyMatch(p -> p.codec.equals("cloudworks:heat"));
            }
        }
        return false;
    }

    /**
     * Applies the machine window's rule to the node's configuration entry; false without a
     * configuration or without an entry for this node.
     */
    private static boolean hasRecipeSelection(ContainerCloudworks container, UUID id) {
        if (container.guiData().graph.configuration != null) {
            for (CloudworksLineDraft.Machine machine : container.guiData().graph.configuration.machines) {
                if (id.equals(machine.id)) {
                    return GuiLineMachineWindow.hasRecipeSelection(machine.type, machine.recipeType);
                }
            }
        }
        return false;
    }

    /**
     * Checks the slot layout for the default recipe type, passed as the empty string.
     */
    public static boolean hasTemplatePort(ItemStack stack) {
        return hasTemplatePort(stack, "");
    }

    /**
     * True when the layout for this item and recipe type has any configuration-role slot; false
     * when no layout resolves.
     */
    public static boolean hasTemplatePort(ItemStack stack, String recipeType) {
        var layout = CloudworksRegistries.slots(stack, recipeType);
        return layout != null && layout.slots().stream()
                .anyMatch(slot -> slot.role() == MachineSlotLayout.PortRole.CONFIGURATION);
    }

    /**
     * Same test on the layout resolved for a draft machine.
     */
    public static boolean hasTemplatePort(CloudworksLineDraft.Machine machine) {
        MachineSlotLayout layout = CloudworksNodeMechanisms.slots(machine);
        return layout != null && layout.slots().stream()
                .anyMatch(slot -> slot.role() == MachineSlotLayout.PortRole.CONFIGURATION);
    }

    @Override
    public void tick() {
        super.tick();
        CloudworksGuiData.Graph graph = container.guiData().graph;
        // The graph is compared by reference, so an unchanged object skips all work.
        if (graph == seen) {
            return;
        }
        seen = graph;
        inputs.clear();
        outputs.clear();
        templates.clear();
        // Everything derived from the old graph is cleared first, so a graph for another line, or
        // one without this node, leaves empty caches and no upgrades.
        machineSnapshot = null;
        upgradeEntries.clear();
        upgradeCounts.clear();
        // Upgrade data and the recipe type are read from the configuration only when the graph
        // belongs to this line.
        if (line.equals(graph.id) && graph.configuration != null) {
            for (CloudworksLineDraft.Machine value : graph.configuration.machines) {
                if (node.equals(value.id)) {
                    machineSnapshot = value;
                    recipeType = value.recipeType;
                    if (installedUpgrades != null) {
                        updateInstalledUpgrades(value);
                    }
                    break;
                }
            }
        }
        // Drops a selection whose upgrade no longer has a positive count after the rebuild.
        if (installedUpgrades != null && selectedUpgrade != null && upgradeCount(selectedUpgrade) == 0) {
            installedUpgrades.clearSelection();
        }
        if (!line.equals(graph.id)) {
            return;
        }
        // The first node with this id fills the lists; templates are gathered even when the
        // template grid is not shown.
        for (Node value : graph.nodes) {
            if (node.equals(value.id)) {
                collect(value.input, inputs);
                if (machine) {
                    collect(value.output, outputs);
                }
                collect(value.templates, templates);
                break;
            }
        }
    }

    /**
     * Only custom upgrades with positive counts are listed, in the order the map iterates them.
     */
    private void updateInstalledUpgrades(CloudworksLineDraft.Machine value) {
        value.assignedCustom.forEach((id, count) -> {
            if (count > 0) {
                addUpgrade(CloudUpgradeEntry.custom(id), count);
            }
        });
    }

    private void addUpgrade(CloudUpgradeEntry entry, long count) {
        upgradeEntries.add(entry);
        upgradeCounts.put(entry.wireId, count);
    }

    /**
     * Zero for entries that are not in the current counts.
     */
    private long upgradeCount(CloudUpgradeEntry entry) {
        return upgradeCounts.getOrDefault(entry.wireId, 0L);
    }

    /**
     * Sums positive amounts per descriptor in first-seen order, so [A:5, B:0, A:3] gives A:8 and
     * drops B; Math.addExact throws ArithmeticException on long overflow.
     */
    private static void collect(List<CloudworksGuiData.ResourceSummary> resources,
                                List<GuiCloudQIOResourceGrid.Entry> target) {
        Map<QIOResourceDescriptor, Long> totals = new LinkedHashMap<>();
        for (CloudworksGuiData.ResourceSummary resource : resources) {
            if (resource.amount > 0) {
                totals.merge(resource.descriptor, resource.amount, Math::addExact);
            }
        }
        totals.forEach((descriptor, amount) -> target.add(new GuiCloudQIOResourceGrid.Entry(descriptor, amount)));
    }

    /**
     * Text positions are content coordinates minus the scroll offset, so labels move with the
     * palette's controls; channels label their one grid as a buffer and get a 106-wide name.
     */
    private void renderContentText(int scroll) {
        drawScrollingString(new TextComponentString(tr(machine ? "input_cache" : "buffer_cache")), 8, 27 - scroll, IFancyFontRenderer.TextAlignment.LEFT,
                0x404040, 99, 2, false);
        if (machine) {
            drawScrollingString(new TextComponentString(tr("output_cache")), 115, 27 - scroll,
                    IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 107, 2, false);
        }
        drawScrollingString(new TextComponentString(name), 8, 116 - scroll, IFancyFontRenderer.TextAlignment.LEFT, 0x404040,
                machine ? 214 : 106, 2, false);
        if (configuration) {
            drawScrollingString(new TextComponentString(tr("template_cache")), 115, 142 - scroll,
                    IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 107, 2, false);
        }
        if (recipeSelection) {
            // The y value repeats the natural-height sum, placing the label 3 pixels into the
            // 22-pixel row below the template and heat sections: 133 + 3 = 136 with neither.
            drawScrollingString(new TextComponentString(GuiLineMachineWindow.recipeTypeLabel(recipeType)), 8,
                    (configuration ? 165 : 133) + (thermal ? 54 : 0) + 3 - scroll,
                    IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 214, 2, false);
        }
    }
}
