// Stand-in for Minecraft 1.12.2's net.minecraft.util.math.MathHelper (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.math;

public class MathHelper {
    /** floor of a double */
    public static int func_76128_c(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** floor of a float */
    public static int func_76141_d(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    public static int func_76143_f(double v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    public static int func_76125_a(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float func_76131_a(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double func_151237_a(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float func_76129_c(float v) {
        return (float) Math.sqrt(v);
    }

    public static float func_76126_a(float v) {
        return (float) Math.sin(v);
    }

    public static float func_76134_b(float v) {
        return (float) Math.cos(v);
    }
}
