/*
 * Immutable outcome of a card use: a status, an integer value, a translation key and its format
 * arguments, with applied() true only for APPLIED. The argument array is cloned on the way in and
 * again on every read, so callers cannot replace the stored elements; a null array throws on
 * clone.
 */
package mekanism.cloudworks.api.card;

import java.util.Objects;

/** Structured result returned after a card has been used. */
public final class CloudworksCardResult {

    public enum Status {APPLIED, NOT_ENABLED, AT_LIMIT, ALREADY_UNLOCKED, SERVER_DISABLED, INVALID_ITEM, UNAVAILABLE}

    public final Status status;
    public final int value;
    public final String messageKey;
    private final Object[] arguments;

    public CloudworksCardResult(Status status, int value, String messageKey, Object[] arguments) {
        this.status = Objects.requireNonNull(status);
        this.value = value;
        this.messageKey = messageKey;
        this.arguments = arguments.clone();
    }

    public boolean applied() {
        return status == Status.APPLIED;
    }

    public Object[] messageArguments() {
        return arguments.clone();
    }
}
