/*
 * Exposes an asynchronous transfer result to scripts through getters that never block. The
 * constructor copies a source completion stage into a private future. A source failure or a null
 * value becomes a refused STORAGE_ERROR result, so a script sees a result object and never an
 * exception. Until the source finishes, each getter returns a placeholder: not accepted, zero,
 * PENDING, an empty error or no machines.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.minecraft.CraftTweakerMC;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import mekanism.cloudworks.api.transfer.CloudworksTransferResult;

import net.minecraft.item.ItemStack;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenGetter;

@ZenClass("mods.cloudworks.TransferResult")
@ZenRegister
public final class CloudworksTransferStorageResult
{
    /**
     * Only ever completed through complete, so getNow(null) on it returns null only while the
     * transfer is still pending.
     */
    private final CompletableFuture<CloudworksTransferResult> result = new CompletableFuture<>();

    CloudworksTransferStorageResult(CompletionStage<CloudworksTransferResult> source)
    {
        // A throwable and a null value both collapse into the same refused storage error with the
        // cloudworks.error.storage key.
        source.whenComplete((value, throwable) -> result.complete(throwable == null && value != null
                ? value
                : CloudworksTransferResult.refused(CloudworksTransferResult.Status.STORAGE_ERROR, "cloudworks.error.storage")));
    }

    /**
     * Wraps an already finished refused result, so done is true at once and the getters report the
     * given status and error.
     */
    static CloudworksTransferStorageResult refused(CloudworksTransferResult.Status status, String error)
    {
        return new CloudworksTransferStorageResult(CompletableFuture.completedFuture(CloudworksTransferResult.refused(status, error)));
    }

    @ZenGetter("done")
    public boolean isDone()
    {
        return result.isDone();
    }

    @ZenGetter("accepted")
    public boolean isAccepted()
    {
        // A null from getNow means still pending, so a pending transfer reads as not accepted.
        CloudworksTransferResult value = result.getNow(null);
        return value != null && value.accepted();
    }

    @ZenGetter("amount")
    public long getAmount()
    {
        CloudworksTransferResult value = result.getNow(null);
        return value == null ? 0 : value.amount();
    }

    @ZenGetter("status")
    public String getStatus()
    {
        CloudworksTransferResult value = result.getNow(null);
        // Before completion this is the literal PENDING; afterwards it is the enum constant name,
        // for example STORAGE_ERROR for a failed source.
        return value == null ? "PENDING" : value.status().name();
    }

    @ZenGetter("error")
    public String getError()
    {
        CloudworksTransferResult value = result.getNow(null);
        return value == null ? "" : value.error();
    }

    @ZenGetter("machines")
    public IItemStack[] getMachines()
    {
        CloudworksTransferResult value = result.getNow(null);
        if (value == null)
        {
            return new IItemStack[0];
        }
        List<IItemStack> machines = new ArrayList<>();
        // Each machine stack is converted to the script item type, keeping the order of
        // value.machines().
        for (ItemStack machine : value.machines())
        {
            machines.add(CraftTweakerMC.getIItemStack(machine));
        }
        return machines.toArray(new IItemStack[0]);
    }
}
