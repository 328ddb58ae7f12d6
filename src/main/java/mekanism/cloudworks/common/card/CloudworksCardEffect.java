/*
 * Describes one card's effect on a cloud's stored state and applies it. Each effect names a target
 * field, a positive increment, two validated message keys and, for generic cloud-state targets, a
 * declared limit. apply reads the target's current value from CloudworksData and refuses when the
 * cloud is disabled, the server has offline processing off, an unlock is already held or the value
 * is at its maximum; otherwise it writes the clamped new value back. Every outcome comes back as a
 * Result, which turns the status into a chat message key, its arguments and a numeric legacy code.
 * Instances are immutable, and withAmount builds a revised copy through the same validating
 * constructor.
 */
package mekanism.cloudworks.common.card;

import java.util.Arrays;
import java.util.Objects;

import mekanism.cloudworks.api.card.CloudworksCardType;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;

import net.minecraft.util.ResourceLocation;

public final class CloudworksCardEffect {
    private final ResourceLocation id;
    private final Target target;
    private final int amount;
    private final String successKey;
    private final String refusalKey;
    /**
     * Holds -1 for every target except CLOUD_STATE, which must carry a limit of at least 1; apply
     * uses it as that target's maximum.
     */
    private final int declaredLimit;
    /**
     * Marks a CLOUD_STATE effect as a one-shot unlock; for other targets Target.unlock() decides
     * instead.
     */
    private final boolean genericUnlock;
    /**
     * These arguments go before the new value in success messages and are sent alone with limit or
     * unlock refusals; the field holds a private copy of the array passed in.
     */
    private final Object[] leadingArguments;

    public enum Target {
        LINE_LIMIT,
        NODE_LIMIT,
        WORK_RATE,
        OUTPUT_MULTIPLIER,
        WAREHOUSE_CAP_MULTIPLIER,
        OFFLINE_PROCESSING,
        CLOUD_STATE;

        /**
         * OFFLINE_PROCESSING is the only built-in unlock, and its state is a flag read as 0 or 1.
         */
        public boolean unlock() {
            return this == OFFLINE_PROCESSING;
        }

        /**
         * CLOUD_STATE counts as an unlock only when the effect was built with the generic unlock
         * flag, so that one target serves both counters and one-shot unlocks.
         */
        boolean unlock(boolean genericUnlock) {
            return this == CLOUD_STATE ? genericUnlock : unlock();
        }
    }

    public enum Status {
        APPLIED,
        NOT_ENABLED,
        AT_LIMIT,
        ALREADY_UNLOCKED,
        SERVER_DISABLED
    }

    public static final class Result {
        private final CloudworksCardEffect effect;
        private final Status status;
        private final int value;

        private Result(CloudworksCardEffect effect, Status status, int value) {
            this.effect = effect;
            this.status = status;
            this.value = value;
        }

        public boolean applied() {
            return status == Status.APPLIED;
        }

        public Status status() {
            return status;
        }

        public int value() {
            return value;
        }

        /**
         * NOT_ENABLED and SERVER_DISABLED use fixed keys shared by every effect, while both kinds
         * of refusal reuse the effect's own refusal key.
         */
        public String messageKey() {
            return switch (status) {
                case APPLIED -> effect.successKey;
                case NOT_ENABLED -> "chat.cloudworks.not_enabled";
                case AT_LIMIT, ALREADY_UNLOCKED -> effect.refusalKey;
                case SERVER_DISABLED -> "cloudworks.error.offline_disabled";
            };
        }

        /**
         * Unlock effects never get arguments. Limit and prior-unlock refusals get a copy of the
         * leading arguments, and the other failures get none. On success the new value is
         * appended: a cloud-state effect with one display component that reaches level 3 yields
         * [component, 3]. Output multiplier values are passed through
         * CloudworksOutputMultiplier.format instead.
         */
        public Object[] messageArguments() {
            if (effect.target.unlock(effect.genericUnlock)) {
                return new Object[0];
            }
            if (!applied()) {
                return status == Status.AT_LIMIT || status == Status.ALREADY_UNLOCKED
                        ? effect.leadingArguments.clone()
                        : new Object[0];
            }
            Object[] arguments = Arrays.copyOf(effect.leadingArguments, effect.leadingArguments.length + 1);
            arguments[effect.leadingArguments.length] = effect.target == Target.OUTPUT_MULTIPLIER
                    ? CloudworksOutputMultiplier.format(value)
                    : value;
            return arguments;
        }

