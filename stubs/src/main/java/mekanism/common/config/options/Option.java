// Stand-in for Mekanism 1.12.2's mekanism.common.config.options.Option (outside code, served by no registry): only what the mod calls.
package mekanism.common.config.options;

import io.netty.buffer.ByteBuf;

import mekanism.common.config.BaseConfig;

import net.minecraftforge.common.config.Configuration;

/** One config value of a config category: loaded from the .cfg file, synced to clients as bytes. */
public abstract class Option<THIS extends Option<THIS>> {
    protected final BaseConfig owner;
    protected final String key;
    protected final String comment;
    protected boolean requiresWorldRestart;
    protected boolean requiresGameRestart;

    protected Option(BaseConfig owner, String key, String comment) {
        this.owner = owner;
        this.key = key;
        this.comment = comment;
        owner.addOption(this);
    }

    public String getKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    public THIS setRequiresWorldRestart() {
        requiresWorldRestart = true;
        return (THIS) this;
    }

    @SuppressWarnings("unchecked")
    public THIS setRequiresGameRestart() {
        requiresGameRestart = true;
        return (THIS) this;
    }

    public abstract void load(Configuration config);

    public abstract void write(ByteBuf buffer);

    public abstract void read(ByteBuf buffer);
}
