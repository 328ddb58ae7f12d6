// Stand-in for Mekanism 1.12.2's mekanism.common.base.IModule (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import io.netty.buffer.ByteBuf;

import mekanism.common.Version;
import mekanism.common.config.MekanismConfig;

/** An add-on module of Mekanism; its config travels with Mekanism's config to clients. */
public interface IModule {
    Version getVersion();

    String getName();

    void writeConfig(ByteBuf dataStream, MekanismConfig config);

    void readConfig(ByteBuf dataStream, MekanismConfig destConfig);

    void resetClient();
}
