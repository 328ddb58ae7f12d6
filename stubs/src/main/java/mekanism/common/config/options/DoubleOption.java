// Stand-in for Mekanism 1.12.2's mekanism.common.config.options.DoubleOption (outside code, served by no registry): only what the mod calls.
package mekanism.common.config.options;

import io.netty.buffer.ByteBuf;

import mekanism.common.config.BaseConfig;

import net.minecraftforge.common.config.Configuration;

public class DoubleOption extends Option<DoubleOption> {
    private final double defaultValue;
    private final double min;
    private final double max;
    private double value;

    public DoubleOption(BaseConfig owner, String key, double defaultValue, String comment, double min, double max) {
        super(owner, key, comment);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.value = defaultValue;
    }

    public DoubleOption(BaseConfig owner, String key, double defaultValue, String comment) {
        this(owner, key, defaultValue, comment, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public DoubleOption(BaseConfig owner, String key, double defaultValue) {
        this(owner, key, defaultValue, null);
    }

    public double val() {
        return value;
    }

    public void set(double value) {
        this.value = Math.max(min, Math.min(max, value));
    }

    @Override
    public void load(Configuration config) {
        set(config.get(owner.getCategory(), key, defaultValue, comment, min, max).getDouble(defaultValue));
    }

    @Override
    public void write(ByteBuf buffer) {
        buffer.writeDouble(value);
    }

    @Override
    public void read(ByteBuf buffer) {
        value = buffer.readDouble();
    }
}
