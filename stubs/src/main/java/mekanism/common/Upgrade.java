// Stand-in for Mekanism 1.12.2's mekanism.common.Upgrade (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;

import mekanism.api.EnumColor;
import mekanism.common.util.LangUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;

/** A kind of machine upgrade. Mekanism's own kinds are constants; add-ons register more through the builder. */
public final class Upgrade {
    /**
     * The registry of kinds keyed by "modid:name" and the builder that fills it exist only in this
     * stub. In Mekanism 1.12.2, Upgrade is an enum, so its kinds are these six fixed constants and
     * other mods cannot add more.
     */
    private static final Map<String, Upgrade> REGISTRY = new LinkedHashMap<>();

    public static final Upgrade SPEED = builder(Mekanism.MODID, "speed").maxInstalled(8).color(EnumColor.RED).stack(count -> new ItemStack(MekanismItems.SpeedUpgrade, count)).register();
    public static final Upgrade ENERGY = builder(Mekanism.MODID, "energy").maxInstalled(8).color(EnumColor.BRIGHT_GREEN).stack(count -> new ItemStack(MekanismItems.EnergyUpgrade, count)).register();
    public static final Upgrade FILTER = builder(Mekanism.MODID, "filter").maxInstalled(1).color(EnumColor.DARK_AQUA).stack(count -> new ItemStack(MekanismItems.FilterUpgrade, count)).register();
    public static final Upgrade GAS = builder(Mekanism.MODID, "gas").maxInstalled(8).color(EnumColor.YELLOW).stack(count -> new ItemStack(MekanismItems.GasUpgrade, count)).register();
    public static final Upgrade MUFFLING = builder(Mekanism.MODID, "muffling").maxInstalled(4).color(EnumColor.DARK_GREY).stack(count -> new ItemStack(MekanismItems.MufflingUpgrade, count)).register();
    public static final Upgrade ANCHOR = builder(Mekanism.MODID, "anchor").maxInstalled(1).color(EnumColor.DARK_GREEN).stack(count -> new ItemStack(MekanismItems.AnchorUpgrade, count)).register();

    @FunctionalInterface
    public interface InfoProvider {
        List<String> info(Upgrade upgrade, TileEntity tile);
    }

    private final String modid;
    private final String name;
    private final int maxInstalled;
    private final int maxItemStackSize;
    private final EnumColor color;
    private final IntFunction<ItemStack> stack;
    private final InfoProvider info;

    private Upgrade(Builder builder) {
        this.modid = builder.modid;
        this.name = builder.name;
        this.maxInstalled = builder.maxInstalled;
        this.maxItemStackSize = builder.maxItemStackSize;
        this.color = builder.color;
        this.stack = builder.stack;
        this.info = builder.info;
    }

    public static Builder builder(String modid, String name) {
        return new Builder(modid, name);
    }

    public static Upgrade byName(String key) {
        return REGISTRY.get(key.contains(":") ? key : Mekanism.MODID + ":" + key);
    }

    public static List<Upgrade> values() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTRY.values()));
    }

    /** "modid:name" */
    public String getRegistryName() {
        return modid + ":" + name;
    }

    public String getRawName() {
        return name;
    }

    public String getName() {
        String key = "upgrade." + name + ".name";
        return LangUtils.canLocalize(key) ? LangUtils.localize(key) : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    public String getDescription() {
        return LangUtils.localize("upgrade." + name + ".desc");
    }

    public int getMax() {
        return maxInstalled;
    }

    public int getMaxInstalled() {
        return maxInstalled;
    }

    public int getMaxItemStackSize() {
        return maxItemStackSize;
    }

    public EnumColor getColor() {
        return color;
    }

    /** One upgrade item, or empty when the kind has no item. */
    public ItemStack getStack() {
        return getStack(1);
    }

    public ItemStack getStack(int count) {
        return stack == null ? ItemStack.field_190927_a : stack.apply(count);
    }

    public List<String> getInfo(TileEntity tile) {
        return info == null ? Collections.emptyList() : info.info(this, tile);
    }

    public boolean canMultiply() {
        return maxInstalled > 1;
    }

    @Override
    public String toString() {
        return getRegistryName();
    }

    /** Writes installed counts as a list of {type, amount}. */
    public static void saveMap(Map<Upgrade, Integer> upgrades, NBTTagCompound nbtTags) {
        NBTTagList list = new NBTTagList();
        for (Map.Entry<Upgrade, Integer> entry : upgrades.entrySet()) {
            NBTTagCompound compound = new NBTTagCompound();
            // In this stub, "type" is written as the registry name string. Mekanism 1.12.2 stores
            // the enum ordinal as an integer, so tags written by one cannot be read by the other.
            compound.func_74778_a("type", entry.getKey().getRegistryName());
            compound.func_74768_a("amount", entry.getValue());
            list.func_74742_a(compound);
        }
        nbtTags.func_74782_a("upgrades", list);
    }

    public static Map<Upgrade, Integer> buildMap(NBTTagCompound nbtTags) {
        Map<Upgrade, Integer> upgrades = new LinkedHashMap<>();
        if (nbtTags != null && nbtTags.func_150297_b("upgrades", 9)) {
            NBTTagList list = nbtTags.func_150295_c("upgrades", 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                NBTTagCompound compound = list.func_150305_b(i);
                Upgrade upgrade = byName(compound.func_74779_i("type"));
                if (upgrade != null && compound.func_74762_e("amount") > 0) {
                    upgrades.put(upgrade, compound.func_74762_e("amount"));
                }
            }
        }
        return upgrades;
    }

    public static final class Builder {
        private final String modid;
        private final String name;
        private int maxInstalled = 8;
        private int maxItemStackSize = 64;
        private EnumColor color = EnumColor.GREY;
        private IntFunction<ItemStack> stack;
        private InfoProvider info;

        private Builder(String modid, String name) {
            this.modid = modid;
            this.name = name;
        }

        public Builder maxInstalled(int maxInstalled) {
            this.maxInstalled = maxInstalled;
            return this;
        }

        public Builder maxItemStackSize(int maxItemStackSize) {
            this.maxItemStackSize = maxItemStackSize;
            return this;
        }

        public Builder color(EnumColor color) {
            this.color = color;
            return this;
        }

        public Builder stack(IntFunction<ItemStack> stack) {
            this.stack = stack;
            return this;
        }

        public Builder info(InfoProvider info) {
            this.info = info;
            return this;
        }

        /** Adds the kind to the registry; a second kind with the same id is refused. */
        public Upgrade register() {
            Upgrade upgrade = new Upgrade(this);
            synchronized (REGISTRY) {
                if (REGISTRY.containsKey(upgrade.getRegistryName())) {
                    throw new IllegalStateException("Upgrade already registered: " + upgrade.getRegistryName());
                }
                REGISTRY.put(upgrade.getRegistryName(), upgrade);
            }
            return upgrade;
        }
    }
}
