/*
 * Carries out one editor operation from a player's open container through
 * CloudworksPlayerDataManager, on the container owner's lines. View, resource-choice, cache,
 * capacity, inventory upload, merge and upgrade operations are handled directly. Every other
 * operation runs inside manager.edit against a single production line. Bad input ends in an
 * IllegalArgumentException whose message is an error key; malformed numbers raise
 * NumberFormatException, which is also an IllegalArgumentException. Each normal return is true.
 */
package mekanism.cloudworks.common.service;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.transfer.CloudworksUploadResult;
import mekanism.cloudworks.api.transfer.ICloudworksUploadSource;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.registry.CloudworksRegistries;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/** Applies editor actions sent by a player to the owner's production lines on the server. */
public final class CloudworksEditorActions {

    private CloudworksEditorActions() {
    }

    public static boolean apply(final ContainerCloudworks container, final EntityPlayerMP player, final CloudworksNetwork.Operation operation,
          final UUID lineId, final UUID nodeId, final String value) {
        final CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
        // Lines are looked up by the container's owner, while stacks come from the acting player's
        // inventory.
        final UUID owner = container.ownerId();
        if (operation == CloudworksNetwork.Operation.VIEW_LINE) {
            container.selectGraph(lineId);
            return true;
        }
        if (operation == CloudworksNetwork.Operation.RESOURCE_CHOICES) {
            // value is split at the first bar only: "3|ab|c" passes "ab|c" as the text and 3 as
            // the number, and with no bar the text is empty.
            final String[] parts = value.split("\\|", 2);
            container.loadResources(lineId, nodeId, parts.length == 2 ? parts[1] : "", Integer.parseInt(parts[0]));
            return true;
        }
        if (operation == CloudworksNetwork.Operation.RETURN_CACHE) {
            manager.returnCache(owner, lineId, nodeId);
            return true;
        }
        if (operation == CloudworksNetwork.Operation.LINE_BUFFER_CAPACITY) {
            // The stack must be a LineCapacityCard, and it is reduced by func_190918_g(1) only
            // after the manager accepts the increase, so a refusal leaves it untouched.
            final ItemStack held = player.func_184614_ca();
            if (held.func_190926_b() || held.func_77973_b() != CloudworksItems.LineCapacityCard) {
                throw new IllegalArgumentException("cloudworks.error.line_capacity_card");
            }
            final int result = manager.increaseLineBufferMultiplier(owner, lineId);
            // Results -1 and -2 map to the not_found and line_capacity_max keys; any other result
            // counts as accepted.
            if (result == -1) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            if (result == -2) {
                throw new IllegalArgumentException("cloudworks.error.line_capacity_max");
            }
            held.func_190918_g(1);
            return true;
        }
        if (operation == CloudworksNetwork.Operation.CLEAR_NODE_CACHE) {
            manager.clearNodeCache(owner, lineId, nodeId);
            return true;
        }
        if (operation == CloudworksNetwork.Operation.ADD_INVENTORY) {
            // value is "slot,x,y"; for example "4,120,-48" uploads the stack in slot 4 at x 120
            // and y -48. The slot must be 0..35 and exactly three parts are required.
            final String[] parts = value.split(",");
            final int slot = Integer.parseInt(parts[0]);
            if (slot < 0 || slot >= 36 || parts.length != 3) {
                throw error();
            }
            final ItemStack stack = player.field_71071_by.func_70301_a(slot);
            if (stack.func_190926_b()) {
                throw error();
            }
            if (!CloudworksRegistries.isRegistered(stack)) {
                throw new IllegalArgumentException("cloudworks.error.machine_unregistered");
            }
            // The source is built over the player's inventory list with both the acting player's
            // id and the line owner, plus a callback that touches the inventory and the open
            // container.
            final ICloudworksUploadSource source = new CloudworksPlayerInventorySource(player.field_71071_by.field_70462_a, player.func_110124_au(), owner, () -> {
                player.field_71071_by.func_70296_d();
                player.field_71069_bz.func_75142_b();
            });
            // The whole stack count is offered, and both coordinates pass the range check in
            // coordinate before the manager is called.
            final CloudworksUploadResult uploaded = manager.uploadMachines(source, lineId, stack, stack.func_190916_E(), coordinate(parts[1]), coordinate(parts[2]));
            if (!uploaded.success()) {
                // A refusal becomes a key from its lower-cased name; for example, a refusal
                // constant named ABC_DEF yields cloudworks.error.abc_def.
                throw new IllegalArgumentException("cloudworks.error." + uploaded.refusal().name().toLowerCase(Locale.ROOT));
            }
            return true;
        }
        if (operation == CloudworksNetwork.Operation.MERGE_MACHINE) {
            // value is only the slot index, 0..35; unlike ADD_INVENTORY, no registration check is
            // made before merging.
            final int slot = Integer.parseInt(value);
            if (slot < 0 || slot >= 36) {
                throw error();
            }
            final ItemStack stack = player.field_71071_by.func_70301_a(slot);
            if (stack.func_190926_b()) {
                throw error();
            }
            final ICloudworksUploadSource source = new CloudworksPlayerInventorySource(player.field_71071_by.field_70462_a, player.func_110124_au(), owner, () -> {
                player.field_71071_by.func_70296_d();
                player.field_71069_bz.func_75142_b();
            });
            final CloudworksUploadResult merged = manager.mergeMachines(source, lineId, nodeId, stack, stack.func_190916_E());
            if (!merged.success()) {
                throw new IllegalArgumentException("cloudworks.error." + merged.refusal().name().toLowerCase(Locale.ROOT));
            }
            return true;
        }
        if (operation == CloudworksNetwork.Operation.INSTALL_UPGRADE || operation == CloudworksNetwork.Operation.REMOVE_SPEED || operation == CloudworksNetwork.Operation.REMOVE_ENERGY) {
            final boolean install = operation == CloudworksNetwork.Operation.INSTALL_UPGRADE;
            // A value containing a colon is refused for all three operations. Installs accept only
            // "speed" or "energy" in any case, while removals take the kind from the operation and
            // ignore value.
            if (value != null && value.indexOf(':') >= 0) {
                throw error();
            }
            final boolean speed;
            if (install) {
                if ("speed".equalsIgnoreCase(value)) {
                    speed = true;
                } else if ("energy".equalsIgnoreCase(value)) {
                    speed = false;
                } else {
                    throw error();
                }
            } else {
                speed = operation == CloudworksNetwork.Operation.REMOVE_SPEED;
            }
            if (install) {
                manager.installUpgradeFromPool(owner, lineId, speed);
            } else {
                manager.removeUpgradeToPool(owner, lineId, speed);
            }
            return true;
        }
        // Every remaining operation changes one line through manager.edit, and operations without
        // a case below reach default and throw.
        manager.edit(owner, lineId, line -> {
            switch (operation) {
                case MOVE_NODE -> {
                    // value is "x,z", and both numbers are range-checked before the node is looked
                    // up.
                    final String[] xy = value.split(",");
                    final int x = coordinate(xy[0]);
                    final int z = coordinate(xy[1]);
                    final MachineNodeData node = machine(line, nodeId);
                    if (node == null) {
                        throw error();
                    }
                    node.setPosition(x, z);
                }
                case TOGGLE_NODE -> {
                    final MachineNodeData node = machine(line, nodeId);
                    if (node == null) {
                        throw error();
                    }
                    node.setActive(!node.active());
                }
                case UPDATE_LINK -> {
                    ProductionLineLink selected = null;
                    // The loop does not stop at the first match, so if two links share an id the
                    // last one is used.
                    for (final ProductionLineLink link : line.links()) {
                        if (link.linkId().equals(nodeId)) {
                            selected = link;
                        }
                    }
                    if (selected == null) {
                        throw error();
                    }
                    // value is "priority,ratio", for example "2,0.25". The ratio must be finite
                    // and within 0..1 inclusive, and both numbers are parsed and checked before
                    // either field is set, so bad input changes nothing.
                    final String[] parts = value.split(",");
                    final double ratio = Double.parseDouble(parts[1]);
                    if (!Double.isFinite(ratio) || ratio < 0D || (ratio > 1D)) {
                        throw error();
                    }
                    selected.setPriority(Integer.parseInt(parts[0]));
                    selected.setRatio(ratio);
                }
                case FILTER_LINK_CHOICE, FILTER_LINK_HELD, FILTER_LINK_CLEAR -> {
                    ProductionLineLink selected = null;
                    for (final ProductionLineLink link : line.links()) {
                        if (link.linkId().equals(nodeId)) {
                            selected = link;
                        }
                    }
                    if (selected == null) {
                        throw error();
                    }
                    // CLEAR replaces the filters with an empty list, CHOICE adds the container's
                    // resource at the index given in value, and HELD adds the held stack as an
                    // item resource.
                    if (operation == CloudworksNetwork.Operation.FILTER_LINK_CLEAR) {
                        selected.setResourceFilters(Collections.emptyList());
                    } else if (operation == CloudworksNetwork.Operation.FILTER_LINK_CHOICE) {
                        selected.addResourceFilter(container.resourceChoice(lineId, nodeId, Integer.parseInt(value)));
                    } else {
                        final ItemStack held = player.func_184614_ca();
                        if (held.func_190926_b()) {
                            throw error();
                        }
                        selected.addResourceFilter(QIOResourceCodecs.item(held));
                    }
                }
                default -> throw error();
            }
        });
        return true;
    }

    /**
     * Parses an int and rejects magnitudes over 1,000,000; the long cast keeps Math.abs of
     * Integer.MIN_VALUE from staying negative and slipping through.
     */
    private static int coordinate(final String value) {
        final int number = Integer.parseInt(value);
        if (Math.abs((long) number) > 1000000L) {
            throw error();
        }
        return number;
    }

    /**
     * Linear search by node id, returning null when the line has no such machine.
     */
    private static MachineNodeData machine(final ProductionLineData line, final UUID id) {
        for (final MachineNodeData node : line.machines()) {
            if (node.nodeId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The generic editor key shared by malformed requests that have no more specific error.
     */
    private static IllegalArgumentException error() {
        return new IllegalArgumentException("cloudworks.error.editor");
    }
}
