/*
 * Shows one machine of the line being edited: its input, output and optional template caches, an
 * optional heat screen, and buttons that change the draft through the editor model or send node
 * actions through the container. The window height is summed from the same sections the
 * constructor lays out, so baseHeight and the button offsets must stay in step. The cache grids
 * read lists that tick rebuilds only when the container hands over a new graph object. Button
 * states are refreshed on every tick from the machine's current entry in the model's draft.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.client.gui.GuiCloudworksLine;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts;
import mekanism.cloudworks.common.recipe.CloudworksOredictionificator;
import mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.common.util.LangUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;

public final class GuiLineMachineWindow extends GuiLineWindow {
    private final ContainerCloudworks container;
    private final CloudworksLineEditorModel model;
    /**
     * Snapshot of the machine taken when the window opened; its id and type are used directly, but
     * state that can change while the window is open is read through currentMachine instead.
     */
    private final CloudworksLineDraft.Machine machine;
    private final List<GuiCloudQIOResourceGrid.Entry> inputs = new ArrayList<>();
    private final List<GuiCloudQIOResourceGrid.Entry> outputs = new ArrayList<>();
    private final List<GuiCloudQIOResourceGrid.Entry> templates = new ArrayList<>();
    /**
     * True when the machine's slot layout has a configuration port; it adds the template grid and
     * moves the thermal screen from 175 down to 207.
     */
    private final boolean configuration;
    private final MekanismButton enable;
    private final MekanismButton disable;
    private final MekanismButton clear;
    private final MekanismButton recipe;
    private final MekanismButton upgrades;
    /**
     * Cycle order for the recipe button: the empty string (automatic) first, then each registered
     * recipe type that has an adapter, in registry order.
     */
    private final List<String> recipeTypes = new ArrayList<>();
    /**
     * Last graph object whose caches were copied into the grid lists; it is compared by reference,
     * so the lists are rebuilt only when a new graph object arrives.
     */
    private CloudworksGuiData.Graph seen;

    public GuiLineMachineWindow(IGuiWrapper gui, ContainerCloudworks container, CloudworksLineEditorModel model,
                                CloudworksLineDraft.Machine machine) {
        // Height is baseHeight plus 22 for each optional row (recipe, ore rules, fusion) and 22
        // for the upgrades row, which is always present; with no template port, no heat slot and
        // no optional rows it is 177 + 22 = 199.
        super(gui, 35, 30, 230, baseHeight(machine) + (hasRecipeSelection(machine.type, machine.recipeType) ? 22 : 0) + 22 + (CloudworksOredictionificator.isMachine(machine.type) ? 22 : 0) + (CloudworksFusionNodeContracts.isController(machine.type) ? 22 : 0), "machine_details", type("machine"));
        this.container = container;
        this.model = model;
        this.machine = machine;
        configuration = GuiLineNodeCacheWindow.hasTemplatePort(machine);
        CloudworksInfuseRenderer.register();
        addChild(new GuiCloudQIOResourceGrid(gui, relativeX + 8, relativeY + 40, 5, 4, () -> inputs));
        addChild(new GuiCloudQIOResourceGrid(gui, relativeX + 115, relativeY + 40, 5, 4, () -> outputs));
        enable = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 129, 99, 18, new TextComponentString(tr("enable_node")), () -> model.setMachineActive(machine.id, true), null));
        disable = addChild(new MekanismButton(gui, relativeX + 115, relativeY + 129, 107, 18, new TextComponentString(tr("disable_node")), () -> model.setMachineActive(machine.id, false), null));
        clear = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 151, 214, 18, new TextComponentString(tr("clear_cache")), () -> container.sendNodeAction(CloudworksNetwork.Operation.CLEAR_NODE_CACHE, container.guiData().graph.id, machine.id), null));
        if (configuration) {
            addChild(new GuiCloudQIOResourceGrid(gui, relativeX + 8, relativeY + 185, 5, 1, () -> templates));
        }
        if (thermal(machine)) {
            addChild(new GuiLineThermalScreen(gui, relativeX + 8, relativeY + (configuration ? 207 : 175), container, machine.id));
        }
        recipeTypes.add("");
        for (MachineRecipeTypeEntry entry : CloudworksRegistries.recipeTypes(machine.type)) {
            if (entry.adapter() != null) {
                recipeTypes.add(entry.typeId());
            }
        }
        // The recipe and upgrades rows start at baseHeight - 2, just under the caches and heat
        // screen; the upgrades row drops 22 more when a recipe row exists.
        recipe = hasRecipeSelection(machine.type, machine.recipeType) ? addChild(new MekanismButton(gui, relativeX + 8, relativeY + baseHeight(machine) - 2, 214, 18, new TextComponentString(recipeTypeLabel(machine.recipeType)), this::cycleRecipeType, null)) : null;
        upgrades = addChild(new MekanismButton(gui, relativeX + 8, relativeY + baseHeight(machine) - 2 + (recipe == null ? 0 : 22), 214, 18, new TextComponentString(tr("node_upgrades")), () -> {
            // This window closes before the upgrade window is added, and on the line screen the
            // catalog is flagged as requested first.
            close();
            if (gui() instanceof GuiCloudworksLine) {
                var catalog = ((GuiCloudworksLine) gui());
                catalog.setCatalogRequested(true);
            }
            gui().addWindow(new GuiLineNodeUpgradeWindow(gui(), model, machine.id));
        }, null));
        if (CloudworksOredictionificator.isMachine(machine.type)) {
            addChild(new MekanismButton(gui, relativeX + 8, relativeY + baseHeight(machine) + 20 + (recipe == null ? 0 : 22), 214, 18, new TextComponentString(tr("ore_rules")), () -> gui().addWindow(new GuiLineOreRulesWindow(gui(), model, machine.id)), null));
        }
        if (CloudworksFusionNodeContracts.isController(machine.type)) {
            addChild(new MekanismButton(gui, relativeX + 8, relativeY + baseHeight(machine) + 20 + (recipe == null ? 0 : 22), 214, 18,
                    new TextComponentString(tr("fusion_settings")),
                    () -> {
                        // Reads the injection rate from the draft at click time rather than from
                        // the snapshot, and opens nothing if the machine is no longer in the
                        // draft.
                        CloudworksLineDraft.Machine current = currentMachine();
                        if (current != null) {
                            gui().addWindow(new GuiLineFusionSettingsWindow(gui(), model, current.id,
                                    current.fusionInjectionRate));
                        }
                    }, null));
        }
        // Runs once so the grids and button states are filled before the first render.
        tick();
    }

    /**
     * Height of everything above the button rows: 177 for the caches alone, 209 with a template
     * row, plus 54 when a heat slot needs the thermal screen.
     */
    private static int baseHeight(CloudworksLineDraft.Machine machine) {
        return (GuiLineNodeCacheWindow.hasTemplatePort(machine) ? 209 : 177) + (thermal(machine) ? 54 : 0);
    }

    /**
     * True when the machine's resolved slot layout has any slot whose codec is the heat plan's;
     * false when no layout resolves.
     */
    private static boolean thermal(CloudworksLineDraft.Machine machine) {
        MachineSlotLayout slots = CloudworksNodeMechanisms.slots(machine);
        return slots != null
                && slots.slots().stream().anyMatch(slot -> slot.codecId().equals(CloudworksThermalPlan.HEAT));
    }

    /**
     * A recipe row is shown when a type is already chosen, or when the machine item has more than
     * one registered recipe type, counting entries without adapters too.
     */
    static boolean hasRecipeSelection(ItemStack stack, String selected) {
        return !selected.isEmpty() || CloudworksRegistries.recipeTypes(stack).size() > 1;
    }

    /**
     * An empty id gives the automatic label; otherwise a key such as
     * "cloudworks.recipe_type.mekanism.crushing" is built from "mekanism:crushing", and the raw id
     * is used when localize hands the key back untranslated. The chosen name is then wrapped in
     * the editor's recipe-type format.
     */
    static String recipeTypeLabel(String typeId) {
        String name = tr("recipe_type_auto");
        if (!typeId.isEmpty()) {
            String key = "cloudworks.recipe_type." + typeId.replace(':', '.');
            name = LangUtils.localize(key);
            if (name.equals(key)) {
                name = typeId;
            }
        }
        return LangUtils.localizeWithFormat("cloudworks.editor.recipe_type", name);
    }

    /**
     * Finds this machine's live entry in the model's draft by id; null when there is no draft or
     * the machine has been removed from it.
     */
    private CloudworksLineDraft.Machine currentMachine() {
        if (model.draft != null) {
            for (CloudworksLineDraft.Machine current : model.draft.machines) {
                if (current.id.equals(machine.id)) {
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * Advances to the next entry of recipeTypes and wraps: with ["", "a", "b"] a current "b" at
     * index 2 goes to 3 % 3 = 0, the automatic type. A type not in the list gives indexOf -1, so
     * it also moves to index 0.
     */
    private void cycleRecipeType() {
        CloudworksLineDraft.Machine current = currentMachine();
        if (current != null) {
            model.setMachineRecipeType(machine.id,
                    recipeTypes.get((recipeTypes.indexOf(current.recipeType) + 1) % recipeTypes.size()));
        }
    }

    /**
     * Looks up thermal data by the item's identity key; this overload takes an item stack rather
     * than a draft machine.
     */
    static boolean thermal(ItemStack stack) {
        return CloudworksRegistries.thermal(CloudworksRegistries.identityKey(stack)) != null;
    }

    @Override
    public void tick() {
        super.tick();
        CloudworksGuiData.Graph graph = container.guiData().graph;
        // The first node with this machine's id fills all three lists and ends the search; a graph
        // without that node leaves them empty.
        if (graph != seen) {
            seen = graph;
            inputs.clear();
            outputs.clear();
            templates.clear();
            for (Node node : graph.nodes) {
                if (node.id.equals(machine.id)) {
                    collect(node.input, inputs);
                    collect(node.output, outputs);
                    collect(node.templates, templates);
                    break;
                }
            }
        }
        // Button states follow the draft every tick: enable and disable never both light up,
        // clearing the cache needs the graph to be disabled, and recipe and upgrade changes need
        // current.waiting to be null.
        CloudworksLineDraft.Machine current = currentMachine();
        enable.active = current != null && !current.active;
        disable.active = current != null && current.active;
        clear.active = !container.guiData().graph.enabled;
        upgrades.active = current != null && current.waiting == null;
        if (recipe != null) {
            recipe.active = current != null && current.waiting == null;
            // Falls back to the snapshot's recipe type when the machine has left the draft, so the
            // label still shows a value.
            recipe.setMessage(new TextComponentString(recipeTypeLabel(current == null ? machine.recipeType : current.recipeType)));
        }
    }

    /**
     * Sums positive amounts per descriptor in first-seen order, so [A:5, B:0, A:3] gives A:8 and
     * drops B; Math.addExact throws ArithmeticException if a sum overflows a long.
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

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        // Labels use the same x positions and widths as the grids and buttons they title; the
        // template label is drawn only when the template grid exists.
        drawScrollingString(new TextComponentString(tr("input_cache")), 8, 27, IFancyFontRenderer.TextAlignment.LEFT,
                0x404040, 99, 2, false);
        drawScrollingString(new TextComponentString(tr("output_cache")), 115, 27, IFancyFontRenderer.TextAlignment.LEFT,
                0x404040, 107, 2, false);
        drawScrollingString(new TextComponentString(machine.type.func_82833_r()), 8, 116,
                IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 214, 2, false);
        if (configuration) {
            drawScrollingString(new TextComponentString(tr("template_cache")), 115, 190,
                    IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 107, 2, false);
        }
    }
}
