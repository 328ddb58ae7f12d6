package mekanism.cloudworks.common.runtime;

import java.util.Objects;
import java.util.UUID;

/** Single one-way edge: host mailbox accepts, owner Runtime tick applies. */
public final class CloudworksExternalEventBridge {
    public boolean submit(UUID owner, CloudworksRuntimeService service, CloudworksExternalEvent event) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(service);
        Objects.requireNonNull(event);
        // This only queues the event. Applying it waits for the owner's next tick.
        return service.runtime(owner).enqueue(event);
    }
}
