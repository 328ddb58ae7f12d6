// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.event.FMLServerStartingEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

/**
 * Server starting. A command the mod registers goes into the server's command handler
 * ({@code func_71187_D().func_71560_a}) and is also listed in {@link #getCommands()}.
 */
public class FMLServerStartingEvent extends FMLStateEvent {
    private final MinecraftServer server;
    private final List<ICommand> commands = new ArrayList<>();

    public FMLServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void registerServerCommand(ICommand command) {
        commands.add(command);
        if (server != null && server.func_71187_D() != null) {
            server.func_71187_D().func_71560_a(command);
        }
    }

    /** The commands registered during this event, in order. */
    public List<ICommand> getCommands() {
        return Collections.unmodifiableList(commands);
    }
}
