// Stand-in for Mekanism 1.12.2's mekanism.common.lib.Color (outside code, served by no registry): only what the mod calls.
package mekanism.common.lib;

/** An ARGB colour. */
public final class Color {
    private final int a;
    private final int r;
    private final int g;
    private final int b;

    private Color(int a, int r, int g, int b) {
        this.a = a & 0xFF;
        this.r = r & 0xFF;
        this.g = g & 0xFF;
        this.b = b & 0xFF;
    }

    public static Color argb(int argb) {
        return new Color(argb >>> 24, argb >> 16, argb >> 8, argb);
    }

    public static Color rgb(int rgb) {
        return new Color(0xFF, rgb >> 16, rgb >> 8, rgb);
    }

    public static Color rgbi(int r, int g, int b) {
        return new Color(0xFF, r, g, b);
    }

    public int argb() {
        return a << 24 | r << 16 | g << 8 | b;
    }

    public int rgb() {
        return r << 16 | g << 8 | b;
    }

    public int r() {
        return r;
    }

    public int g() {
        return g;
    }

    public int b() {
        return b;
    }

    public int a() {
        return a;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.argb() == argb();
    }

    @Override
    public int hashCode() {
        return argb();
    }
}
