// Stand-in for Minecraft 1.12.2's net.minecraft.util.EnumFacing (outside code, served by no registry): only what the mod calls.
package net.minecraft.util;

import java.util.Locale;
import net.minecraft.util.math.Vec3i;

/** The six directions, in index order DOWN, UP, NORTH, SOUTH, WEST, EAST. */
public enum EnumFacing implements IStringSerializable {
    DOWN(0, 1, -1, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, Axis.X, 1, 0, 0);

    /** VALUES, by index. */
    public static final EnumFacing[] field_82609_l = values();
    /** HORIZONTALS, by horizontal index (SOUTH, WEST, NORTH, EAST). */
    public static final EnumFacing[] field_176754_o = {SOUTH, WEST, NORTH, EAST};

    private final int index;
    private final int opposite;
    private final int horizontalIndex;
    private final Axis axis;
    private final Vec3i direction;

    EnumFacing(int index, int opposite, int horizontalIndex, Axis axis, int x, int y, int z) {
        this.index = index;
        this.opposite = opposite;
        this.horizontalIndex = horizontalIndex;
        this.axis = axis;
        this.direction = new Vec3i(x, y, z);
    }

    /** getIndex */
    public int func_176745_a() { return index; }
    /** getHorizontalIndex (-1 for vertical). */
    public int func_176736_b() { return horizontalIndex; }
    /** getOpposite */
    public EnumFacing func_176734_d() { return field_82609_l[opposite]; }
    /** getAxis */
    public Axis func_176740_k() { return axis; }
    public Vec3i func_176730_m() { return direction; }
    public int func_82601_c() { return direction.func_177958_n(); }
    public int func_96559_d() { return direction.func_177956_o(); }
    public int func_82599_e() { return direction.func_177952_p(); }

    /** getAxisDirection */
    public AxisDirection func_176743_c() {
        return direction.func_177958_n() + direction.func_177956_o() + direction.func_177952_p() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    /** getFront: by index, wrapping. */
    public static EnumFacing func_82600_a(int index) {
        return field_82609_l[Math.abs(index % field_82609_l.length)];
    }

    /** getHorizontal: by horizontal index, wrapping. */
    public static EnumFacing func_176731_b(int index) {
        return field_176754_o[Math.abs(index % field_176754_o.length)];
    }

    /** fromAngle: yaw in degrees to a horizontal facing. */
    public static EnumFacing func_176733_a(double yaw) {
        return func_176731_b((int) Math.floor(yaw / 90.0D + 0.5D) & 3);
    }

    /** byName */
    public static EnumFacing func_176739_a(String name) {
        if (name == null) {
            return null;
        }
        for (EnumFacing f : field_82609_l) {
            if (f.func_176610_l().equals(name.toLowerCase(Locale.ROOT))) {
                return f;
            }
        }
        return null;
    }

    /** rotateY: clockwise seen from above. */
    public EnumFacing func_176746_e() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        }
    }

    /** rotateYCCW */
    public EnumFacing func_176735_f() {
        return func_176746_e().func_176734_d();
    }

    /** rotateAround: a quarter turn about the axis; facings along the axis stay. */
    public EnumFacing func_176732_a(Axis around) {
        if (axis == around) {
            return this;
        }
        switch (around) {
            case Y:
                return func_176746_e();
            case X:
                switch (this) {
                    case NORTH: return DOWN;
                    case DOWN: return SOUTH;
                    case SOUTH: return UP;
                    case UP: return NORTH;
                    default: return this;
                }
            default:
                switch (this) {
                    case EAST: return DOWN;
                    case DOWN: return WEST;
                    case WEST: return UP;
                    case UP: return EAST;
                    default: return this;
                }
        }
    }

    @Override
    public String func_176610_l() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String func_176742_j() {
        return func_176610_l();
    }

    @Override
    public String toString() {
        return func_176610_l();
    }

    /**
     * Axis does not override toString in this stub, so it prints "X", unlike Minecraft, which
     * prints the lower-case name "x".
     */
    public enum Axis implements IStringSerializable {
        X,
        Y,
        Z;

        public boolean func_176720_b() { return this == Y; }
        public boolean func_176722_c() { return this != Y; }

        @Override
        public String func_176610_l() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * AxisDirection keeps the default toString here, giving "POSITIVE", while Minecraft returns a
     * short description such as "Towards positive".
     */
    public enum AxisDirection {
        POSITIVE(1),
        NEGATIVE(-1);

        private final int offset;

        AxisDirection(int offset) {
            this.offset = offset;
        }

        public int func_179524_a() {
            return offset;
        }
    }
}
