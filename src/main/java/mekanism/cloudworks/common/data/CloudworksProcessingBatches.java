/*
 * Builds storage keys for processing batches: the fixed PREFIX, then a UUID derived from the
 * branch name, then a sequence number.
 */
package mekanism.cloudworks.common.data;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class CloudworksProcessingBatches {

    public static final String PREFIX = "cloudworks:processing/";

    private CloudworksProcessingBatches() {
    }

    public static String prefix(String branch) {
        // UUID.nameUUIDFromBytes is deterministic, so a branch always maps to the same
        // fixed-length segment whatever characters its name holds.
        return PREFIX + UUID.nameUUIDFromBytes(branch.getBytes(StandardCharsets.UTF_8)) + "/";
    }

    public static String key(String branch, long sequence) {
        // Negative sequences are rejected, so the part after the branch segment never starts with
        // a minus sign.
        if (sequence < 0) {
            throw new IllegalArgumentException("Negative processing batch sequence");
        }
        return prefix(branch) + sequence;
    }
}
