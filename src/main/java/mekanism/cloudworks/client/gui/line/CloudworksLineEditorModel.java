/*
 * Holds the client-side editing state for one production line draft: the live draft, the node and
 * wire selection, the machine and channel palettes, upgrade budgets and a bounded undo/redo
 * history. begin or refreshBudget must run before the editing methods, because they load the
 * persisted baseline, the palette and the pool limits from a CloudworksGuiData snapshot. Most
 * edits check their input, call recordUndo to snapshot the draft, then change the draft in place.
 * Edits that change machine counts also call invalidateMachineList, so available counts are
 * rebuilt lazily, and refreshUpgradeLimits, so installed upgrades are clamped again. Version
 * counters let callers detect changes without diffing, and accept, undo and redo replace the draft
 * object outright and then prune the selection to nodes that still exist.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksOreRule;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksNodeEnvironment;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksLineEditorModel
{
    /**
     * Maximum snapshots kept in each of the undo and redo deques; trim drops the oldest ones
     * beyond this.
     */
    private static final int HISTORY_LIMIT = 50;

    /**
     * The live draft being edited. It is replaced as a whole by begin, accept, undo and redo, so
     * callers should not keep a reference to it across those calls.
     */
    public CloudworksLineDraft draft;
    /**
     * Id of the focused machine, channel or auxiliary node. Most per-node edits and remove act on
     * this id.
     */
    public UUID selectedNode;
    /**
     * Id of the focused link. It is cleared whenever that link leaves the draft.
     */
    public UUID selectedWire;
    /**
     * Multi-selection used by moveSelection and removeSelection. Insertion order decides which id
     * becomes selectedNode after a removal.
     */
    public final Set<UUID> selection = new LinkedHashSet<>();
    /**
     * Machine palette copied from the GUI data. The indices used by available, canPlaceMachine and
     * machineSelection point into this list.
     */
    public final List<CloudworksGuiData.Machine> machines = new ArrayList<>();
    /** Machines as persisted when the draft was loaded. */
    private final List<CloudworksLineDraft.Machine> original = new ArrayList<>();
    /**
     * Change counters. availableVersion starts at -1 while machineListVersion starts at 0, so the
     * first call to available always rebuilds availableCounts.
     */
    private long machineListVersion, machineUsageVersion, draftVersion, availableVersion = -1;
    /**
     * Cached available count for each palette index, valid only while availableVersion equals
     * machineListVersion.
     */
    private long[] availableCounts = new long[0];
    // Speed/energy installed in the persisted line.
    private int originalSpeed, originalEnergy;
    /**
     * Speed and energy upgrades free in the cloud pool, excluding those already installed in this
     * line.
     */
    private int poolSpeed, poolEnergy;
    /**
     * Custom upgrade counts by type id: free in the cloud pool, held by the persisted line, and
     * assigned across the draft's machines.
     */
    private final Map<String, Long> customCloudPool = new LinkedHashMap<>();
    private final Map<String, Long> customLineBacking = new LinkedHashMap<>();
    private final Map<String, Long> customAssigned = new LinkedHashMap<>();
    /**
     * Draft object and version that customAssigned was last computed for. refreshCustomBudget
     * recomputes when either differs.
     */
    private CloudworksLineDraft customBudgetDraft;
    private long customBudgetVersion, cachedCustomBudgetVersion = -1;
    private final List<CloudworksGuiData.CustomUpgrade> customPoolEntries = new ArrayList<>();
    /**
     * Last GUI data passed to refreshBudget, returned by graphSnapshot.
     */
    private CloudworksGuiData seenData;
    private final List<QIOResourceDescriptor> infiniteResources = new ArrayList<>();
    /**
     * Per-descriptor placement limits for infinite-resource channels, looked up by
     * canSelectInfiniteResource.
     */
    private final Map<QIOResourceDescriptor, CloudworksGuiData.SpecialResource> infinitePermissions = new LinkedHashMap<>();
    /**
     * Nether heat source limit and usage outside this line, copied from the overview in
     * refreshBudget.
     */
    private long netherLimit;
    private int netherUsedOutside;
    /**
     * Environment effect id mapped to its unlocked level. A level above zero makes the matching
     * environment channel appear in the palette, and the level caps how many such channels may be
     * placed.
     */
    private final Map<String, Long> environmentLimits = new LinkedHashMap<>();
    /**
     * Palette indices chosen in the GUI; -1 means nothing is chosen.
     */
    public int machineSelection = -1;
    /**
     * Channel palette index: 0 to 3 pick from CHANNELS, and higher indices are the special
     * archetypes laid out by channelArchetype.
     */
    public int channelSelection = -1;
    /**
     * Plain channel modes, in the order of the first palette indices.
     */
    public static final CloudworksChannelNode.Mode[] CHANNELS = {
          CloudworksChannelNode.Mode.RECEIVE_INPUT,
          CloudworksChannelNode.Mode.TRANSFER_INPUT,
          CloudworksChannelNode.Mode.TRANSFER_OUTPUT,
          CloudworksChannelNode.Mode.SEND_OUTPUT};
    /**
     * Snapshots of earlier drafts, newest first. recordUndo pushes a copy before each edit.
     */
    private final Deque<CloudworksLineDraft> undo = new ArrayDeque<>();
    private final Deque<CloudworksLineDraft> redo = new ArrayDeque<>();
    /**
     * Translation key for the last automatic edit; takeNotice returns it once and resets it to
     * empty.
     */
    private String notice = "";
    /**
     * Set by the owner of this model. It gates clientActionsAllowed together with the draft
     * identity check.
     */
    private boolean clientActionsAllowed;
    /**
     * History is cleared before the draft is swapped so no snapshot from another line survives.
     * refreshUpgradeLimits needs the new draft, and the selection is reset last because
     * refreshBudget reads machineSelection to keep the palette choice.
     */
    public void begin(CloudworksLineDraft value, CloudworksGuiData data)
    {
        clearHistory();
        draft = value;
        refreshBudget(value, data);
        refreshUpgradeLimits();
        selectedWire = null;
        selectedNode = null;
        selection.clear();
        channelSelection = -1;
        machineSelection = -1;
    }

    public void allowClientActions(boolean allowed) { clientActionsAllowed = allowed; }

    /**
     * Identity comparison: after begin, accept, undo or redo, a draft reference captured earlier
     * no longer matches, so this returns false for it.
     */
    public boolean clientActionsAllowed(CloudworksLineDraft expectedDraft)
    {
        return clientActionsAllowed && expectedDraft != null && draft == expectedDraft;
    }

    /**
     * Loads the persisted baseline and all pool limits from the snapshot. begin passes the same
     * object that becomes the draft, which is why the machines are copied rather than referenced.
     */
    public void refreshBudget(CloudworksLineDraft persisted, CloudworksGuiData data)
    {
        // Remembers the stack of the currently chosen palette machine, or an empty stack if the
        // index is out of range, so the choice can be found again in the new list.
        ItemStack selected = machineSelection >= 0 && machineSelection < machines.size() ? machines.get(machineSelection).stack : ItemStack.field_190927_a;
        machines.clear(); machines.addAll(data.machineCache.types);
        machineSelection = -1;
        // Looks the remembered type up by identity rather than by index, because the refreshed
        // list may be ordered differently. If the type is gone, machineSelection stays -1.
        if (!selected.func_190926_b())
            for (int i = 0; i < machines.size(); i++)
                if (sameMachineType(selected, machines.get(i).stack)) { machineSelection = i; break; }
        // Fresh Machine records are made so later count changes in the draft cannot alter this
        // baseline, which rebuildAvailableCounts adds back as available.
        original.clear(); for (CloudworksLineDraft.Machine machine : persisted.machines)
            original.add(new CloudworksLineDraft.Machine(machine.id, machine.type, machine.x, machine.y, machine.count));
        // Upgrades installed in the persisted line count toward what pool() reports as available.
        originalSpeed = persisted.speed; originalEnergy = persisted.energy;
        poolSpeed = data.overview.speedUpgradePool; poolEnergy = data.overview.energyUpgradePool;
        customCloudPool.clear(); customLineBacking.clear(); customPoolEntries.clear();
        Map<String, CloudworksGuiData.CustomUpgrade> customTypes = new LinkedHashMap<>();
        // Cloud pool types go into customTypes first, so the putIfAbsent below keeps the pool
        // entry when a type also backs the line.
        if (data.overview.customUpgrades != null)
            for (CloudworksGuiData.CustomUpgrade entry : data.overview.customUpgrades)
            {
                customCloudPool.put(entry.id, entry.count);
                customTypes.put(entry.id, entry);
            }
        // Upgrades already backing this line; types missing from the cloud pool are still listed.
        for (CloudworksGuiData.CustomUpgrade entry : data.graph.customUpgrades)
        {
            customLineBacking.put(entry.id, entry.count);
            customTypes.putIfAbsent(entry.id, entry);
        }
        customPoolEntries.addAll(customTypes.values());
        seenData = data;
        // Copied here so the values stay fixed until the next refreshBudget.
        netherLimit = data.overview.netherHeatSourceLimit();
        netherUsedOutside = data.overview.netherHeatSourcesUsed;
        environmentLimits.clear();
        for (CloudworksGuiData.EffectLevel effect : data.overview.effectLevels)
            environmentLimits.put(effect.id, effect.level);
        infiniteResources.clear();
        infinitePermissions.clear();
        for (CloudworksGuiData.SpecialResource resource : data.overview.infiniteResources)
        {
            infiniteResources.add(resource.descriptor);
            infinitePermissions.put(resource.descriptor, resource);
        }
        // Placed last so the next available() call rebuilds its counts against the new palette and
        // baseline.
        invalidateMachineList();
    }

    public long machineListVersion() { return machineListVersion; }

    public long machineUsageVersion() { return machineUsageVersion; }

    public long draftVersion() { return draftVersion; }

    /**
     * Returns 0 for no draft or an index outside the palette. Otherwise it rebuilds the cached
     * counts once per change of machineListVersion.
     */
    public long available(int index)
    {
        if (draft == null || index < 0 || index >= machines.size()) return 0;
        if (availableVersion != machineListVersion) rebuildAvailableCounts();
        return availableCounts[index];
    }

    public CloudworksLineDraft.Machine selectedMachine()
    { if (draft != null) for (CloudworksLineDraft.Machine m : draft.machines) if (m.id.equals(selectedNode)) return m; return null; }

    public CloudworksLineDraft.Channel selectedChannel()
    { if (draft != null) for (CloudworksLineDraft.Channel c : draft.channels) if (c.id.equals(selectedNode)) return c; return null; }

    public CloudworksLineDraft.Wire selectedLink()
    { if (draft != null) for (CloudworksLineDraft.Wire w : draft.links) if (w.id.equals(selectedWire)) return w; return null; }

    /**
     * Adds one machine of the chosen type to the selected node when the types match and the node
     * is not waiting on a blueprint; otherwise it creates a new one-machine node at x, y and
     * selects it.
     */
    public void placeMachine(int x, int y)
    {
        if (!canPlaceMachine(machineSelection)) return;
        ItemStack type = machines.get(machineSelection).stack;
        CloudworksLineDraft.Machine selected = selectedMachine();
        // The snapshot is taken before either branch changes the draft.
        recordUndo();
        // This branch relies on canPlaceMachine having already checked maxMachinesPerNode for a
        // matching selected node.
        if (selected != null && selected.waiting == null && sameMachineType(selected.type, type)) selected.count++;
        else
        {
            if (draft.machines.size() >= draft.maxNodes) return;
            selected = new CloudworksLineDraft.Machine(UUID.randomUUID(), type, x, y, 1);
            draft.machines.add(selected);
        }
        // Machine counts changed, so available counts and upgrade capacities are recomputed.
        invalidateMachineList();
        if (selected != null) selectedNode = selected.id;
        selection.clear();
        if (selectedNode != null) selection.add(selectedNode);
        selectedWire = null;
        refreshUpgradeLimits();
    }

    /**
     * Example: with 2 available, a selected node of the same type with count 3 and
     * maxMachinesPerNode 4, this returns true. At count 4 it returns false even though machines
     * remain.
     */
    public boolean canPlaceMachine(int index)
    {
        if (available(index) <= 0) return false;
        // A node waiting on a blueprint accepts no additional machines.
        CloudworksLineDraft.Machine selected = selectedMachine();
        if (selected != null && selected.waiting != null) return false;
        // A selected node accepts only its own type. New placement requires a free slot.
        if (selected != null && sameMachineType(selected.type, machines.get(index).stack))
            return selected.count < draft.maxMachinesPerNode;
        // The chosen type differs from the selected node, or nothing is selected, so a new node
        // would be created and needs room under maxNodes.
        return draft.machines.size() < draft.maxNodes;
    }

    /**
     * A palette entry can be placed as an auxiliary only when its stack is registered in the
     * auxiliary registry and at least one is available.
     */
    public boolean canPlaceAuxiliary(int index)
    {
        return draft != null && index >= 0 && index < machines.size()
                && available(index) > 0 && CloudworksAuxiliaryNodeRegistry.byItem(machines.get(index).stack) != null;
    }

    /**
     * Auxiliary nodes are not machines, so the available counts and upgrade limits are not
     * refreshed here.
     */
    public void placeAuxiliary(int x, int y)
    {
        if (!canPlaceAuxiliary(machineSelection)) return;
        ItemStack type = machines.get(machineSelection).stack;
        recordUndo();
        CloudworksLineDraft.Auxiliary auxiliary = new CloudworksLineDraft.Auxiliary(UUID.randomUUID(), type, x, y);
        draft.auxiliaries.add(auxiliary);
        selectedNode = auxiliary.id;
        selection.clear(); selection.add(auxiliary.id); selectedWire = null;
    }

    /**
     * Steps the selected node's count by one in the direction of delta's sign; the size of delta
     * is ignored. It returns false without recording history unless the node matches the chosen
     * palette type.
     */
    public boolean adjustSelectedMachine(int delta)
    {
        CloudworksLineDraft.Machine selected = selectedMachine();
        if (selected == null || selected.waiting != null || machineSelection < 0 || machineSelection >= machines.size()
                || !sameMachineType(selected.type, machines.get(machineSelection).stack) || delta == 0) return false;
        if (delta > 0)
        {
            if (available(machineSelection) <= 0 || selected.count >= draft.maxMachinesPerNode) return false;
            recordUndo();
            // addExact throws ArithmeticException instead of wrapping if count is at the int
            // limit.
            selected.count = Math.addExact(selected.count, 1);
        }
        else
        {
            // A node keeps at least one machine; remove() is the path that deletes a node.
            if (selected.count <= 1) return false;
            recordUndo();
            selected.count--;
        }
        invalidateMachineList();
        refreshUpgradeLimits();
        return true;
    }

    private static boolean sameMachineType(net.minecraft.item.ItemStack first, net.minecraft.item.ItemStack second)
    {
        // Cheap item/metadata check first, then the full identity key.
        return first.func_77973_b() == second.func_77973_b() && first.func_77960_j() == second.func_77960_j()
                && CloudworksRegistries.identityKey(first).equals(CloudworksRegistries.identityKey(second));
    }

    /**
     * Tells whether palette index can be placed now. Environment archetypes need a remaining
     * allowance, the infinite-resource archetype needs at least one permitted resource, and plain
     * terminals depend on their mode.
     */
    public boolean channelAvailable(int index)
    {
        if (draft == null || index < 0 || index >= channelCount()) return false;
        if (index >= CHANNELS.length)
        {
            if (CloudworksNodeEnvironment.source(channelArchetype(index)))
                return environmentRemaining(channelArchetype(index)) > 0;
            // Any index above the plain modes that is not an environment source is the
            // infinite-resource entry.
            return !infiniteResources.isEmpty();
        }
        CloudworksChannelNode.Mode mode = channelMode(index);
        // Transfers may be placed any number of times; plain terminals only once per mode.
        return mode.transfer() || draft.channels.stream().noneMatch(channel -> channel.archetypeId.isEmpty() && channel.mode == mode);
    }

    /**
     * Placing any channel turns on explicitRouting for the draft.
     */
    public void placeChannel(int x, int y)
    {
        if (!channelAvailable(channelSelection)) return;
        recordUndo();
        String archetype = channelArchetype(channelSelection);
        CloudworksLineDraft.Channel channel = new CloudworksLineDraft.Channel(UUID.randomUUID(),
                channelMode(channelSelection), archetype, x, y);
        draft.channels.add(channel); draft.explicitRouting = true;
        selectedNode = channel.id;
        selection.clear(); selection.add(channel.id); selectedWire = null;
    }

    /**
     * Example: with infinite resources present and two environment axes whose effect levels are 0
     * and 2, the count is 4 + 1 + 1 = 6.
     */
    public int channelCount()
    {
        int count = CHANNELS.length + (infiniteResources.isEmpty() ? 0 : 1);
        for (String id : environmentArchetypes())
            if (environmentLimits.getOrDefault(effectForArchetype(id), 0L) > 0) count++;
        return count;
    }

    /**
     * Filters channel indices by whether they are environment sources. For the others,
     * directionFilter 1 keeps input modes, 2 keeps non-input modes, and any other value keeps
     * both.
     */
    public List<Integer> channelPaletteIndices(boolean environment, int directionFilter)
    {
        List<Integer> indices = new ArrayList<>();
        for (int index = 0; index < channelCount(); index++)
        {
            boolean environmentSource = CloudworksNodeEnvironment.source(channelArchetype(index));
            if (environmentSource != environment) continue;
            if (!environment)
            {
                boolean input = channelMode(index).input();
                // Archetype indices report RECEIVE_INPUT from channelMode, so they pass the input
                // filter and are dropped by filter 2.
                if (directionFilter == 1 && !input || directionFilter == 2 && input) continue;
            }
            indices.add(index);
        }
        return Collections.unmodifiableList(indices);
    }

    /**
     * Indices past the plain modes always report RECEIVE_INPUT.
     */
    public CloudworksChannelNode.Mode channelMode(int index)
    {
        return index < CHANNELS.length ? CHANNELS[index] : CloudworksChannelNode.Mode.RECEIVE_INPUT;
    }

    /**
     * Maps a palette index to an archetype id using the same order as channelCount. Continuing the
     * example above, index 4 is the infinite-resource archetype and index 5 is the second axis,
     * because the first axis with level 0 is skipped.
     */
    public String channelArchetype(int index)
    {
        if (index < CHANNELS.length) return "";
        int cursor = CHANNELS.length;
        // The infinite-resource entry takes the first slot after the plain modes, but only when
        // resources exist.
        if (!infiniteResources.isEmpty() && index == cursor) return CloudworksSpecialNodeArchetypes.INFINITE_RESOURCES.toString();
        if (!infiniteResources.isEmpty()) cursor++;
        for (String id : environmentArchetypes())
            if (environmentLimits.getOrDefault(effectForArchetype(id), 0L) > 0)
            {
                if (index == cursor) return id;
                cursor++;
            }
        // Indices past the end, and all plain modes, give the empty archetype.
        return "";
    }

    /**
     * Axis ids are read from the registry on every call, so the palette follows whatever it holds
     * at that moment.
     */
    private String[] environmentArchetypes()
    {
        List<String> result = new ArrayList<>();
        for (mekanism.cloudworks.api.environment.EnvironmentAxis axis : mekanism.cloudworks.api.environment.EnvironmentAxisRegistry.all())
            result.add(axis.id().toString());
        return result.toArray(new String[0]);
    }

    /**
     * Returns an empty id for unknown archetypes, which getOrDefault then maps to level 0.
     */
    private String effectForArchetype(String archetype)
    {
        mekanism.cloudworks.api.environment.EnvironmentAxis axis = mekanism.cloudworks.api.environment.EnvironmentAxisRegistry.byIdString(archetype);
        return axis == null ? "" : axis.effectId().toString();
    }

    /**
     * Example: limit 2 with one channel of that archetype already in the draft leaves 1; with two
     * or more it is clamped to 0.
     */
    private long environmentRemaining(String archetype)
    {
        long limit = environmentLimits.getOrDefault(effectForArchetype(archetype), 0L);
        long used = draft.channels.stream().filter(channel -> archetype.equals(channel.archetypeId)).count();
        return Math.max(0, limit - used);
    }

    public List<QIOResourceDescriptor> infiniteResources() { return Collections.unmodifiableList(infiniteResources); }

    /** The given node's own resources are not counted against the limit. */
    public boolean canSelectInfiniteResource(UUID node, QIOResourceDescriptor descriptor)
    {
        CloudworksGuiData.SpecialResource permission = infinitePermissions.get(descriptor);
        if (permission == null || draft == null) return false;
        // An unlimited permission skips counting entirely.
        if (permission.unlimitedPlacement) return true;
        // Counts resource uses outside this line plus uses in other archetype channels of the
        // draft. Excluding node lets a channel re-select or keep its own resource without counting
        // itself.
        long used = permission.usedOutsideLine;
        for (CloudworksLineDraft.Channel channel : draft.channels)
            if (!channel.id.equals(node) && !channel.archetypeId.isEmpty())
                for (CloudworksLineDraft.Resource resource : channel.resources)
                    if (descriptor.equals(resource.descriptor)) used++;
        // Example: nodeLimit 3, usedOutsideLine 1 and one other archetype channel using the
        // descriptor gives 2 < 3, so the selection is allowed.
        return used < permission.nodeLimit;
    }

    /**
     * Removes the whole selected node when all is set, when it has at most one machine, or when it
     * is not a machine. Otherwise it takes one machine off the count.
     */
    public void remove(boolean all)
    {
        CloudworksLineDraft.Machine machine = selectedMachine();
        // A blueprint-waiting node cannot be partly removed.
        if (machine != null && machine.waiting != null) all = true;
        if (machine == null || all || machine.count <= 1)
        {
            UUID removed = selectedNode;
            if (removed == null) return;
            java.util.Set<UUID> ids = new java.util.LinkedHashSet<>();
            // The waiting group id comes from the machine, or from the selected channel when the
            // selected node is a channel.
            ids.add(removed); UUID waiting = machine == null ? null : machine.waiting;
            CloudworksLineDraft.Channel selected = selectedChannel(); if (selected != null) waiting = selected.waiting;
            boolean cancelsBlueprint = waiting != null;
            if (cancelsBlueprint)
            {
                for (CloudworksLineDraft.Machine candidate : draft.machines) if (waiting.equals(candidate.waiting)) ids.add(candidate.id);
                for (CloudworksLineDraft.Channel candidate : draft.channels) if (waiting.equals(candidate.waiting)) ids.add(candidate.id);
                // Cancelling a blueprint removes its whole group and clears the history.
                clearHistory();
            } else recordUndo();
            // The geometry helper removes the listed nodes from the draft; the selected wire is
            // checked afterwards because it may be among the links removed with them.
            mekanism.cloudworks.common.service.CloudworksDraftGeometry.remove(draft, ids);
            invalidateMachineList();
            // Focus moves to the first remaining selected id, or null when none remain.
            selection.removeAll(ids); selectedNode = selection.stream().findFirst().orElse(null);
            if (draft.links.stream().noneMatch(link -> link.id.equals(selectedWire))) selectedWire = null;
        } else { recordUndo(); machine.count--; invalidateMachineList(); }
        // Runs on both paths because machine totals changed either way.
        refreshUpgradeLimits();
    }

    /**
     * Moves every selected node by dx, dy only if the geometry helper accepts the whole move, so a
     * refused move records no history.
     */
    public boolean moveSelection(int dx, int dy)
    {
        if (draft == null || (dx == 0 && dy == 0)
                || !mekanism.cloudworks.common.service.CloudworksDraftGeometry.canMove(draft, selection, dx, dy))
            return false;
        recordUndo();
        mekanism.cloudworks.common.service.CloudworksDraftGeometry.move(draft, selection, dx, dy);
        // Only the usage counter is bumped; positions changed but machine counts did not, so
        // available counts stay cached.
        machineUsageVersion++;
        return true;
    }

    /**
     * Removes every selected node, widened to every member of any blueprint group touched by the
     * selection.
     */
    public boolean removeSelection()
    {
        if (draft == null || selection.isEmpty()) return false;
        java.util.Set<UUID> removed = new java.util.LinkedHashSet<>(selection);
        java.util.Set<UUID> waitingGroups = new java.util.HashSet<>();
        for (CloudworksLineDraft.Machine machine : draft.machines)
            if (removed.contains(machine.id) && machine.waiting != null) waitingGroups.add(machine.waiting);
        for (CloudworksLineDraft.Channel channel : draft.channels)
            if (removed.contains(channel.id) && channel.waiting != null) waitingGroups.add(channel.waiting);
        if (!waitingGroups.isEmpty())
        {
            for (CloudworksLineDraft.Machine machine : draft.machines)
                if (waitingGroups.contains(machine.waiting)) removed.add(machine.id);
            for (CloudworksLineDraft.Channel channel : draft.channels)
                if (waitingGroups.contains(channel.waiting)) removed.add(channel.id);
        }
        boolean cancelsBlueprint = !waitingGroups.isEmpty();
        // Cancelling a blueprint group clears undo and redo instead of recording a snapshot.
        if (cancelsBlueprint) clearHistory(); else recordUndo();
        mekanism.cloudworks.common.service.CloudworksDraftGeometry.remove(draft, removed);
        invalidateMachineList();
        selection.removeAll(removed);
        // Focus is kept if the focused node survived; otherwise it moves to the first remaining
        // selected id.
        if (!selection.contains(selectedNode)) selectedNode = selection.stream().findFirst().orElse(null);
        if (draft.links.stream().noneMatch(link -> link.id.equals(selectedWire))) selectedWire = null;
        refreshUpgradeLimits();
        return true;
    }

    /**
     * Appends the link unchanged; any validation of its ports is left to the caller.
     */
    public void addLink(CloudworksLineDraft.Wire link) { if (draft != null) { recordUndo(); draft.links.add(link); } }

    /**
     * Returns false when no link has the id, so history is not touched for a missing link.
     */
    public boolean removeLink(UUID id)
    {
        if (draft == null || id == null || draft.links.stream().noneMatch(link -> link.id.equals(id))) return false;
        recordUndo(); draft.links.removeIf(link -> link.id.equals(id)); selectedWire = null; return true;
    }

    /**
     * Renaming to the current name records nothing and returns false.
     */
    public boolean setName(String name)
    {
        if (draft == null || name == null || draft.name.equals(name)) return false;
        recordUndo();
        draft.name = name;
        return true;
    }

    /**
     * Refused for unresolved descriptors, duplicates, or when MAX_MARKERS is reached.
     */
    public boolean addMarker(QIOResourceDescriptor descriptor)
    {
        if (draft == null || descriptor == null || !descriptor.isResolved()
                || draft.markers.size() >= CloudworksLineDraft.MAX_MARKERS
                || draft.markers.contains(descriptor)) return false;
        recordUndo();
        draft.markers.add(descriptor);
        return true;
    }

    public boolean removeMarker(QIOResourceDescriptor descriptor)
    {
        if (draft == null || descriptor == null || !draft.markers.contains(descriptor)) return false;
        recordUndo();
        draft.markers.remove(descriptor);
        return true;
    }

    /**
     * When there is no draft, passing enabled as current makes setBoolean see no change;
     * setBoolean also returns false for a null draft.
     */
    public boolean setEnabled(boolean enabled) { return setBoolean(draft == null ? enabled : draft.enabled, enabled, 0); }

    public boolean setOffline(boolean enabled) { return setBoolean(draft == null ? enabled : draft.runWhileOwnerOffline, enabled, 1); }

    public boolean setReceivingFlow(boolean enabled) { return setBoolean(draft == null ? enabled : draft.receivingFlow, enabled, 2); }

    public boolean setSendingFlow(boolean enabled) { return setBoolean(draft == null ? enabled : draft.sendingFlow, enabled, 3); }

    /**
     * field selects the flag: 0 enabled, 1 runWhileOwnerOffline, 2 receivingFlow, any other value
     * sendingFlow.
     */
    private boolean setBoolean(boolean current, boolean next, int field)
    {
        if (draft == null || current == next) return false;
        recordUndo();
        if (field == 0) draft.enabled = next;
        else if (field == 1) draft.runWhileOwnerOffline = next;
        else if (field == 2) draft.receivingFlow = next;
        else draft.sendingFlow = next;
        return true;
    }

    /**
     * Unlike the channel version, this does not refuse nodes waiting on a blueprint.
     */
    public boolean setMachineActive(UUID id, boolean active)
    {
        CloudworksLineDraft.Machine machine = findMachine(id);
        if (machine == null || machine.active == active) return false;
        recordUndo();
        machine.active = active;
        return true;
    }

    public boolean setChannelActive(UUID id, boolean active)
    {
        CloudworksLineDraft.Channel channel = findChannel(id);
        if (channel == null || channel.waiting != null || channel.active == active) return false;
        recordUndo(); channel.active = active; return true;
    }

    /**
     * Changes the recipe type only when the machine type accepts it, then drops each link on this
     * machine whose port no longer exists, has the wrong role, or carries a different codec than
     * the other end.
     */
    public boolean setMachineRecipeType(UUID id, String typeId)
    {
        CloudworksLineDraft.Machine machine = findMachine(id);
        if (machine == null || machine.waiting != null || machine.recipeType.equals(typeId)
                || !CloudworksRegistries.acceptsRecipeType(machine.type, typeId)) return false;
        recordUndo();
        machine.recipeType = typeId;
        // Remove only the links made invalid by the new port layout or codecs.
        int removed = 0;
        // The layout is read after recipeType is set, so it describes the ports of the new recipe.
        MachineSlotLayout layout = CloudworksNodeMechanisms.slots(machine);
        for (java.util.Iterator<CloudworksLineDraft.Wire> iterator = draft.links.iterator(); iterator.hasNext(); )
        {
            CloudworksLineDraft.Wire wire = iterator.next();
            if (!wire.source.equals(id) && !wire.target.equals(id)) continue;
            boolean valid = true;
            if (wire.source.equals(id))
            {
                // Outgoing links must start at an OUTPUT slot whose codec equals the codec at the
                // link's other end.
                MachineSlotLayout.Slot slot = layout == null ? null : layout.find(wire.sourcePort);
                valid = slot != null && slot.role() == MachineSlotLayout.PortRole.OUTPUT
                        && wireCodec(wire.target, wire.targetPort).equals(slot.codecId().toString());
            }
            if (valid && wire.target.equals(id))
            {
                MachineSlotLayout.Slot slot = layout == null ? null : layout.find(wire.targetPort);
                // Incoming links are checked only if the outgoing check passed, and need an
                // input-role slot with a matching codec.
                valid = slot != null && slot.role().isInput() && wireCodec(wire.source, wire.sourcePort).equals(slot.codecId().toString());
            }
            if (!valid)
            {
                iterator.remove();
                if (java.util.Objects.equals(selectedWire, wire.id)) selectedWire = null;
                removed++;
            }
        }
        // The undo snapshot was taken before any link was removed, so undo restores the removed
        // links too.
        if (removed > 0) notice = "cloudworks.editor.recipe_links_removed";
        return true;
    }

    /**
     * Replaces the list contents rather than the list object, so the machine keeps its own list
     * instance.
     */
    public boolean setOreRules(UUID id, List<CloudworksOreRule> rules)
    {
        CloudworksLineDraft.Machine machine = findMachine(id);
        if (machine == null || machine.oreRules.equals(rules)) return false;
        recordUndo(); machine.oreRules.clear(); machine.oreRules.addAll(rules); return true;
    }

    public boolean setFusionInjectionRate(UUID id, int rate)
    {
        CloudworksLineDraft.Machine machine = findMachine(id);
        if (machine == null || machine.waiting != null || machine.fusionInjectionRate == rate
                || !CloudworksFusionNodeContracts.isController(machine.type)) return false;
        // This runs before recordUndo, so if the check rejects the rate by throwing, neither the
        // history nor the draft changes.
        CloudworksFusionNodeContracts.validateInjection(rate);
        recordUndo(); machine.fusionInjectionRate = rate; return true;
    }

    /**
     * Gives the codec id string at a node's port: a machine slot's codec, the port name itself for
     * plain channels, and the first resource's codec for archetype channels. Unknown nodes,
     * missing slots and empty archetype channels give an empty string.
     */
    private String wireCodec(UUID node, String port)
    {
        if (draft == null) return "";
        for (CloudworksLineDraft.Machine machine : draft.machines)
            if (machine.id.equals(node)) {
                MachineSlotLayout layout = CloudworksNodeMechanisms.slots(machine);
                MachineSlotLayout.Slot slot = layout == null ? null : layout.find(port);
                return slot == null ? "" : slot.codecId().toString();
            }
        for (CloudworksLineDraft.Channel channel : draft.channels)
            if (channel.id.equals(node)) return channel.archetypeId.isEmpty() ? port
                    : channel.resources.isEmpty() ? "" : channel.resources.get(0).descriptor.getCodecId().toString();
        return "";
    }

    /** One-shot feedback after an automatic edit; empty means there is no pending message. */
    public String takeNotice() { String value = notice; notice = ""; return value; }

    /**
     * Plain channels collect any number of distinct resolved resources. Archetype channels must
     * also pass canSelectInfiniteResource.
     */
    public boolean addChannelResource(UUID id, QIOResourceDescriptor descriptor)
    {
        CloudworksLineDraft.Channel channel = findChannel(id);
        if (channel == null || descriptor == null || !descriptor.isResolved()
                || channel.resources.stream().anyMatch(resource -> resource.descriptor.equals(descriptor))) return false;
        // The archetype path checks the permission before recordUndo, so a refused resource leaves
        // no history entry.
        if (!channel.archetypeId.isEmpty())
        {
            if (!canSelectInfiniteResource(id, descriptor)) return false;
            recordUndo();
            // An archetype Channel holds a single resource; the new one replaces the old.
            channel.resources.clear();
            channel.resources.add(new CloudworksLineDraft.Resource(descriptor, 1));
            removeInvalidChannelLinks(id, descriptor.getCodecId().toString());
            return true;
        }
        // Plain channels start each new resource at amount 1; setChannelResourceAmount changes it
        // later.
        recordUndo(); channel.resources.add(new CloudworksLineDraft.Resource(descriptor, 1)); return true;
    }

    /**
     * For archetype channels the codec is reset to empty, so each link whose port on this channel
     * is not empty is removed.
     */
    public boolean removeChannelResource(UUID id, QIOResourceDescriptor descriptor)
    {
        CloudworksLineDraft.Channel channel = findChannel(id);
        if (channel == null || descriptor == null || channel.resources.stream().noneMatch(resource -> resource.descriptor.equals(descriptor))) return false;
        recordUndo(); channel.resources.removeIf(resource -> resource.descriptor.equals(descriptor));
        if (!channel.archetypeId.isEmpty()) removeInvalidChannelLinks(id, "");
        return true;
    }

    /**
     * Only plain channels have adjustable amounts; archetype channels and amounts of zero or less
     * are refused.
     */
    public boolean setChannelResourceAmount(UUID id, QIOResourceDescriptor descriptor, long amount)
    {
        CloudworksLineDraft.Channel channel = findChannel(id);
        if (channel == null || descriptor == null || amount <= 0 || !channel.archetypeId.isEmpty()) return false;
        for (CloudworksLineDraft.Resource resource : channel.resources) if (resource.descriptor.equals(descriptor) && resource.amount != amount)
        {
            recordUndo(); resource.amount = amount; return true;
        }
        return false;
    }

    /**
     * The check is exact: equal priority and an identical ratio value mean no change and no
     * history entry.
     */
    public boolean updateLink(UUID id, int priority, double ratio)
    {
        CloudworksLineDraft.Wire wire = findLink(id);
        if (wire == null || wire.priority == priority && wire.ratio == ratio) return false;
        recordUndo(); wire.priority = priority; wire.ratio = ratio; return true;
    }

    /**
     * Filters behave like a set of resolved descriptors; duplicates are refused.
     */
    public boolean addLinkFilter(UUID id, QIOResourceDescriptor descriptor)
    {
        CloudworksLineDraft.Wire wire = findLink(id);
        if (wire == null || descriptor == null || !descriptor.isResolved() || wire.filters.contains(descriptor)) return false;
        recordUndo(); wire.filters.add(descriptor); return true;
    }

    public boolean removeLinkFilter(UUID id, QIOResourceDescriptor descriptor)
    {
        CloudworksLineDraft.Wire wire = findLink(id);
        if (wire == null || descriptor == null || !wire.filters.contains(descriptor)) return false;
        recordUndo(); wire.filters.remove(descriptor); return true;
    }

    private CloudworksLineDraft.Machine findMachine(UUID id)
    { if (draft != null) for (CloudworksLineDraft.Machine machine : draft.machines) if (machine.id.equals(id)) return machine; return null; }

    private CloudworksLineDraft.Channel findChannel(UUID id)
    { if (draft != null) for (CloudworksLineDraft.Channel channel : draft.channels) if (channel.id.equals(id)) return channel; return null; }

    private CloudworksLineDraft.Wire findLink(UUID id)
    { if (draft != null) for (CloudworksLineDraft.Wire link : draft.links) if (link.id.equals(id)) return link; return null; }

    /**
     * A link's port on a channel is compared as a plain string with the codec id. Example: after
     * switching an archetype channel to a resource with another codec, each link still using the
     * old port name is removed and the notice is set.
     */
    private void removeInvalidChannelLinks(UUID channelId, String codec)
    {
        int removed = 0;
        for (java.util.Iterator<CloudworksLineDraft.Wire> iterator = draft.links.iterator(); iterator.hasNext(); )
        {
            CloudworksLineDraft.Wire wire = iterator.next();
            if (!wire.source.equals(channelId) && !wire.target.equals(channelId)) continue;
            // The link's port on this Channel must match the new codec.
            String port = wire.source.equals(channelId) ? wire.sourcePort : wire.targetPort;
            // Clears the wire focus when the focused link is the one removed.
            if (!port.equals(codec)) { iterator.remove(); if (java.util.Objects.equals(selectedWire, wire.id)) selectedWire = null; removed++; }
        }
        if (removed > 0) notice = "cloudworks.editor.resource_links_removed";
    }

    /**
     * Takes the server's draft as the new live draft. History is kept, and the selection is pruned
     * to nodes the new draft still has.
     */
    public void accept(CloudworksLineDraft authoritative) { draft = authoritative; invalidateMachineList(); pruneSelection(); }

    /**
     * Auxiliaries count as present here too, so a selected auxiliary survives accept, undo and
     * redo.
     */
    private void pruneSelection()
    {
        java.util.Set<UUID> present = new java.util.HashSet<>();
        draft.machines.forEach(machine -> present.add(machine.id));
        draft.channels.forEach(channel -> present.add(channel.id));
        draft.auxiliaries.forEach(auxiliary -> present.add(auxiliary.id));
        selection.retainAll(present);
        if (!present.contains(selectedNode)) selectedNode = null;
        if (draft.links.stream().noneMatch(link -> link.id.equals(selectedWire))) selectedWire = null;
    }

    /**
     * Requires a non-null draft. Clamps installed speed and energy to the capacity of the current
     * machines, so removing machines can lower the installed upgrades.
     */
    private void refreshUpgradeLimits()
    {
        // Normalizing may change custom assignments, so the custom budget cache is invalidated.
        mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits.normalizeDraft(draft);
        customBudgetVersion++;        draft.maxSpeed = mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits.draftCapacity(Upgrade.SPEED, draft.machines);
        draft.maxEnergy = mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits.draftCapacity(Upgrade.ENERGY, draft.machines);
        // Example: with maxSpeed now 4 and speed 6, speed becomes 4; the two freed upgrades show
        // up in pool().
        draft.speed = Math.min(draft.speed, draft.maxSpeed); draft.energy = Math.min(draft.energy, draft.maxEnergy);
    }

    /** Upgrades still available: the pool plus what the persisted line held, minus what the draft installs. */
    public int pool(boolean speed)
    {
        // Computed in long so the sum cannot overflow. Example: pool 4, originally installed 2,
        // draft installs 5 gives 1.
        long available = speed
                ? (long) poolSpeed + originalSpeed - draft.speed
                : (long) poolEnergy + originalEnergy - draft.energy;
        // Clamped into 0 to Integer.MAX_VALUE before narrowing to int.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, available));
    }

    /**
     * Reads the draft directly, so callers must ensure a draft is loaded.
     */
    public int installed(boolean speed) { return speed ? draft.speed : draft.energy; }

    /** View of custom upgrade types for rendering. */
    public List<CloudworksGuiData.CustomUpgrade> customPoolView() { return Collections.unmodifiableList(customPoolEntries); }

    /** Ids of every custom type in the cloud pool, the line backing or the draft. */
    public List<String> customPoolIds()
    {
        refreshCustomBudget();
        java.util.Set<String> ids = new java.util.LinkedHashSet<>(customCloudPool.keySet());
        ids.addAll(customLineBacking.keySet());
        ids.addAll(customAssigned.keySet());
        return new ArrayList<>(ids);
    }

    /** The GUI data last passed to refreshBudget. */
    public CloudworksGuiData graphSnapshot() { return seenData; }

    /**
     * Combines pool, line backing and the draft's assigned total for one type, with missing types
     * counted as 0.
     */
    public long customCloudAvailable(String typeId)
    {
        refreshCustomBudget();
        return mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits.availableCustom(
                customCloudPool.getOrDefault(typeId, 0L), customLineBacking.getOrDefault(typeId, 0L),
                customAssigned.getOrDefault(typeId, 0L));
    }

    /**
     * Sums every machine's custom assignments into customAssigned. The cache is reused while both
     * the draft identity and customBudgetVersion are unchanged.
     */
    private void refreshCustomBudget()
    {
        if (customBudgetDraft == draft && cachedCustomBudgetVersion == customBudgetVersion) return;
        customAssigned.clear();
        // addExact makes a total that overflows long throw instead of wrapping.
        if (draft != null) draft.machines.forEach(machine -> machine.assignedCustom.forEach((id, count) -> customAssigned.merge(id, count, Math::addExact)));
        customBudgetDraft = draft; cachedCustomBudgetVersion = customBudgetVersion;
    }

    /**
     * Installs or removes custom upgrades of one type on a machine: all moves as many as capacity
     * and budget allow, otherwise one. The change is refused with a notice if it would remove a
     * port that is still linked.
     */
    public void nodeCustomUpgrade(UUID node, String typeId, boolean install, boolean all)
    {
        CloudworksLineDraft.Machine machine = findMachine(node);
        if (machine == null || machine.waiting != null) return;
        ResourceLocation id;
        // An invalid type id is ignored silently, with no notice or history entry.
        try { id = new ResourceLocation(typeId); } catch (Exception invalid) { return; }
        long current = machine.assignedCustom(typeId);
        long maximum = mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits.draftCustomCapacity(machine, id);
        long available = customCloudAvailable(typeId);
        // Example: capacity 4, current 1 and 10 available installs 3 with all, or 1 without.
        // Removing with all takes off all 1.
        long amount = install ? Math.min(maximum - current, available) : current;
        if (!all) amount = Math.min(1, amount);
        if (amount <= 0) return;
        // Preview the change on a copy and refuse it if a port that would disappear is still linked.
        CloudworksLineDraft.Machine candidate = new CloudworksLineDraft.Machine(machine.id, machine.type, machine.x, machine.y, machine.count);
        // The copy carries every field that could change the port layout, so the preview matches
        // what the real machine will have.
        candidate.recipeType = machine.recipeType; candidate.oreRules.addAll(machine.oreRules);
        candidate.fusionInjectionRate = machine.fusionInjectionRate; candidate.assignedCustom.putAll(machine.assignedCustom);
        candidate.assignedCustom(typeId, current + (install ? amount : -amount));
        try
        {
            // A port of the current layout missing from the preview layout fails the check only if
            // some link uses it on this node.
            MachineSlotLayout before = CloudworksNodeMechanisms.slots(machine), after = CloudworksNodeMechanisms.slots(candidate);
            if (before != null) for (MachineSlotLayout.Slot port : before.slots()) if (!CloudworksNodeMechanisms.samePort(port, after))
                    for (CloudworksLineDraft.Wire wire : draft.links)
                        if (wire.source.equals(node) && wire.sourcePort.equals(port.id())
                                || wire.target.equals(node) && wire.targetPort.equals(port.id()))
                        { notice = "cloudworks.error.node_mechanism_connected"; return; }
        }
        catch (IllegalArgumentException invalid) { notice = invalid.getMessage() == null || !invalid.getMessage().startsWith("cloudworks.error.")
                ? "cloudworks.error.node_upgrade_invalid" : invalid.getMessage(); return; }
        // History is recorded only after the preview passed, so a refused change leaves no undo
        // entry.
        recordUndo();
        machine.assignedCustom(typeId, current + (install ? amount : -amount));
    }

    /**
     * Limits are refreshed first so maxSpeed and maxEnergy match the current machines. Example:
     * installing all with pool 3, maximum 8 and current 6 gives 8.
     */
    public void upgrade(boolean speed, boolean install, boolean all)
    {
        refreshUpgradeLimits();
        int current = installed(speed), maximum = speed ? draft.maxSpeed : draft.maxEnergy;
        // Removal with all takes every installed upgrade; without all, one.
        int amount = install ? Math.min(pool(speed), maximum - current) : Math.max(0, installed(speed));
        if (!all) amount = Math.min(1, amount);
        int updated = current + (install ? amount : -amount);
        // A change of zero, from an empty pool, full capacity or nothing installed, records no
        // history.
        if (updated == current) return;
        recordUndo();
        if (speed) draft.speed = updated; else draft.energy = updated;
    }

    public boolean canUndo() { return !undo.isEmpty(); }

    public boolean canRedo() { return !redo.isEmpty(); }

    /**
     * Must be called before a change. It stores a deep copy through the codec so later edits to
     * the live draft leave the snapshot unchanged, and any new edit discards the redo branch.
     */
    public void recordUndo()
    {
        if (draft == null) return;
        // Bumping these counters lets views and the custom budget cache notice the coming edit.
        draftVersion++;
        customBudgetVersion++;
        undo.addFirst(CloudworksLineDraftCodec.copy(draft)); trim(undo); redo.clear();
    }

    /**
     * Moves the live draft onto the redo deque and restores the newest snapshot as a new object.
     * The machine counts and selection are then refreshed against it.
     */
    public boolean undo()
    {
        if (draft == null || undo.isEmpty()) return false;
        redo.addFirst(CloudworksLineDraftCodec.copy(draft)); trim(redo);
        draft = undo.removeFirst(); invalidateMachineList(); pruneSelection();
        return true;
    }

    /**
     * Mirror of undo: the live draft goes back onto the undo deque without clearing redo.
     */
    public boolean redo()
    {
        if (draft == null || redo.isEmpty()) return false;
        undo.addFirst(CloudworksLineDraftCodec.copy(draft)); trim(undo);
        draft = redo.removeFirst(); invalidateMachineList(); pruneSelection();
        return true;
    }

    /**
     * Each palette entry's count is the pool count plus the persisted line's machines of that type
     * minus the draft's. Example: pool 5, persisted 2, draft 3 gives 4; results below zero are
     * shown as 0.
     */
    private void rebuildAvailableCounts()
    {
        Map<mekanism.cloudworks.common.registry.MachineKey, Long> adjustments = new HashMap<>();
        // Machines of the persisted line count as available; machines in the draft are taken out.
        for (CloudworksLineDraft.Machine machine : original)
            adjustments.merge(CloudworksRegistries.identityKey(machine.type), machine.count, Math::addExact);
        for (CloudworksLineDraft.Machine machine : draft.machines)
            adjustments.merge(CloudworksRegistries.identityKey(machine.type), -machine.count, Math::addExact);
        availableCounts = new long[machines.size()];
        for (int i = 0; i < machines.size(); i++)
        {
            CloudworksGuiData.Machine entry = machines.get(i);
            mekanism.cloudworks.common.registry.MachineKey key = CloudworksRegistries.identityKey(entry.stack);
            // Types match by identity key, the same key sameMachineType compares last.
            availableCounts[i] = Math.max(0, Math.addExact(entry.available, adjustments.getOrDefault(key, 0L)));
        }
        // Marks the cache valid until invalidateMachineList bumps machineListVersion.
        availableVersion = machineListVersion;
    }

    /**
     * Bumps every counter that depends on machine counts, and sets availableVersion to -1, which
     * forces the next available() call to rebuild.
     */
    private void invalidateMachineList()
    {
        machineListVersion++;
        machineUsageVersion++;
        customBudgetVersion++;
        availableVersion = -1;
    }

    /**
     * Drops both deques; canUndo and canRedo then return false.
     */
    public void clearHistory() { undo.clear(); redo.clear(); }

    /**
     * Drops the oldest snapshots from the tail. Example: a 51st entry removes the oldest one.
     */
    private static void trim(Deque<CloudworksLineDraft> history) { while (history.size() > HISTORY_LIMIT) history.removeLast(); }
}
