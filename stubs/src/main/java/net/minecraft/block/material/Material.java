// Stand-in for Minecraft 1.12.2's net.minecraft.block.material.Material (outside code, served by no registry): only what the mod calls.
package net.minecraft.block.material;

public class Material {
    public static final Material field_151579_a = new Material(false, true);
    public static final Material field_151578_c = new Material(true, false);
    public static final Material field_151575_d = new Material(true, false);
    public static final Material field_151576_e = new Material(true, false);
    /** IRON */
    public static final Material field_151573_f = new Material(true, false);
    public static final Material field_151592_s = new Material(true, false);

    private final boolean solid;
    private final boolean replaceable;

    /**
     * Minecraft's Material constructor takes a map colour, but this stub takes only solid and
     * replaceable flags.
     */
    public Material(boolean solid, boolean replaceable) {
        this.solid = solid;
        this.replaceable = replaceable;
    }

    /** isSolid */
    public boolean func_76220_a() {
        return solid;
    }

    /** isReplaceable */
    public boolean func_76222_j() {
        return replaceable;
    }
}
