/*
 * Immutable notice of one operation for an owner, carrying a kind, a revision, a positive count
 * and detail text; owner and kind must not be null, line may be null and a null detail becomes an
 * empty string.
 */
package mekanism.cloudworks.api;

import java.util.Objects;
import java.util.UUID;

/** Operation notice. */
public final class CloudworksEvent {

    public enum Kind {
        CLOUD_CHANGED,
        LINE_CREATED,
        LINE_DELETED,
        LINE_STARTED,
        LINE_STOPPED,
        LINE_RENAMED,
        CARD_APPLIED,
        UPLOAD_COMPLETED,
        RUNTIME_COMMITTED,
        OPERATIONS_COMPLETED,
        STATE_CHANGED
    }

    public final UUID owner;
    public final UUID line;
    public final Kind kind;
    public final long revision;
    public final long count;
    public final String detail;

    public CloudworksEvent(UUID owner, UUID line, Kind kind, long revision, long count, String detail) {
        this.owner = Objects.requireNonNull(owner);
        this.line = line;
        this.kind = Objects.requireNonNull(kind);
        // A count below 1 throws, so every constructed event stands for at least one occurrence.
        if (count < 1) {
            throw new IllegalArgumentException("Nonpositive event count");
        }
        this.revision = revision;
        this.count = count;
        this.detail = detail == null ? "" : detail;
    }
}
