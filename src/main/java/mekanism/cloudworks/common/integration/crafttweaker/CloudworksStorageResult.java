/*
 * Wraps an asynchronous deposit outcome so scripts can poll it. The constructor links an internal
 * future to the API's completion stage, turning exceptions and null values into a STORAGE_ERROR
 * refusal, so the future never completes exceptionally. Each getter reads without blocking and
 * returns a placeholder (false, 0, "PENDING", "") until the stage finishes.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import mekanism.cloudworks.api.transfer.CloudworksDepositResult;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenGetter;

@ZenClass("mods.cloudworks.StorageResult")
@ZenRegister
public final class CloudworksStorageResult {

    /**
     * A separate future owned by this object, so the error mapping applies no matter how the
     * source stage ends.
     */
    private final CompletableFuture<CloudworksDepositResult> result = new CompletableFuture<>();

    CloudworksStorageResult(final CompletionStage<CloudworksDepositResult> stage) {
        // An exceptional completion or a null value both produce the same refusal, with status
        // STORAGE_ERROR.
        stage.whenComplete((value, error) -> result.complete(error == null && value != null ? value : CloudworksDepositResult.refused(
              CloudworksDepositResult.Status.STORAGE_ERROR, "cloudworks.error.storage")));
    }

    /**
     * Already complete, so done is true and status shows the given refusal as soon as this
     * returns.
     */
    static CloudworksStorageResult refused(final CloudworksDepositResult.Status status, final String error) {
        return new CloudworksStorageResult(CompletableFuture.completedFuture(CloudworksDepositResult.refused(status, error)));
    }

    @ZenGetter("done")
    public boolean isDone() {
        return result.isDone();
    }

    @ZenGetter("accepted")
    public boolean isAccepted() {
        // getNow(null) never blocks; a null value here means the result is still pending.
        final CloudworksDepositResult value = result.getNow(null);
        return value != null && value.accepted();
    }

    @ZenGetter("amount")
    public long getAmount() {
        final CloudworksDepositResult value = result.getNow(null);
        return value == null ? 0 : value.amount();
    }

    @ZenGetter("status")
    public String getStatus() {
        final CloudworksDepositResult value = result.getNow(null);
        return value == null ? "PENDING" : value.status().name();
    }

    @ZenGetter("error")
    public String getError() {
        final CloudworksDepositResult value = result.getNow(null);
        return value == null ? "" : value.error();
    }
}
