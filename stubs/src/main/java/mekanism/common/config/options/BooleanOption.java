// Stand-in for Mekanism 1.12.2's mekanism.common.config.options.BooleanOption (outside code, served by no registry): only what the mod calls.
package mekanism.common.config.options;

import io.netty.buffer.ByteBuf;

import mekanism.common.config.BaseConfig;

import net.minecraftforge.common.config.Configuration;

public class BooleanOption extends Option<BooleanOption> {
    private final boolean defaultValue;
    private boolean value;

    public BooleanOption(BaseConfig owner, String key, boolean defaultValue, String comment) {
        super(owner, key, comment);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public BooleanOption(BaseConfig owner, String key, boolean defaultValue) {
        this(owner, key, defaultValue, null);
    }

    public boolean val() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    @Override
    public void load(Configuration config) {
        value = config.get(owner.getCategory(), key, defaultValue, comment).getBoolean();
    }

    @Override
    public void write(ByteBuf buffer) {
        buffer.writeBoolean(value);
    }

    @Override
    public void read(ByteBuf buffer) {
        value = buffer.readBoolean();
    }
}
