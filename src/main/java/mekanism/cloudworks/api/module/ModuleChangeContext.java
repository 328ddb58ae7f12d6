/*
 * Records a module count before and after a change, along with the reason for the change. It
 * classifies whether the change crosses between zero and non-zero. Both counts are checked to be
 * non-negative at construction, so the two predicates only need to compare against zero.
 */
package mekanism.cloudworks.api.module;

import java.util.Objects;

/** Compactly indicates whether a change transitions between module-present and absent states. */
public final class ModuleChangeContext {

    private final long previousCount;
    private final long candidateCount;
    private final Reason reason;

    public enum Reason {
        UPLOAD,
        UNLOAD,
        BLUEPRINT,
        RESTORE,
        SOURCE_CHANGED
    }

    public ModuleChangeContext(long previousCount, long candidateCount, Reason reason) {
        if (previousCount < 0 || candidateCount < 0) {
            throw new IllegalArgumentException("Negative module count");
        }
        this.previousCount = previousCount;
        this.candidateCount = candidateCount;
        this.reason = Objects.requireNonNull(reason);
    }

    public long previousCount() {
        return previousCount;
    }

    public long candidateCount() {
        return candidateCount;
    }

    /**
     * This is true only for a step from 0 to a positive count, such as 0 to 3. Steps like 3 to 5
     * or 0 to 0 return false.
     */
    public boolean isFirstInstall() {
        return previousCount == 0 && candidateCount > 0;
    }

    public boolean isLastRemoval() {
        return previousCount > 0 && candidateCount == 0;
    }

    public Reason reason() {
        return reason;
    }
}
