// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagList (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NBTTagList extends NBTBase implements Iterable<NBTBase> {
    private List<NBTBase> tags = new ArrayList<>();
    private byte tagType = 0;

    /** appendTag: all elements share one type; an end tag or a tag of another type is not added. */
    public void func_74742_a(NBTBase tag) {
        // Drops the tag silently, where Minecraft logs a warning for an end tag or a mismatched
        // type before dropping it.
        if (tag.func_74732_a() == 0 || tagType != 0 && tagType != tag.func_74732_a()) {
            return;
        }
        tagType = tag.func_74732_a();
        tags.add(tag);
    }

    /** set */
    public void func_150304_a(int index, NBTBase tag) {
        // Ignores a bad tag or index silently, where Minecraft logs a warning for each case.
        if (tag.func_74732_a() != 0 && (tagType == 0 || tag.func_74732_a() == tagType) && index >= 0 && index < tags.size()) {
            tags.set(index, tag);
        }
    }

    /** removeTag */
    public NBTBase func_74744_a(int index) {
        NBTBase removed = tags.remove(index);
        if (tags.isEmpty()) {
            tagType = 0;
        }
        return removed;
    }

    /** getCompoundTagAt: empty compound when out of range or not compounds. */
    public NBTTagCompound func_150305_b(int index) {
        NBTBase tag = func_179238_g(index);
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    public int func_186858_c(int index) {
        NBTBase tag = func_179238_g(index);
        return tag instanceof NBTTagInt ? ((NBTTagInt) tag).func_150287_d() : 0;
    }

    public int[] func_150306_c(int index) {
        NBTBase tag = func_179238_g(index);
        return tag instanceof NBTTagIntArray ? ((NBTTagIntArray) tag).func_150302_c() : new int[0];
    }

    public double func_150309_d(int index) {
        NBTBase tag = func_179238_g(index);
        return tag instanceof NBTTagDouble ? ((NBTTagDouble) tag).func_150286_g() : 0D;
    }

    public float func_150308_e(int index) {
        NBTBase tag = func_179238_g(index);
        return tag instanceof NBTTagFloat ? ((NBTTagFloat) tag).func_150288_h() : 0F;
    }

    /** getStringTagAt: "" when missing; other tags give their text form. */
    public String func_150307_f(int index) {
        NBTBase tag = func_179238_g(index);
        if (tag instanceof NBTTagString) {
            return ((NBTTagString) tag).func_150285_a_();
        }
        return tag instanceof NBTTagEnd ? "" : tag.toString();
    }

    /** get: an end tag when out of range. */
    public NBTBase func_179238_g(int index) {
        return index >= 0 && index < tags.size() ? tags.get(index) : new NBTTagEnd();
    }

    /** tagCount */
    public int func_74745_c() {
        return tags.size();
    }

    /** getTagType */
    public int func_150303_d() {
        return tagType;
    }

    @Override
    public Iterator<NBTBase> iterator() {
        return tags.iterator();
    }

    @Override public byte func_74732_a() { return 9; }

    @Override
    public NBTBase func_74737_b() {
        NBTTagList copy = new NBTTagList();
        copy.tagType = tagType;
        for (NBTBase tag : tags) {
            copy.tags.add(tag.func_74737_b());
        }
        return copy;
    }

    @Override public boolean func_82582_d() { return tags.isEmpty(); }

    @Override
    public void write(DataOutput out) throws IOException {
        // Leaves the stored type field unchanged, whereas Minecraft resets it before writing: to 0
        // when empty, else to the first element's id.
        byte type = tags.isEmpty() ? 0 : tagType;
        out.writeByte(type);
        out.writeInt(tags.size());
        for (NBTBase tag : tags) {
            tag.write(out);
        }
    }

    @Override
    public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(296);
        if (depth > 512) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        tagType = in.readByte();
        int n = in.readInt();
        if (tagType == 0 && n > 0) {
            throw new RuntimeException("Missing type on ListTag");
        }
        tracker.func_152450_a(32L * n);
        tags = new ArrayList<>(Math.max(0, n));
        for (int i = 0; i < n; i++) {
            NBTBase tag = NBTBase.create(tagType);
            tag.read(in, depth + 1, tracker);
            tags.add(tag);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the elements, while Minecraft also compares the stored element type.
        return o instanceof NBTTagList && tags.equals(((NBTTagList) o).tags);
    }

    @Override
    public int hashCode() {
        // Minecraft XORs this hash with the tag id 9, but this stub does not.
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < tags.size(); i++) {
            b.append(i == 0 ? "" : ",").append(tags.get(i));
        }
        return b.append(']').toString();
    }
}
