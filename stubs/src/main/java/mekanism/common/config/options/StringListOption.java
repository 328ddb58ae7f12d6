// Stand-in for Mekanism 1.12.2's mekanism.common.config.options.StringListOption (outside code, served by no registry): only what the mod calls.
package mekanism.common.config.options;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import mekanism.common.config.BaseConfig;

import net.minecraftforge.common.config.Configuration;

public class StringListOption extends Option<StringListOption> {
    private final String[] defaultValue;
    private String[] value;

    public StringListOption(BaseConfig owner, String key, String[] defaultValue, String comment) {
        super(owner, key, comment);
        this.defaultValue = defaultValue.clone();
        this.value = defaultValue.clone();
    }

    public String[] get() {
        return value;
    }

    public String[] val() {
        return value;
    }

    public void set(String[] value) {
        this.value = value.clone();
    }

    @Override
    public void load(Configuration config) {
        value = config.get(owner.getCategory(), key, defaultValue, comment).getStringList();
    }

    @Override
    public void write(ByteBuf buffer) {
        buffer.writeInt(value.length);
        for (String s : value) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(bytes.length);
            buffer.writeBytes(bytes);
        }
    }

    @Override
    public void read(ByteBuf buffer) {
        String[] read = new String[buffer.readInt()];
        for (int i = 0; i < read.length; i++) {
            byte[] bytes = new byte[buffer.readInt()];
            buffer.readBytes(bytes);
            read[i] = new String(bytes, StandardCharsets.UTF_8);
        }
        value = read;
    }
}
