/*
 * Exposes script calls that deposit machines and upgrades into cloud storage, or upload and
 * download machines, upgrade types and resources. Overloads fill in defaults and fall through to
 * the *To variants, where an empty owner means the acting player's own storage. Deposits then go
 * through submit and transfers through transfer. Both require a server-side EntityPlayerMP,
 * resolve the target UUID and only then build the request from a supplier. Because of this,
 * conversion errors during building are caught and reported as refused results instead of being
 * thrown into the script. Every call returns immediately with a result object backed by the API's
 * completion stage.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.player.IPlayer;

import java.util.UUID;
import java.util.function.Supplier;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.api.transfer.CloudworksDepositResult;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.api.transfer.CloudworksTransferResult;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

@ZenClass("mods.cloudworks.Storage")
@ZenRegister
public final class CloudworksStorage {
    
    private CloudworksStorage() {}

    @ZenMethod
    public static CloudworksStorageResult addMachine(final IPlayer player, final IItemStack machine) {
        // The amount defaults to the stack's count. A null machine gives 0, which submit refuses
        // as INVALID_AMOUNT before the supplier runs.
        return addMachine(player, machine, machine == null ? 0 : machine.getAmount());
    }

    @ZenMethod
    public static CloudworksStorageResult addMachine(final IPlayer player, final IItemStack machine, final long amount) {
        return addMachineTo(player, "", machine, amount);
    }

    @ZenMethod
    public static CloudworksStorageResult addMachineTo(final IPlayer player, final String owner, final IItemStack machine, final long amount) {
        // Building the request inside a supplier defers CloudworksMachines.stack until after the
        // amount check and inside submit's try block.
        return submit(player, owner, () -> CloudworksDepositRequest.machines(CloudworksMachines.stack(machine), amount), amount);
    }

    @ZenMethod
    public static CloudworksStorageResult addUpgrade(final IPlayer player, final IItemStack upgrade) {
        return addUpgrade(player, upgrade, upgrade == null ? 0 : upgrade.getAmount());
    }

    @ZenMethod
    public static CloudworksStorageResult addUpgrade(final IPlayer player, final IItemStack upgrade, final long amount) {
        return addUpgradeTo(player, "", upgrade, amount);
    }

    @ZenMethod
    public static CloudworksStorageResult addUpgradeTo(final IPlayer player, final String owner, final IItemStack upgrade, final long amount) {
        return submit(player, owner, () -> CloudworksDepositRequest.upgrades(CloudworksMachines.stack(upgrade), amount), amount);
    }

    @ZenMethod
    public static CloudworksStorageResult addUpgradeType(final IPlayer player, final String type, final long amount) {
        return addUpgradeTypeTo(player, "", type, amount);
    }

    @ZenMethod
    public static CloudworksStorageResult addUpgradeTypeTo(final IPlayer player, final String owner, final String type, final long amount) {
        // "speed" and "energy" are shorthands for the built-in module ids. Any other string is
        // parsed as a ResourceLocation, for example "mymod:heat". This repeats parseUpgrade's
        // mapping.
        return submit(player, owner, () -> CloudworksDepositRequest.upgradeType("speed".equals(type) ? MachineModuleType.SPEED_ID
              : "energy".equals(type) ? MachineModuleType.ENERGY_ID : new ResourceLocation(type), amount), amount);
    }

    @ZenMethod
    public static CloudworksTransferStorageResult uploadMachine(final IPlayer player, final IItemStack machine, final long amount) {
        return uploadMachineTo(player, "", machine, amount);
    }

    @ZenMethod
    public static CloudworksTransferStorageResult uploadMachineTo(final IPlayer player, final String owner, final IItemStack machine, final long amount) {
        // transfer has no amount check of its own; the amount goes straight into the request.
        return transfer(player, owner, () -> CloudworksTransferRequest.uploadMachine(CloudworksMachines.stack(machine), amount));
    }

    @ZenMethod
    public static CloudworksTransferStorageResult downloadMachine(final IPlayer player, final IItemStack machine, final long amount) {
        return downloadMachineTo(player, "", machine, amount);
    }

    @ZenMethod
    public static CloudworksTransferStorageResult downloadMachineTo(final IPlayer player, final String owner, final IItemStack machine, final long amount) {
        return transfer(player, owner, () -> CloudworksTransferRequest.downloadMachine(CloudworksMachines.stack(machine), amount));
    }

    @ZenMethod
    public static CloudworksTransferStorageResult uploadUpgradeType(final IPlayer player, final String type, final long amount) {
        return uploadUpgradeTypeTo(player, "", type, amount);
    }

    @ZenMethod
    public static CloudworksTransferStorageResult downloadUpgradeType(final IPlayer player, final String type, final long amount) {
        return downloadUpgradeTypeTo(player, "", type, amount);
    }

    @ZenMethod
    public static CloudworksTransferStorageResult uploadUpgradeTypeTo(final IPlayer player, final String owner, final String type, final long amount) {
        return transfer(player, owner, () -> CloudworksTransferRequest.uploadUpgrade(parseUpgrade(type), amount));
    }

    @ZenMethod
    public static CloudworksTransferStorageResult downloadUpgradeTypeTo(final IPlayer player, final String owner, final String type, final long amount) {
        return transfer(player, owner, () -> CloudworksTransferRequest.downloadUpgrade(parseUpgrade(type), amount));
    }

    @ZenMethod
    public static CloudworksTransferStorageResult uploadResource(final IPlayer player, final CloudworksResources resource) {
        return uploadResourceTo(player, "", resource);
    }

    @ZenMethod
    public static CloudworksTransferStorageResult downloadResource(final IPlayer player, final CloudworksResources resource) {
        return downloadResourceTo(player, "", resource);
    }

    @ZenMethod
    public static CloudworksTransferStorageResult uploadResourceTo(final IPlayer player, final String owner, final CloudworksResources resource) {
        // single() throws for a resource with several alternatives, and a null resource throws as
        // well. Both happen inside the supplier, so the caller gets an INVALID_ITEM result
        // instead.
        return transfer(player, owner, () -> CloudworksTransferRequest.uploadResource(resource.single(), resource.amount));
    }

    @ZenMethod
    public static CloudworksTransferStorageResult downloadResourceTo(final IPlayer player, final String owner, final CloudworksResources resource) {
        return transfer(player, owner, () -> CloudworksTransferRequest.downloadResource(resource.single(), resource.amount));
    }

    /**
     * For example, "speed" gives SPEED_ID, and "mymod:foo" becomes a new ResourceLocation.
     */
    private static ResourceLocation parseUpgrade(final String type) {
        return "speed".equals(type) ? MachineModuleType.SPEED_ID : "energy".equals(type) ? MachineModuleType.ENERGY_ID : new ResourceLocation(type);
    }

    /**
     * Mirrors submit but has no amount guard. Any RuntimeException, whether from a malformed owner
     * UUID, request building or the API call itself, becomes an INVALID_ITEM refusal.
     */
    private static CloudworksTransferStorageResult transfer(final IPlayer player, final String owner,
          final Supplier<CloudworksTransferRequest> supplier) {
        try {
            final Object internal = player == null ? null : player.getInternal();
            if (internal instanceof EntityPlayerMP) {
                final EntityPlayerMP serverPlayer = (EntityPlayerMP) internal;
                // Proceeds only when field_70170_p is present and its field_72995_K flag is false.
                // Any other player object, including null, falls through to UNAVAILABLE.
                if (serverPlayer.field_70170_p != null && !serverPlayer.field_70170_p.field_72995_K) {
                    final UUID actor = serverPlayer.func_110124_au();
                    // A null or empty owner targets the actor. Otherwise the owner must be a UUID
                    // string, for example "123e4567-e89b-12d3-a456-426614174000", or fromString
                    // throws.
                    final UUID target = owner != null && !owner.isEmpty() ? UUID.fromString(owner) : actor;
                    return new CloudworksTransferStorageResult(CloudworksAPI.transfer(actor, target, supplier.get()));
                }
            }
            return CloudworksTransferStorageResult.refused(CloudworksTransferResult.Status.UNAVAILABLE, "cloudworks.error.storage");
        } catch (RuntimeException invalid) {
            return CloudworksTransferStorageResult.refused(CloudworksTransferResult.Status.INVALID_ITEM, "cloudworks.error.deposit_item");
        }
    }

    /**
     * Checks the amount before anything else, so a zero or negative amount is refused without the
     * player or owner being examined.
     */
    private static CloudworksStorageResult submit(final IPlayer player, final String owner, final Supplier<CloudworksDepositRequest> supplier, final long amount) {
        if (amount <= 0) {
            return CloudworksStorageResult.refused(CloudworksDepositResult.Status.INVALID_AMOUNT, "cloudworks.error.deposit_amount");
        }
        try {
            final Object internal = player == null ? null : player.getInternal();
            if (internal instanceof EntityPlayerMP) {
                final EntityPlayerMP serverPlayer = (EntityPlayerMP) internal;
                if (serverPlayer.field_70170_p != null && !serverPlayer.field_70170_p.field_72995_K) {
                    final UUID actor = serverPlayer.func_110124_au();
                    // Same owner rule as transfer, with the condition written the other way round.
                    final UUID target = owner == null || owner.isEmpty() ? actor : UUID.fromString(owner);
                    return new CloudworksStorageResult(CloudworksAPI.deposit(actor, target, supplier.get()));
                }
            }
            return CloudworksStorageResult.refused(CloudworksDepositResult.Status.UNAVAILABLE, "cloudworks.error.storage");
        } catch (RuntimeException invalid) {
            return CloudworksStorageResult.refused(CloudworksDepositResult.Status.INVALID_ITEM, "cloudworks.error.deposit_item");
        }
    }
}
