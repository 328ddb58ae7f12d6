// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTPrimitive (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

public abstract class NBTPrimitive extends NBTBase {
    protected abstract Number value();

    public long func_150291_c() { return value().longValue(); }
    public int func_150287_d() { return value().intValue(); }
    public short func_150289_e() { return value().shortValue(); }
    public byte func_150290_f() { return value().byteValue(); }
    public double func_150286_g() { return value().doubleValue(); }
    public float func_150288_h() { return value().floatValue(); }

    /**
     * Boxed equality makes NaN equal NaN and 0.0 differ from -0.0, unlike Minecraft's ==.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && value().equals(((NBTPrimitive) o).value());
    }

    @Override
    public int hashCode() {
        return value().hashCode() * 31 + func_74732_a();
    }
}
