/*
 * Describes one add-on insertion: machines or upgrades identified by an item stack, or upgrades
 * identified by a type id, each with a positive amount. Instances come only from the three
 * factories, and the private constructor rejects a non-positive amount and, for the two item-based
 * kinds, a missing or wildcard item.
 */
package mekanism.cloudworks.api.transfer;

import java.util.Objects;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.oredict.OreDictionary;

/** Immutable add-on insertion request. */
public final class CloudworksDepositRequest {
    /**
     * UPGRADE_TYPE is the only kind allowed to have no item; it carries the upgrade id instead,
     * which the other two factories leave null.
     */
    public enum Kind { MACHINE, UPGRADE_ITEM, UPGRADE_TYPE }

    private final Kind kind;
    private final ItemStack item;
    private final ResourceLocation upgrade;
    private final long amount;

    private CloudworksDepositRequest(Kind kind, ItemStack item, ResourceLocation upgrade, long amount) {
        // Checked first, so an amount of 0 fails even when the item is also invalid.
        if (amount <= 0L) {
            throw new IllegalArgumentException("Deposit amount must be positive");
        }
        this.kind = kind;
        this.upgrade = upgrade;
        this.amount = amount;
        // Null becomes ItemStack.field_190927_a, so the item field is never null and item() always
        // has a stack to call func_77946_l on.
        this.item = item == null ? ItemStack.field_190927_a : item.func_77946_l();
        // A stack whose func_77960_j() equals OreDictionary.WILDCARD_VALUE stands for any
        // metadata, so MACHINE and UPGRADE_ITEM refuse it just as they refuse an absent item.
        if (kind != Kind.UPGRADE_TYPE && (this.item.func_190926_b() || this.item.func_77960_j() == OreDictionary.WILDCARD_VALUE)) {
            throw new IllegalArgumentException("Deposit requires one concrete item identity");
        }
        if (!this.item.func_190926_b()) {
            this.item.func_190920_e(1);
        }
    }

    public static CloudworksDepositRequest machines(ItemStack machine, long amount) {
        return new CloudworksDepositRequest(Kind.MACHINE, machine, null, amount);
    }

    public static CloudworksDepositRequest upgrades(ItemStack item, long amount) {
        return new CloudworksDepositRequest(Kind.UPGRADE_ITEM, item, null, amount);
    }

    /** Inserts upgrades by type rather than by item. */
    public static CloudworksDepositRequest upgradeType(ResourceLocation type, long amount) {
        return new CloudworksDepositRequest(Kind.UPGRADE_TYPE, null, Objects.requireNonNull(type), amount);
    }

    public Kind kind() { return kind; }
    public ItemStack item() { return item.func_77946_l(); }
    public ResourceLocation upgrade() { return upgrade; }
    public long amount() { return amount; }
}
