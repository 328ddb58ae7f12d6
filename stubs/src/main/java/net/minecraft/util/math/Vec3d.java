// Stand-in for Minecraft 1.12.2's net.minecraft.util.math.Vec3d (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.math;

public class Vec3d {
    public static final Vec3d field_186680_a = new Vec3d(0, 0, 0);

    public final double field_72450_a;
    public final double field_72448_b;
    public final double field_72449_c;

    public Vec3d(double x, double y, double z) {
        this.field_72450_a = x;
        this.field_72448_b = y;
        this.field_72449_c = z;
    }

    public Vec3d(Vec3i v) {
        this(v.func_177958_n(), v.func_177956_o(), v.func_177952_p());
    }

    public Vec3d func_72441_c(double x, double y, double z) {
        return new Vec3d(field_72450_a + x, field_72448_b + y, field_72449_c + z);
    }

    public Vec3d func_178788_d(Vec3d o) {
        return new Vec3d(field_72450_a - o.field_72450_a, field_72448_b - o.field_72448_b, field_72449_c - o.field_72449_c);
    }

    public double func_72436_e(Vec3d o) {
        double dx = o.field_72450_a - field_72450_a;
        double dy = o.field_72448_b - field_72448_b;
        double dz = o.field_72449_c - field_72449_c;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_72438_d(Vec3d o) {
        return Math.sqrt(func_72436_e(o));
    }

    public double func_72433_c() {
        return Math.sqrt(field_72450_a * field_72450_a + field_72448_b * field_72448_b + field_72449_c * field_72449_c);
    }

    /**
     * Compares with ==, so 0.0 equals -0.0 and NaN never equals itself, unlike Minecraft, which
     * compares each coordinate with Double.compare.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3d && ((Vec3d) o).field_72450_a == field_72450_a && ((Vec3d) o).field_72448_b == field_72448_b && ((Vec3d) o).field_72449_c == field_72449_c;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(field_72450_a) * 961 + Double.hashCode(field_72448_b) * 31 + Double.hashCode(field_72449_c);
    }

    @Override
    public String toString() {
        return "(" + field_72450_a + ", " + field_72448_b + ", " + field_72449_c + ")";
    }
}
