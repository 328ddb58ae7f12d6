/*
 * Records a cancelled operation by recipe id, operation id, operation count and one of four Reason
 * constants; all fields are final.
 */
package mekanism.cloudworks.api.work;

import java.util.Objects;

public final class WorkCancelledContext {

    private final String recipeId;
    private final long operationId;
    private final int operationCount;
    private final Reason reason;

    public enum Reason {
        NODE_REMOVED,
        LINE_REMOVED,
        CONTRACT_REPLACED,
        EXPLICIT_CANCEL
    }

    public WorkCancelledContext(String recipeId, long operationId, int operationCount, Reason reason) {
        // A null recipe id becomes the empty string, as in the other work contexts.
        this.recipeId = recipeId == null ? "" : recipeId;
        this.operationId = operationId;
        this.operationCount = operationCount;
        // A reason is required; null throws NullPointerException.
        this.reason = Objects.requireNonNull(reason);
    }

    public String recipeId() {
        return recipeId;
    }

    public long operationId() {
        return operationId;
    }

    public int operationCount() {
        return operationCount;
    }

    public Reason reason() {
        return reason;
    }
}
