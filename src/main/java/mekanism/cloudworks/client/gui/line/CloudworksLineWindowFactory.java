/*
 * Builds the suppliers for the windows the line editor opens when a node or a wire is picked. For
 * a node, the registered providers are tried in order to get a built-in window. Then a read-only
 * view of the node, a snapshot of the cloud and an action handle are built and offered to the
 * addon panel providers. The first addon window wins, and the built-in window is the fallback.
 * Wires follow the same path through the link panel providers. Views are captured when node or
 * link is called, but provider lookup and window construction run only when the returned supplier
 * is invoked.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.api.client.CloudworksClientActions;
import mekanism.cloudworks.api.client.CloudworksClientCloudView;
import mekanism.cloudworks.api.client.CloudworksClientCustomUpgrade;
import mekanism.cloudworks.api.client.CloudworksClientLinkPanelProvider;
import mekanism.cloudworks.api.client.CloudworksClientLinkView;
import mekanism.cloudworks.api.client.CloudworksClientNodeView;
import mekanism.cloudworks.api.client.CloudworksClientPanelProvider;
import mekanism.cloudworks.api.client.CloudworksClientPanels;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.client.gui.GuiCloudworksLine;
import mekanism.cloudworks.client.gui.element.CustomUpgradeInfo;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.network.data.node.ChannelNode;
import mekanism.cloudworks.common.network.data.node.MachineNode;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.service.CloudworksNodeEnvironment;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.special.CloudworksSpecialResourceNames;

import net.minecraft.item.ItemStack;

public final class CloudworksLineWindowFactory {
    /**
     * Tried in insertion order. The class lock guards this list: registerNodeProvider holds it to
     * add, and internalNode holds it only long enough to copy.
     */
    private static final List<NodeProvider> NODE_PROVIDERS = new ArrayList<>();

    static {
        // Machine is registered before channel. Each looks up the id only in its own list of the
        // draft, so the order matters only if one id sits in both lists.
        registerNodeProvider(CloudworksLineWindowFactory::machineWindow);
        registerNodeProvider(CloudworksLineWindowFactory::channelWindow);
    }

    private CloudworksLineWindowFactory() {
    }

    /**
     * Return null when the id is not one this provider handles, so internalNode moves on to the
     * next provider. The first non-null supplier ends the search.
     */
    public interface NodeProvider {
        Supplier<GuiWindow> create(
            IGuiWrapper gui,
            ContainerCloudworks container,
            CloudworksLineEditorModel model,
            UUID caller,
            CloudworksLineDraft configuration,
            UUID id,
            boolean editing
        );
    }

    /**
     * Appends only, so a later provider is asked only about ids that machineWindow and
     * channelWindow decline. Registering the same provider twice keeps both entries, and it is
     * tried twice.
     */
    public static synchronized void registerNodeProvider(NodeProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("Node window provider cannot be null");
        }

        NODE_PROVIDERS.add(provider);
    }

    /**
     * Null configuration or id gives null. The caller UUID becomes the view's line id. If the id
     * is neither a draft machine nor a draft channel, nodeView is null and the built-in supplier
     * (itself possibly null) is returned without asking addon providers.
     */
    public static Supplier<GuiWindow> node(
        IGuiWrapper gui,
        ContainerCloudworks container,
        CloudworksLineEditorModel model,
        UUID caller,
        CloudworksLineDraft configuration,
        UUID id,
        boolean editing
    ) {
        if (configuration == null || id == null) {
            return null;
        }
        // Built first so it can serve as the addon fallback. Nothing is constructed yet, because
        // only a supplier is returned.
        Supplier<GuiWindow> legacy = internalNode(
            gui, container, model, caller, configuration, id, editing
        );
        CloudworksClientNodeView view = nodeView(
            caller, configuration, id, graphNode(container, id), editing
        );
        if (view == null) {
            return legacy;
        }
        CloudworksClientCloudView cloud = cloudView(container);
        // Passes the clicked id as the node the upgrade actions target. The package-level actions
        // overload uses model.selectedNode instead.
        CloudworksClientActions actions = actions(container, model, caller, id, editing);
        return addonPanelOrFallback(gui, view, cloud, actions, legacy);
    }

    private static Supplier<GuiWindow> internalNode(
        IGuiWrapper gui,
        ContainerCloudworks container,
        CloudworksLineEditorModel model,
        UUID caller,
        CloudworksLineDraft configuration,
        UUID id,
        boolean editing
    ) {
        List<NodeProvider> providers;
        // Iterating a copy means providers run without the lock, and a provider that registers
        // another during create cannot disturb this loop.
        synchronized (CloudworksLineWindowFactory.class) {
            providers = new ArrayList<>(NODE_PROVIDERS);
        }
        for (NodeProvider provider : providers) {
            Supplier<GuiWindow> window = provider.create(
                gui, container, model, caller, configuration, id, editing
            );
            if (window != null) {
                return window;
            }
        }
        return null;
    }

    /**
     * Linear scan of the draft's machines by id. In editing mode the machine editor window is
     * opened; otherwise a cache window titled with the type stack's func_82833_r, with true where
     * channelWindow passes false, plus the template-port flag.
     */
    private static Supplier<GuiWindow> machineWindow(
        IGuiWrapper gui,
        ContainerCloudworks container,
        CloudworksLineEditorModel model,
        UUID caller,
        CloudworksLineDraft configuration,
        UUID id,
        boolean editing
    ) {
        CloudworksLineDraft.Machine machine = null;
        for (CloudworksLineDraft.Machine candidate : configuration.machines) {
            if (id.equals(candidate.id)) {
                machine = candidate;
                break;
            }
        }
        if (machine == null) {
            return null;
        }
        if (editing) {
            // The loop variable is reassigned, so an effectively final copy is needed for the
            // lambda to capture.
            CloudworksLineDraft.Machine selected = machine;
            return () -> new GuiLineMachineWindow(gui, container, model, selected);
        }
        CloudworksLineDraft.Machine selected = machine;
        return () -> new GuiLineNodeCacheWindow(
            gui,
            container,
            caller,
            selected.id,
            selected.type.func_82833_r(),
            true,
            GuiLineNodeCacheWindow.hasTemplatePort(selected)
        );
    }

    /**
     * The checks run in a fixed order. An environment-source archetype is tested first, then the
     * infinite-resources archetype, and both receive the editing flag instead of branching on it.
     * Only other channels choose between the channel editor and the cache window.
     */
    private static Supplier<GuiWindow> channelWindow(
        IGuiWrapper gui,
        ContainerCloudworks container,
        CloudworksLineEditorModel model,
        UUID caller,
        CloudworksLineDraft configuration,
        UUID id,
        boolean editing
    ) {
        CloudworksLineDraft.Channel channel = null;
        for (CloudworksLineDraft.Channel candidate : configuration.channels) {
            if (id.equals(candidate.id)) {
                channel = candidate;
                break;
            }
        }
        if (channel == null) {
            return null;
        }
        CloudworksLineDraft.Channel selected = channel;
        if (CloudworksNodeEnvironment.source(selected.archetypeId)) {
            return () -> new GuiLineEnvironmentSourceWindow(
                gui, container, model, caller, id, selected.archetypeId, editing);
        }
        // Compared as the archetype's string form, so a null archetypeId simply fails this test.
        if (CloudworksSpecialNodeArchetypes.INFINITE_RESOURCES.toString()
            .equals(selected.archetypeId)) {
            return () -> new GuiLineInfiniteResourceWindow(
                gui, container, model, caller, id, editing);
        }
        if (editing) {
            return () -> new GuiLineChannelWindow(gui, container, model, selected);
        }
        // Resolved once when the supplier is built, not each time it creates a window.
        String title = channelTitle(selected);
        return () -> new GuiLineNodeCacheWindow(gui, container, caller, selected.id, title, false);
    }

    /**
     * Machines are searched before channels, and null is returned if the id is in neither list.
     * node is the live graph entry and may be null. In that case the lists built from it are
     * empty, state is "", progress and duration are 0, and outside editing active is false. In
     * editing mode active comes from the draft; otherwise it comes from the live node. For
     * example, editing=false with node=null gives active=false even when the draft machine is
     * marked active.
     */
    static CloudworksClientNodeView nodeView(
        UUID line,
        CloudworksLineDraft configuration,
        UUID id,
        Node node,
        boolean editing
    ) {
        // Built before the draft lookup. Machine views use input, output and templates but take
        // ports from the slot layout, while channel views use input and these graph ports.
        List<CloudworksClientNodeView.Resource> input = resources(
            node == null ? null : node.input);
        List<CloudworksClientNodeView.Resource> output = resources(
            node == null ? null : node.output);
        List<CloudworksClientNodeView.Resource> templates = resources(
            node == null ? null : node.templates);
        List<CloudworksClientNodeView.Port> ports = ports(
            node == null ? null : node.ports);
        for (CloudworksLineDraft.Machine machine : configuration.machines) {
            if (!id.equals(machine.id)) {
                continue;
            }
            MachineNode typed = node instanceof MachineNode value ? value : null;
            // icon() and machineMetadata() both read this one captured stack.
            net.minecraft.item.ItemStack icon = machine.type.func_77946_l();
            // An item with no registry name yields "".
            String registry = icon.func_77973_b().getRegistryName() == null
                ? ""
                : icon.func_77973_b().getRegistryName().toString();
            UUID machineId = machine.id;
            long count = machine.count;
            boolean active = editing ? machine.active : node != null && node.active;
            String recipeType = machine.recipeType;
            // The copy is made now, so draft edits made after the view exists do not show through
            // it. Iteration order follows the draft's map.
            Map<String, Long> installed = Collections.unmodifiableMap(
                new LinkedHashMap<String, Long>(machine.assignedCustom)
            );
            List<CloudworksClientNodeView.ExecutionBranch> branchViews = new ArrayList<>();
            // Execution branches exist only in the live graph, so a machine with no graph entry
            // reports none.
            if (node != null) {
                for (CloudworksGuiData.ExecutionBranch branch : node.branches) {
                    branchViews.add(new CloudworksClientNodeView.ExecutionBranch(
                        branch.id, branch.state, branch.progress, branch.duration
                    ));
                }
            }
            List<CloudworksClientNodeView.ExecutionBranch> execution =
                Collections.unmodifiableList(branchViews);
            List<CloudworksClientNodeView.Port> effectivePorts = new ArrayList<>();
            // Ports here come from the machine's slot layout, with the slot role's enum name as
            // the third field. A null layout gives an empty list.
            MachineSlotLayout effective = CloudworksNodeMechanisms.slots(machine);
            if (effective != null) {
                for (MachineSlotLayout.Slot port : effective.slots()) {
                    effectivePorts.add(new CloudworksClientNodeView.Port(
                        port.id(), port.codecId().toString(), port.role().name()
                    ));
                }
            }
            List<CloudworksClientNodeView.Port> machinePorts =
                Collections.unmodifiableList(effectivePorts);
            // A machine has no archetype or title key, so both report "".
            return new CloudworksClientNodeView() {
                @Override
                public UUID id() {
                    return machineId;
                }

                @Override
                public UUID line() {
                    return line;
                }

                @Override
                public String kind() {
                    return "machine";
                }

                @Override
                public String archetypeId() {
                    return "";
                }

                @Override
                public String titleKey() {
                    return "";
                }

                @Override
                public boolean editing() {
                    return editing;
                }

                @Override
                public net.minecraft.item.ItemStack icon() {
                    return icon.func_77946_l();
                }

                @Override
                public long machineCount() {
                    return count;
                }

                @Override
                public boolean active() {
                    return active;
                }

                @Override
                public String recipeType() {
                    return recipeType;
                }

                @Override
                public String state() {
                    return node == null ? "" : node.state;
                }

                @Override
                public int progress() {
                    // Progress and duration come only from a MachineNode; any other graph node
                    // type, or none, reports 0.
                    return typed == null ? 0 : typed.progress;
                }

                @Override
                public int duration() {
                    return typed == null ? 0 : typed.duration;
                }

                @Override
                public List<CloudworksClientNodeView.Resource> inputs() {
                    return input;
                }

                @Override
                public List<CloudworksClientNodeView.Resource> outputs() {
                    return output;
                }

                @Override
                public List<CloudworksClientNodeView.Resource> templates() {
                    return templates;
                }

                @Override
                public List<CloudworksClientNodeView.Port> ports() {
                    return machinePorts;
                }

                @Override
                public List<CloudworksClientNodeView.ExecutionBranch> executionBranches() {
                    return execution;
                }

                @Override
                public Map<String, Long> installedCustomUpgrades() {
                    return installed;
                }

                @Override
                public String machineRegistryId() {
                    return registry;
                }

                @Override
                public int machineMetadata() {
                    return icon.func_77952_i();
                }
            };
        }
        for (CloudworksLineDraft.Channel channel : configuration.channels) {
            if (!id.equals(channel.id)) {
                continue;
            }
            // A null archetype is treated as "", which marks a plain channel.
            String archetype = channel.archetypeId == null ? "" : channel.archetypeId;
            CloudworksSpecialNodeArchetype declaration = CloudworksSpecialNodeArchetypes.get(
                archetype);
            String mode = channel.mode.name();
            // An empty archetype gives "cloudworks.editor.channel_" plus the lower-cased mode
            // name, so a mode X yields cloudworks.editor.channel_x. An archetype id with no
            // registered declaration gives special_node_invalid. Otherwise the declaration's own
            // key is used.
            String title = archetype.isEmpty()
                ? "cloudworks.editor.channel_" + mode.toLowerCase(Locale.ROOT)
                : declaration == null
                ? "cloudworks.editor.special_node_invalid"
                : declaration.translationKey();
            UUID channelId = channel.id;
            boolean active = editing ? channel.active : node != null && node.active;
            // The first live input's descriptor picks the icon. It is null when the graph entry is
            // not a ChannelNode or has no inputs.
            ChannelNode config = node instanceof ChannelNode typed ? typed : null;
            QIOResourceDescriptor selectedResource = config == null ||
                config.input.isEmpty() ? null : config.input.get(0).descriptor;
            net.minecraft.item.ItemStack icon = CloudworksChannelIcons.stack(
                archetype, channel.mode, selectedResource
            );
            // resources() reports what the draft channel lists, while inputs() reports what the
            // live node summarises, so the two can differ.
            List<CloudworksClientNodeView.Resource> marked = new ArrayList<>();
            for (CloudworksLineDraft.Resource resource : channel.resources) {
                marked.add(new CloudworksClientNodeView.Resource(
                    resource.descriptor, resource.amount
                ));
            }
            List<CloudworksClientNodeView.Resource> resources =
                Collections.unmodifiableList(marked);
            return new CloudworksClientNodeView() {
                @Override
                public UUID id() {
                    return channelId;
                }

                @Override
                public UUID line() {
                    return line;
                }

                @Override
                public String kind() {
                    return "channel";
                }

                @Override
                public String archetypeId() {
                    return archetype;
                }

                @Override
                public String titleKey() {
                    return title;
                }

                @Override
                public boolean editing() {
                    return editing;
                }

                @Override
                public net.minecraft.item.ItemStack icon() {
                    return icon.func_77946_l();
                }

                @Override
                public boolean active() {
                    return active;
                }

                @Override
                public String state() {
                    return node == null ? "" : node.state;
                }

                @Override
                public String channelMode() {
                    return mode;
                }

                @Override
                public List<CloudworksClientNodeView.Resource> resources() {
                    return resources;
                }

                @Override
                public List<CloudworksClientNodeView.Resource> inputs() {
                    return input;
                }

                @Override
                public List<CloudworksClientNodeView.Port> ports() {
                    return ports;
                }
            };
        }
        return null;
    }

    /**
     * Reads the container's current GUI data on each call. Returns null when the live graph has no
     * node with this id.
     */
    private static Node graphNode(ContainerCloudworks container, UUID id) {
        for (Node node : container.guiData().graph.nodes) {
            if (id.equals(node.id)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Null and empty both give an empty list; otherwise an unmodifiable list in source order.
     */
    private static List<CloudworksClientNodeView.Resource> resources(
        List<CloudworksGuiData.ResourceSummary> values
    ) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<CloudworksClientNodeView.Resource> result = new ArrayList<>();
        for (CloudworksGuiData.ResourceSummary value : values) {
            result.add(new CloudworksClientNodeView.Resource(
                value.descriptor, value.amount
            ));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The port's output field fills the third slot, where machine views put the slot role name
     * instead.
     */
    private static List<CloudworksClientNodeView.Port> ports(
        List<CloudworksGuiData.Port> values
    ) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<CloudworksClientNodeView.Port> result = new ArrayList<>();
        for (CloudworksGuiData.Port value : values) {
            result.add(new CloudworksClientNodeView.Port(
                value.id, value.codec, value.output
            ));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * A snapshot of the container at call time: custom upgrades, effect levels and both upgrade
     * pools. Later container changes are not reflected in the returned view.
     */
    private static CloudworksClientCloudView cloudView(ContainerCloudworks container) {
        List<CloudworksClientCustomUpgrade> upgrades = new ArrayList<>();
        Map<String, Long> counts = new LinkedHashMap<>();
        List<CloudworksGuiData.CustomUpgrade> custom = container.customUpgrades();
        if (custom != null) {
            for (CloudworksGuiData.CustomUpgrade entry : custom) {
                // The display key and item come from the registry entry for this id; only the
                // count comes from the container.
                CustomUpgradeInfo info = CustomUpgradeInfo.fromRegistry(entry.id);
                net.minecraft.item.ItemStack item = info.item.func_77946_l();
                upgrades.add(new CloudworksClientCustomUpgrade() {
                    @Override
                    public String id() {
                        return entry.id;
                    }

                    @Override
                    public String displayKey() {
                        return info.displayKey;
                    }

                    @Override
                    public long count() {
                        return entry.count;
                    }

                    @Override
                    public net.minecraft.item.ItemStack item() {
                        return item.func_77946_l();
                    }
                });
                // A repeated id keeps both list entries, but the map holds the count of the last
                // one. Unknown ids report 0.
                counts.put(entry.id, entry.count);
            }
        }
        List<CloudworksClientCloudView.CloudworksClientEffectLevel> levels = new ArrayList<>();
        for (CloudworksGuiData.EffectLevel entry : container.guiData().overview.effectLevels) {
            levels.add(new CloudworksClientCloudView.CloudworksClientEffectLevel() {
                @Override
                public String id() {
                    return entry.id;
                }

                @Override
                public long level() {
                    return entry.level;
                }
            });
        }
        // true reads the speed pool and false the energy pool; upgradePool below maps its flag
        // back the same way.
        int speedPool = container.upgradePool(true);
        int energyPool = container.upgradePool(false);
        return new CloudworksClientCloudView() {
            @Override
            public List<CloudworksClientCustomUpgrade> customUpgrades() {
                return Collections.unmodifiableList(upgrades);
            }

            @Override
            public long customUpgradeCount(String id) {
                return counts.getOrDefault(id, 0L);
            }

            @Override
            public int upgradePool(boolean speed) {
                return speed ? speedPool : energyPool;
            }

            @Override
            public List<CloudworksClientCloudView.CloudworksClientEffectLevel> effectLevels() {
                return Collections.unmodifiableList(levels);
            }
        };
    }

    static CloudworksClientActions actions(
        ContainerCloudworks container,
        CloudworksLineEditorModel model,
        UUID line,
        boolean editing
    ) {
        // The upgrade actions target whatever node the model had selected when this handle was
        // built.
        return actions(container, model, line, model.selectedNode, editing);
    }

    private static CloudworksClientActions actions(
        ContainerCloudworks container,
        CloudworksLineEditorModel model,
        UUID line,
        UUID node,
        boolean editing
    ) {
        // The draft is captured now. Every action re-checks editing and clientActionsAllowed
        // against it at the moment it is invoked, so a panel that keeps the handle cannot write
        // while not editing or once the model refuses that draft.
        CloudworksLineDraft expectedDraft = model.draft;
        java.util.function.BooleanSupplier writable =
            () -> editing && model.clientActionsAllowed(expectedDraft);
        return new CloudworksClientActions() {
            @Override
            public void installCustomUpgrade(String id) {
                // When writing is not allowed this does nothing and reports nothing.
                if (writable.getAsBoolean()) {
                    // true installs and false removes; the fourth argument is false for both.
                    model.nodeCustomUpgrade(node, id, true, false);
                }
            }

            @Override
            public void removeCustomUpgrade(String id) {
                if (writable.getAsBoolean()) {
                    model.nodeCustomUpgrade(node, id, false, false);
                }
            }

            @Override
            public boolean setMachineActive(UUID id, boolean active) {
                // Returns false without touching the model when writing is not allowed. Otherwise
                // it returns the model's own result.
                return writable.getAsBoolean() && model.setMachineActive(id, active);
            }

            @Override
            public boolean setMachineRecipeType(UUID id, String recipeType) {
                return writable.getAsBoolean()
                    && model.setMachineRecipeType(id, recipeType);
            }

            @Override
            public boolean setChannelActive(UUID id, boolean active) {
                return writable.getAsBoolean() && model.setChannelActive(id, active);
            }

            @Override
            public boolean addChannelResource(
                UUID id,
                QIOResourceDescriptor resource
            ) {
                return writable.getAsBoolean()
                    && model.addChannelResource(id, resource);
            }

            @Override
            public boolean removeChannelResource(
                UUID id,
                QIOResourceDescriptor resource
            ) {
                return writable.getAsBoolean()
                    && model.removeChannelResource(id, resource);
            }
        };
    }

    /**
     * A null wire gives null. The line id comes from the container's live graph, and the built-in
     * link window is always available as the fallback.
     */
    public static Supplier<GuiWindow> link(
        IGuiWrapper gui,
        ContainerCloudworks container,
        CloudworksLineEditorModel model,
        CloudworksLineDraft.Wire wire
    ) {
        if (wire == null) {
            return null;
        }
        UUID line = container.guiData().graph.id;
        Supplier<GuiWindow> legacy = () -> new GuiLineLinkWindow(gui, container, model, wire);
        CloudworksClientLinkView view = linkView(line, wire);
        CloudworksClientCloudView cloud = cloudView(container);
        return addonLinkPanelOrFallback(gui, view, cloud, legacy);
    }

    /**
     * Providers are asked in CloudworksClientPanels order each time the supplier runs. A provider
     * that handles the node but returns null is skipped. With no addon window and a null fallback,
     * the result is null.
     */
    static Supplier<GuiWindow> addonPanelOrFallback(
        IGuiWrapper gui,
        CloudworksClientNodeView node,
        CloudworksClientCloudView cloud,
        CloudworksClientActions actions,
        Supplier<GuiWindow> fallback
    ) {
        return () -> {
            for (CloudworksClientPanelProvider provider : CloudworksClientPanels.providers()) {
                if (!provider.handles(node)) {
                    continue;
                }
                GuiWindow window = provider.createWindow(gui, node, cloud, actions);
                if (window != null) {
                    // A machine panel sees the cloud's module stock while it is open, as the
                    // built-in upgrade window does.
                    if ("machine".equals(node.kind()) && gui instanceof GuiCloudworksLine line) {
                        line.setCatalogRequested(true);
                        // Closing the panel clears the catalog request again; no second listener
                        // is set.
                        window.setTabListeners(closed -> line.setCatalogRequested(false), null);
                    }
                    return window;
                }
            }
            return fallback == null ? null : fallback.get();
        };
    }

    /**
     * Same lookup as addonPanelOrFallback, but link panels get no action handle and do not toggle
     * the catalog request.
     */
    static Supplier<GuiWindow> addonLinkPanelOrFallback(
        IGuiWrapper gui,
        CloudworksClientLinkView link,
        CloudworksClientCloudView cloud,
        Supplier<GuiWindow> fallback
    ) {
        return () -> {
            for (CloudworksClientLinkPanelProvider provider :
                CloudworksClientPanels.linkProviders()) {
                if (!provider.handles(link)) {
                    continue;
                }
                GuiWindow window = provider.createWindow(gui, link, cloud);
                if (window != null) {
                    return window;
                }
            }
            return fallback == null ? null : fallback.get();
        };
    }

    static CloudworksClientLinkView linkView(
        UUID line,
        CloudworksLineDraft.Wire wire
    ) {
        // The wire's filters are handed over as they are; no copy is made here.
        return new CloudworksClientLinkView(
            wire.id, line, wire.source, wire.sourcePort,
            wire.target, wire.targetPort, wire.enabled, true,
            wire.priority, wire.ratio, wire.filters
        );
    }

    /**
     * Returns translated text, whereas nodeView returns a translation key. A missing or empty
     * archetype gives the mode's channel label, and an unregistered one gives the invalid label. A
     * registered archetype is named from the first draft resource's descriptor, or from null when
     * the channel lists none.
     */
    private static String channelTitle(CloudworksLineDraft.Channel channel) {
        CloudworksSpecialNodeArchetype archetype = channel.archetypeId == null ||
            channel.archetypeId.isEmpty() ? null
            : CloudworksSpecialNodeArchetypes.get(channel.archetypeId);
        if (archetype == null) {
            return channel.archetypeId == null || channel.archetypeId.isEmpty()
                ? GuiLineWindow.tr("channel_" + channel.mode.name().toLowerCase(Locale.ROOT))
                : GuiLineWindow.tr("special_node_invalid");
        }
        return CloudworksSpecialResourceNames.node(
            channel.resources.isEmpty() ? null : channel.resources.get(0).descriptor
        );
    }
}