        /**
         * Collapses the result to one int: the new value on success, otherwise -1 for a disabled
         * cloud, -2 for a limit or prior unlock, and -3 for server-disabled offline processing.
         */
        public int legacyValue() {
            return switch (status) {
                case APPLIED -> value;
                case NOT_ENABLED -> -1;
                case AT_LIMIT, ALREADY_UNLOCKED -> -2;
                case SERVER_DISABLED -> -3;
            };
        }
    }

    /**
     * Shorthand for dedicated targets, with no declared limit, no generic unlock and no leading
     * arguments.
     */
    private CloudworksCardEffect(ResourceLocation id, Target target, int amount,
                                 String successKey, String refusalKey) {
        this(id, target, amount, successKey, refusalKey, -1, false);
    }

    /**
     * Maps an API card type by enum constant name; Enum.valueOf throws IllegalArgumentException
     * when no constant matches. The constructor then checks the type's limit and unlock flag as it
     * does for any effect.
     */
    public static CloudworksCardEffect fromApi(CloudworksCardType type) {
        Target target = Target.valueOf(type.target.name());
        return new CloudworksCardEffect(type.id, target, type.amount, type.successKey,
                type.refusalKey, type.limit, type.unlock);
    }

    private CloudworksCardEffect(ResourceLocation id, Target target, int amount,
                                 String successKey, String refusalKey, int declaredLimit, boolean genericUnlock,
                                 Object... leadingArguments) {
        this.id = Objects.requireNonNull(id, "id");
        this.target = Objects.requireNonNull(target, "target");
        // Increments must be positive, and unlock effects must add exactly 1, so an unlock moves
        // its state from 0 to 1.
        if (amount <= 0 || (target.unlock(genericUnlock) && amount != 1)) {
            throw new IllegalArgumentException("Invalid cloud card increment");
        }
        // For CLOUD_STATE the declared limit is the whole cap, while other targets take their cap
        // from server settings, so only CLOUD_STATE may carry one.
        if (target == Target.CLOUD_STATE && declaredLimit < 1) {
            throw new IllegalArgumentException("Generic cloud effects require a positive limit");
        }
        if (target != Target.CLOUD_STATE && declaredLimit != -1) {
            throw new IllegalArgumentException("Only generic cloud effects carry a declared limit");
        }
        this.amount = amount;
        this.successKey = messageKey(successKey);
        this.refusalKey = messageKey(refusalKey);
        this.declaredLimit = declaredLimit;
        this.genericUnlock = genericUnlock;
        // The array is cloned so the caller cannot change this effect's arguments through the
        // varargs array it passed.
        this.leadingArguments = leadingArguments.clone();
    }

    public static CloudworksCardEffect increase(ResourceLocation id, Target target, int amount,
                                                String successKey, String refusalKey) {
        // Only the five numeric dedicated targets are accepted here; the offline unlock goes
        // through unlock, and generic state goes through cloudState or unlockCloudState.
        if (Objects.requireNonNull(target).unlock() || target == Target.CLOUD_STATE) {
            throw new IllegalArgumentException("Numeric target is not a dedicated field");
        }
        return new CloudworksCardEffect(id, target, amount, successKey, refusalKey);
    }

    public static CloudworksCardEffect unlock(ResourceLocation id, Target target,
                                              String successKey, String refusalKey) {
        if (!Objects.requireNonNull(target).unlock()) {
            throw new IllegalArgumentException("Numeric target is not an unlock");
        }
        return new CloudworksCardEffect(id, target, 1, successKey, refusalKey);
    }

    /**
     * A generic counter is stored under this effect's id in the cloud's effect map and raised by
     * amount up to limit.
     */
    public static CloudworksCardEffect cloudState(
            ResourceLocation id, int amount, int limit, String successKey, String refusalKey,
            Object... leadingMessageArguments) {
        return new CloudworksCardEffect(id, Target.CLOUD_STATE, amount, successKey, refusalKey,
                limit, false, leadingMessageArguments);
    }

    /**
     * Amount 1 and limit 1, so applying it moves the level from 0 to 1 and any later use is
     * refused as already unlocked.
     */
    public static CloudworksCardEffect unlockCloudState(
            ResourceLocation id, String successKey, String refusalKey) {
        return new CloudworksCardEffect(id, Target.CLOUD_STATE, 1, successKey, refusalKey, 1, true);
    }

    private static String messageKey(String key) {
        // A key must be 1 to 256 characters of lower-case letters, digits, underscore, dot, colon
        // or hyphen; a null key also throws.
        if (key == null || key.isEmpty() || key.length() > 256 || !key.matches("[a-z0-9_.:-]+")) {
            throw new IllegalArgumentException("Invalid card message key");
        }
        return key;
    }

