// Stand-in for Minecraft 1.12.2's net.minecraft.world.WorldProvider (outside code, served by no registry): only what the mod calls.
package net.minecraft.world;

/** Which dimension a world is. */
public class WorldProvider {
    private final DimensionType type;
    private final int dimension;

    public WorldProvider(DimensionType type) {
        this(type, type.func_186068_a());
    }

    public WorldProvider(DimensionType type, int dimension) {
        this.type = type;
        this.dimension = dimension;
    }

    /** getDimensionType */
    public DimensionType func_186058_p() {
        return type;
    }

    /** Forge: the dimension id. */
    public int getDimension() {
        return dimension;
    }

    /** isSurfaceWorld */
    public boolean func_76569_d() {
        return type == DimensionType.OVERWORLD;
    }
}
