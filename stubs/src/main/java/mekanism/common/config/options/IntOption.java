// Stand-in for Mekanism 1.12.2's mekanism.common.config.options.IntOption (outside code, served by no registry): only what the mod calls.
package mekanism.common.config.options;

import io.netty.buffer.ByteBuf;

import mekanism.common.config.BaseConfig;

import net.minecraftforge.common.config.Configuration;

public class IntOption extends Option<IntOption> {
    private final int defaultValue;
    private final int min;
    private final int max;
    private int value;

    public IntOption(BaseConfig owner, String key, int defaultValue, String comment, int min, int max) {
        super(owner, key, comment);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.value = defaultValue;
    }

    public IntOption(BaseConfig owner, String key, int defaultValue, String comment) {
        this(owner, key, defaultValue, comment, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntOption(BaseConfig owner, String key, int defaultValue) {
        this(owner, key, defaultValue, null);
    }

    public int val() {
        return value;
    }

    public void set(int value) {
        this.value = Math.max(min, Math.min(max, value));
    }

    @Override
    public void load(Configuration config) {
        set(config.get(owner.getCategory(), key, defaultValue, comment, min, max).getInt(defaultValue));
    }

    @Override
    public void write(ByteBuf buffer) {
        buffer.writeInt(value);
    }

    @Override
    public void read(ByteBuf buffer) {
        value = buffer.readInt();
    }
}
