// Stand-in for Mekanism 1.12.2's mekanism.common.config.BaseConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.config;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.common.config.options.Option;

import net.minecraftforge.common.config.Configuration;

/** A config category: its options load from a .cfg file and travel to clients in declaration order. */
public abstract class BaseConfig {
    private final List<Option<?>> options = new ArrayList<>();

    public abstract String getCategory();

    public void addOption(Option<?> option) {
        options.add(option);
    }

    public List<Option<?>> getOptions() {
        return Collections.unmodifiableList(options);
    }

    public void load(Configuration config) {
        for (Option<?> option : options) {
            option.load(config);
        }
    }

    public void write(ByteBuf buffer) {
        for (Option<?> option : options) {
            option.write(buffer);
        }
    }

    public void read(ByteBuf buffer) {
        for (Option<?> option : options) {
            option.read(buffer);
        }
    }
}
