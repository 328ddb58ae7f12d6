/*
 * Describes one upload or download of machines, upgrades or a resource, with a positive amount and
 * a target warehouse. Each factory fixes the direction and kind and fills only the matching
 * payload, leaving the others null or empty. The short constructor picks the warehouse from the
 * direction and delegates to the full one, which validates everything. Only the resource factories
 * can name a warehouse explicitly.
 */
package mekanism.cloudworks.api.transfer;

import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.oredict.OreDictionary;

/** Immutable upload or download operation. */
public final class CloudworksTransferRequest {

    public enum Direction { UPLOAD, DOWNLOAD }

    public enum Kind { MACHINE, UPGRADE, RESOURCE }

    /**
     * By default UPLOAD uses RECEIVING and DOWNLOAD uses SENDING; TRANSFER is reachable only
     * through the resource factories that take a warehouse argument.
     */
    public enum Warehouse { RECEIVING, TRANSFER, SENDING }

    private final Direction direction;
    private final Kind kind;
    private final ItemStack machine;
    private final ResourceLocation upgrade;
    private final QIOResourceDescriptor resource;
    private final long amount;
    private final Warehouse warehouse;

    private CloudworksTransferRequest(Direction direction, Kind kind, ItemStack machine, ResourceLocation upgrade,
          QIOResourceDescriptor resource, long amount) {
        // Through this choice, for example, uploadMachine gets RECEIVING and downloadUpgrade gets
        // SENDING.
        this(direction, kind, machine, upgrade, resource, amount,
            direction == Direction.UPLOAD ? Warehouse.RECEIVING : Warehouse.SENDING);
    }

    private CloudworksTransferRequest(Direction direction, Kind kind, ItemStack machine, ResourceLocation upgrade,
          QIOResourceDescriptor resource, long amount, Warehouse warehouse) {
        // Runs before any field is set, so a zero or negative amount fails whatever the kind.
        if (amount <= 0L) {
            throw new IllegalArgumentException("Transfer amount must be positive");
        }
        this.direction = Objects.requireNonNull(direction);
        this.kind = Objects.requireNonNull(kind);
        // Null becomes ItemStack.field_190927_a, so machine() never works on null, including for
        // upgrade and resource requests.
        this.machine = machine == null ? ItemStack.field_190927_a : machine.func_77946_l();
        if (!this.machine.func_190926_b()) {
            this.machine.func_190920_e(1);
        }
        this.upgrade = upgrade;
        this.resource = resource;
        this.amount = amount;
        // The full constructor accepts any warehouse for either direction; it does not check how
        // warehouse and direction are paired.
        this.warehouse = Objects.requireNonNull(warehouse);

        // The payload checks run after the fields are assigned, but a failure throws out of the
        // constructor, so no unchecked request is returned. A machine request needs a stack not
        // flagged by func_190926_b whose func_77960_j() differs from OreDictionary.WILDCARD_VALUE.
        if (kind == Kind.MACHINE && (this.machine.func_190926_b() || this.machine.func_77960_j() == OreDictionary.WILDCARD_VALUE)) {
            throw new IllegalArgumentException("Machine requires one concrete identity");
        }
        if (kind == Kind.UPGRADE && upgrade == null) {
            throw new IllegalArgumentException("Upgrade is empty");
        }
        // A resource must be present and report isResolved(); the descriptor is then stored as
        // given.
        if (kind == Kind.RESOURCE && (resource == null || !resource.isResolved())) {
            throw new IllegalArgumentException("Resource is unresolved");
        }
    }

    public static CloudworksTransferRequest uploadMachine(ItemStack machine, long amount) {
        return new CloudworksTransferRequest(Direction.UPLOAD, Kind.MACHINE, machine, null, null, amount);
    }

    public static CloudworksTransferRequest downloadMachine(ItemStack machine, long amount) {
        return new CloudworksTransferRequest(Direction.DOWNLOAD, Kind.MACHINE, machine, null, null, amount);
    }

    public static CloudworksTransferRequest uploadUpgrade(ResourceLocation upgrade, long amount) {
        return new CloudworksTransferRequest(Direction.UPLOAD, Kind.UPGRADE, null, upgrade, null, amount);
    }

    public static CloudworksTransferRequest downloadUpgrade(ResourceLocation upgrade, long amount) {
        return new CloudworksTransferRequest(Direction.DOWNLOAD, Kind.UPGRADE, null, upgrade, null, amount);
    }

    public static CloudworksTransferRequest uploadResource(QIOResourceDescriptor resource, long amount) {
        return new CloudworksTransferRequest(Direction.UPLOAD, Kind.RESOURCE, null, null, resource, amount);
    }

    /**
     * Same as the two-argument form but with a caller-chosen warehouse, which must not be null.
     */
    public static CloudworksTransferRequest uploadResource(QIOResourceDescriptor resource, long amount,
          Warehouse warehouse) {
        return new CloudworksTransferRequest(Direction.UPLOAD, Kind.RESOURCE, null, null, resource, amount, warehouse);
    }

    public static CloudworksTransferRequest downloadResource(QIOResourceDescriptor resource, long amount) {
        return new CloudworksTransferRequest(Direction.DOWNLOAD, Kind.RESOURCE, null, null, resource, amount);
    }

    public static CloudworksTransferRequest downloadResource(QIOResourceDescriptor resource, long amount,
          Warehouse warehouse) {
        return new CloudworksTransferRequest(Direction.DOWNLOAD, Kind.RESOURCE, null, null, resource, amount,
            warehouse);
    }

    public Direction direction() {
        return direction;
    }

    public Kind kind() {
        return kind;
    }

    public ItemStack machine() {
        return machine.func_77946_l();
    }

    /**
     * Null unless kind is UPGRADE, since only the upgrade factories pass one in.
     */
    public ResourceLocation upgrade() {
        return upgrade;
    }

    /**
     * Null unless kind is RESOURCE; for resource requests it is a resolved descriptor.
     */
    public QIOResourceDescriptor resource() {
        return resource;
    }

    public long amount() {
        return amount;
    }

    public Warehouse warehouse() {
        return warehouse;
    }
}
