/*
 * Validated, immutable declaration of a card: the engine target it changes, the amount, a cap,
 * whether it is a one-time unlock, and success and refusal message keys. Every rule is checked in
 * the constructor, so any existing instance already satisfies them.
 */
package mekanism.cloudworks.api.card;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/** Data declaration of an active Cloudworks card item, without item-specific code. */
public final class CloudworksCardType {

    public enum Target {LINE_LIMIT, NODE_LIMIT, WORK_RATE, OUTPUT_MULTIPLIER, WAREHOUSE_CAP_MULTIPLIER, OFFLINE_PROCESSING, CLOUD_STATE}

    public final ResourceLocation id;
    public final Target target;
    public final int amount;
    public final int limit;
    public final boolean unlock;
    public final String successKey;
    public final String refusalKey;

    public CloudworksCardType(ResourceLocation id, Target target, int amount, int limit, boolean unlock, String successKey, String refusalKey) {
        this.id = Objects.requireNonNull(id);
        this.target = Objects.requireNonNull(target);
        // Rejected when the namespace is cloudworks or mekanism, amount is below 1, an unlock has
        // amount other than 1, CLOUD_STATE has limit below 1, another target has limit other than
        // -1, or a non-CLOUD_STATE target's unlock flag differs from whether it is
        // OFFLINE_PROCESSING. Example: NODE_LIMIT, amount 2, limit -1, unlock false passes;
        // OFFLINE_PROCESSING with unlock false fails.
        if (("cloudworks".equals(id.func_110624_b()) || "mekanism".equals(id.func_110624_b())) || amount < 1 || (unlock && amount != 1)
              || (target == Target.CLOUD_STATE && limit < 1) || (target != Target.CLOUD_STATE && limit != -1) || (target == Target.OFFLINE_PROCESSING) != unlock && target != Target.CLOUD_STATE) {
            throw new IllegalArgumentException("Invalid card declaration: " + id);
        }
        this.amount = amount;
        this.limit = limit;
        this.unlock = unlock;
        this.successKey = key(successKey);
        this.refusalKey = key(refusalKey);
    }

    private static String key(String key) {
        // Keys must be non-null, at most 256 characters, and use only lowercase letters, digits,
        // underscore, dot, colon and hyphen; the + quantifier also rejects an empty key.
        if (key == null || key.length() > 256 || !key.matches("[a-z0-9_.:-]+")) {
            throw new IllegalArgumentException("Invalid card message key");
        }
        return key;
    }
}