    public ResourceLocation id() {
        return id;
    }

    public Target target() {
        return target;
    }

    public int amount() {
        return amount;
    }

    /**
     * The constructor re-checks the new amount, so zero or negative values throw; target, keys,
     * limit and arguments carry over unchanged.
     */
    public CloudworksCardEffect withAmount(int value) {
        if (target.unlock(genericUnlock)) {
            throw new IllegalArgumentException("Unlock effects have no configurable increment");
        }
        return new CloudworksCardEffect(id, target, value, successKey, refusalKey, declaredLimit,
                genericUnlock, leadingArguments);
    }

    /**
     * Checks run in a fixed order. A disabled cloud reports NOT_ENABLED even when the effect is
     * also at its limit, and SERVER_DISABLED is reported before any already-unlocked check.
     */
    public Result apply(CloudworksData cloud, CloudworksConfig.Settings settings) {
        if (!cloud.enabled()) {
            return result(Status.NOT_ENABLED, current(cloud));
        }
        if (target == Target.OFFLINE_PROCESSING && !settings.offlineProcessingEnabled) {
            return result(Status.SERVER_DISABLED, current(cloud));
        }
        int previous = current(cloud);
        // Any nonzero state counts as unlocked. For a generic unlock this check comes before the
        // limit test, so a second use reports ALREADY_UNLOCKED rather than AT_LIMIT.
        if (target.unlock(genericUnlock) && previous != 0) {
            return result(Status.ALREADY_UNLOCKED, previous);
        }
        int maximum = maximum(settings);
        // A value at or above the cap is left unchanged, even when the settings now give a lower
        // cap than the stored value.
        if (previous >= maximum) {
            return result(Status.AT_LIMIT, previous);
        }
        // The sum is taken as a long so a large increment cannot wrap: 2147483000 plus 1000
        // against a cap of Integer.MAX_VALUE gives 2147483647.
        int next = (int) Math.min(maximum, (long) previous + amount);
        switch (target) {
            // Raising unlocked lines also lifts maxLines to at least the new count, so 4 unlocked
            // lines with maxLines 3 stores maxLines 4; the work rate is kept.
            case LINE_LIMIT -> cloud.setLimits(next, Math.max(cloud.maxLines(), next), cloud.workRate());
            case NODE_LIMIT -> cloud.setMaxMachineNodes(next);
            // The limits are rewritten with the line counts unchanged, replacing only the work
            // rate.
            case WORK_RATE -> cloud.setLimits(cloud.unlockedLines(), cloud.maxLines(), next);
            case OUTPUT_MULTIPLIER -> cloud.setOutputMultiplierUnits(next);
            case WAREHOUSE_CAP_MULTIPLIER -> cloud.setWarehouseCapMultiplier(next);
            case OFFLINE_PROCESSING -> cloud.setOfflineProcessingUnlocked(true);
            case CLOUD_STATE -> cloud.cloudEffects().set(id, next);
        }
        return result(Status.APPLIED, next);
    }

    private int current(CloudworksData cloud) {
        return switch (target) {
            case LINE_LIMIT -> cloud.unlockedLines();
            case NODE_LIMIT -> cloud.maxMachineNodes();
            case WORK_RATE -> cloud.workRate();
            case OUTPUT_MULTIPLIER -> cloud.outputMultiplierUnits();
            case WAREHOUSE_CAP_MULTIPLIER -> cloud.warehouseCapMultiplier();
            case OFFLINE_PROCESSING -> cloud.offlineProcessingUnlocked() ? 1 : 0;
            // The stored level is clamped to Integer.MAX_VALUE before narrowing so that a larger
            // level cannot wrap to a negative int.
            case CLOUD_STATE -> (int) Math.min(Integer.MAX_VALUE, cloud.cloudEffects().level(id));
        };
    }

    private int maximum(CloudworksConfig.Settings settings) {
        return switch (target) {
            case LINE_LIMIT -> settings.maxLines;
            case NODE_LIMIT -> settings.maxMachineNodes;
            case WORK_RATE -> settings.maxWorkRate;
            case OUTPUT_MULTIPLIER -> settings.maxOutputMultiplierUnits;
            case WAREHOUSE_CAP_MULTIPLIER -> settings.maxWarehouseCapMultiplier;
            // The cap of 1 matches the 0-or-1 state that current reports for the offline flag.
            case OFFLINE_PROCESSING -> 1;
            case CLOUD_STATE -> declaredLimit;
        };
    }

    private Result result(Status status, int value) {
        return new Result(this, status, value);
    }
}
