// Stand-in for Mekanism 1.12.2's mekanism.common.config.MekanismConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.config;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.common.config.Configuration;

/** All of Mekanism's config categories. The local values, or the server's once a client has received them. */
public class MekanismConfig {
    private static final MekanismConfig LOCAL = new MekanismConfig();
    private static MekanismConfig server;

    /**
     * Only these five categories exist in this stub. Mekanism's own class also holds client,
     * machines, storage, tiers and tools categories, which nothing here loads or syncs.
     */
    public final GeneralConfig general = new GeneralConfig();
    public final UsageConfig usage = new UsageConfig();
    public final MEKCEConfig mekce = new MEKCEConfig();
    public GeneratorsConfig generators = new GeneratorsConfig();
    public MultiblockMachineConfig multiblock = new MultiblockMachineConfig();

    public static MekanismConfig current() {
        return server != null ? server : LOCAL;
    }

    public static MekanismConfig local() {
        return LOCAL;
    }

    public static void setSyncedConfig(MekanismConfig config) {
        server = config;
    }

    public void load(Configuration config) {
        general.load(config);
        usage.load(config);
        mekce.load(config);
        if (generators != null) generators.load(config);
        if (multiblock != null) multiblock.load(config);
    }

    public void write(ByteBuf buffer) {
        general.write(buffer);
        usage.write(buffer);
        mekce.write(buffer);
        if (generators != null) generators.write(buffer);
        if (multiblock != null) multiblock.write(buffer);
    }

    public void read(ByteBuf buffer) {
        general.read(buffer);
        usage.read(buffer);
        mekce.read(buffer);
        if (generators != null) generators.read(buffer);
        if (multiblock != null) multiblock.read(buffer);
    }
}
