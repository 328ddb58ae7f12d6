// Stand-in for Mekanism 1.12.2's mekanism.common.config.options.LongOption (outside code, served by no registry): only what the mod calls.
package mekanism.common.config.options;

import io.netty.buffer.ByteBuf;

import mekanism.common.config.BaseConfig;

import net.minecraftforge.common.config.Configuration;

/** A long value; the .cfg file keeps it as text since Forge has no long properties. */
public class LongOption extends Option<LongOption> {
    private final long defaultValue;
    private final long min;
    private final long max;
    private long value;

    public LongOption(BaseConfig owner, String key, long defaultValue, String comment, long min, long max) {
        super(owner, key, comment);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.value = defaultValue;
    }

    public LongOption(BaseConfig owner, String key, long defaultValue, String comment) {
        this(owner, key, defaultValue, comment, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public long val() {
        return value;
    }

    public void set(long value) {
        this.value = Math.max(min, Math.min(max, value));
    }

    @Override
    public void load(Configuration config) {
        String text = config.get(owner.getCategory(), key, Long.toString(defaultValue),
              (comment == null ? "" : comment + " ") + "[range: " + min + " ~ " + max + ", default: " + defaultValue + "]").getString();
        try {
            set(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            value = defaultValue;
        }
    }

    @Override
    public void write(ByteBuf buffer) {
        buffer.writeLong(value);
    }

    @Override
    public void read(ByteBuf buffer) {
        value = buffer.readLong();
    }
}
