// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.texture.TextureAtlasSprite (outside code, served by
// no registry): a named sprite; the atlas is never built, so it covers the whole 16x16 unit square.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {

    private final String iconName;

    public TextureAtlasSprite(String spriteName) {
        this.iconName = spriteName;
    }

    /** getIconName */
    public String func_94215_i() {
        return iconName;
    }

    /** getIconWidth */
    public int func_94211_a() {
        return 16;
    }

    /** getIconHeight */
    public int func_94216_b() {
        return 16;
    }

    /** getMinU */
    public float func_94209_e() {
        return 0F;
    }

    /** getMaxU */
    public float func_94212_f() {
        return 1F;
    }

    /** getMinV */
    public float func_94206_g() {
        return 0F;
    }

    /** getMaxV */
    public float func_94210_h() {
        return 1F;
    }

    /** getInterpolatedU */
    public float func_94214_a(double u) {
        return (float) (u / 16D);
    }

    /** getInterpolatedV */
    public float func_94207_b(double v) {
        return (float) (v / 16D);
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + iconName + "}";
    }
}
