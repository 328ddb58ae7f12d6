// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagCompound (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NBTTagCompound extends NBTBase {
    /**
     * Keys keep insertion order here for key sets, writing and text output, while Minecraft uses a
     * HashMap, whose order is unspecified.
     */
    private final Map<String, NBTBase> tagMap = new LinkedHashMap<>();

    /** getKeySet */
    public Set<String> func_150296_c() {
        return tagMap.keySet();
    }

    /** getSize */
    public int func_186856_d() {
        return tagMap.size();
    }

    public void func_74782_a(String key, NBTBase value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        tagMap.put(key, value);
    }

    public void func_74774_a(String key, byte value) { tagMap.put(key, new NBTTagByte(value)); }
    public void func_74777_a(String key, short value) { tagMap.put(key, new NBTTagShort(value)); }
    public void func_74768_a(String key, int value) { tagMap.put(key, new NBTTagInt(value)); }
    public void func_74772_a(String key, long value) { tagMap.put(key, new NBTTagLong(value)); }
    public void func_74776_a(String key, float value) { tagMap.put(key, new NBTTagFloat(value)); }
    public void func_74780_a(String key, double value) { tagMap.put(key, new NBTTagDouble(value)); }
    public void func_74778_a(String key, String value) { tagMap.put(key, new NBTTagString(value)); }
    public void func_74773_a(String key, byte[] value) { tagMap.put(key, new NBTTagByteArray(value)); }
    public void func_74783_a(String key, int[] value) { tagMap.put(key, new NBTTagIntArray(value)); }
    public void func_74757_a(String key, boolean value) { func_74774_a(key, (byte) (value ? 1 : 0)); }

    /** setUniqueId: stored as two longs keyMost/keyLeast. */
    public void func_186854_a(String key, UUID value) {
        func_74772_a(key + "Most", value.getMostSignificantBits());
        func_74772_a(key + "Least", value.getLeastSignificantBits());
    }

    public UUID func_186857_a(String key) {
        return new UUID(func_74763_f(key + "Most"), func_74763_f(key + "Least"));
    }

    public boolean func_186855_b(String key) {
        return func_150297_b(key + "Most", 99) && func_150297_b(key + "Least", 99);
    }

    /** getTag: null when missing. */
    public NBTBase func_74781_a(String key) {
        return tagMap.get(key);
    }

    /** getTagId: 0 when missing. */
    public byte func_150299_b(String key) {
        NBTBase tag = tagMap.get(key);
        return tag == null ? 0 : tag.func_74732_a();
    }

    public boolean func_74764_b(String key) {
        return tagMap.containsKey(key);
    }

    /** hasKey with type; 99 means any number. */
    public boolean func_150297_b(String key, int type) {
        int id = func_150299_b(key);
        if (id == type) {
            return true;
        }
        return type == 99 && id >= 1 && id <= 6;
    }

    private NBTPrimitive number(String key) {
        NBTBase tag = tagMap.get(key);
        return tag instanceof NBTPrimitive ? (NBTPrimitive) tag : null;
    }

    public byte func_74771_c(String key) { NBTPrimitive n = number(key); return n == null ? 0 : n.func_150290_f(); }
    public short func_74765_d(String key) { NBTPrimitive n = number(key); return n == null ? 0 : n.func_150289_e(); }
    public int func_74762_e(String key) { NBTPrimitive n = number(key); return n == null ? 0 : n.func_150287_d(); }
    public long func_74763_f(String key) { NBTPrimitive n = number(key); return n == null ? 0L : n.func_150291_c(); }
    public float func_74760_g(String key) { NBTPrimitive n = number(key); return n == null ? 0F : n.func_150288_h(); }
    public double func_74769_h(String key) { NBTPrimitive n = number(key); return n == null ? 0D : n.func_150286_g(); }
    public boolean func_74767_n(String key) { return func_74771_c(key) != 0; }

    public String func_74779_i(String key) {
        NBTBase tag = tagMap.get(key);
        return tag instanceof NBTTagString ? ((NBTTagString) tag).func_150285_a_() : "";
    }

    public byte[] func_74770_j(String key) {
        NBTBase tag = tagMap.get(key);
        return tag instanceof NBTTagByteArray ? ((NBTTagByteArray) tag).func_150292_c() : new byte[0];
    }

    public int[] func_74759_k(String key) {
        NBTBase tag = tagMap.get(key);
        return tag instanceof NBTTagIntArray ? ((NBTTagIntArray) tag).func_150302_c() : new int[0];
    }

    /** getCompoundTag: a new empty compound when missing (not stored). */
    public NBTTagCompound func_74775_l(String key) {
        NBTBase tag = tagMap.get(key);
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    /** getTagList: a new empty list when missing or of another element type. */
    public NBTTagList func_150295_c(String key, int type) {
        NBTBase tag = tagMap.get(key);
        if (tag instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) tag;
            if (list.func_74745_c() == 0 || list.func_150303_d() == type) {
                return list;
            }
        }
        return new NBTTagList();
    }

    public void func_82580_o(String key) {
        tagMap.remove(key);
    }

    /** merge: compounds merge recursively, other tags are copied over. */
    public void func_179237_a(NBTTagCompound other) {
        for (Map.Entry<String, NBTBase> e : other.tagMap.entrySet()) {
            NBTBase value = e.getValue();
            if (value instanceof NBTTagCompound && tagMap.get(e.getKey()) instanceof NBTTagCompound) {
                ((NBTTagCompound) tagMap.get(e.getKey())).func_179237_a((NBTTagCompound) value);
            } else {
                tagMap.put(e.getKey(), value.func_74737_b());
            }
        }
    }

    @Override public byte func_74732_a() { return 10; }

    @Override
    public NBTTagCompound func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : tagMap.entrySet()) {
            copy.tagMap.put(e.getKey(), e.getValue().func_74737_b());
        }
        return copy;
    }

    @Override public boolean func_82582_d() { return tagMap.isEmpty(); }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : tagMap.entrySet()) {
            out.writeByte(e.getValue().func_74732_a());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(384);
        if (depth > 512) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        tagMap.clear();
        byte type;
        while ((type = in.readByte()) != 0) {
            String key = in.readUTF();
            tracker.func_152450_a(224 + 16L * key.length());
            NBTBase tag = NBTBase.create(type);
            tag.read(in, depth + 1, tracker);
            // A repeated key replaces the earlier tag here without the extra 288 bits that
            // Minecraft charges to the tracker.
            tagMap.put(key, tag);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagCompound && tagMap.equals(((NBTTagCompound) o).tagMap);
    }

    @Override
    public int hashCode() {
        return tagMap.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, NBTBase> e : tagMap.entrySet()) {
            if (!first) {
                b.append(',');
            }
            first = false;
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : NBTTagString.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
