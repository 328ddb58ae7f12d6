/*
 * Declares a single callback that binds an owner UUID to a port.
 */
package mekanism.cloudworks.common.content;

import java.util.UUID;

public interface CloudworksOwnerPort {

    void bindOwner(UUID owner);
}
