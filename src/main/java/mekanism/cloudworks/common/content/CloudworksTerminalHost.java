package mekanism.cloudworks.common.content;

import java.util.List;
import java.util.UUID;

import mekanism.api.inventory.IInventorySlot;

/** Persistence host for terminal upload slots. */
public interface CloudworksTerminalHost {

    UUID terminalId();

    /**
     * null means no transfer has been applied to this host.
     */
    default UUID appliedTerminalTransfer() {
        return null;
    }

    default void acknowledgeTerminalTransfer(UUID transferId) {
    }

    /**
     * Hosts count as available unless they override this.
     */
    default boolean available() {
        return true;
    }

    /**
     * Commits host identity and transfer state. By default this is the same as {@link #persist()}.
     */
    default void persistIdentity() {
        persist();
    }

    /**
     * Reports whether the identity committed by {@link #persistIdentity()} is durable.
     */
    default boolean identityDurable() {
        return true;
    }

    /**
     * Hosts refuse owner changes unless they override this.
     */
    default boolean allowsOwnerChange() {
        return false;
    }

    List<IInventorySlot> terminalSlots();

    void persist();
}
