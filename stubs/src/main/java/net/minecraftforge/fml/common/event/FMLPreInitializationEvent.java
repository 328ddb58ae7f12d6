// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.event.FMLPreInitializationEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.event;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Built by the host with the config folder and the mod id. */
public class FMLPreInitializationEvent extends FMLStateEvent {
    private final File configDir;
    private final String modId;

    public FMLPreInitializationEvent(File configDir, String modId) {
        this.configDir = configDir;
        this.modId = modId;
    }

    public File getModConfigurationDirectory() {
        return configDir;
    }

    /** {@code <config dir>/<modid>.cfg}. */
    public File getSuggestedConfigurationFile() {
        return new File(configDir, modId + ".cfg");
    }

    public Logger getModLog() {
        return LogManager.getLogger(modId);
    }
}
