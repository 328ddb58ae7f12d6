// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.ScaledResolution (outside code, served by no registry):
// only what the mod calls. Computes the GUI scale from the display size and the guiScale setting (0 = as large as
// fits while the scaled screen stays at least 320x240).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {

    private final double scaledWidthD;
    private final double scaledHeightD;
    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    public ScaledResolution(Minecraft minecraft) {
        int width = minecraft.field_71443_c;
        int height = minecraft.field_71440_d;
        int limit = minecraft.field_71474_y.field_74335_Z;
        if (limit <= 0) {
            limit = Integer.MAX_VALUE;
        }
        int scale = 1;
        while (scale < limit && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        scaleFactor = scale;
        scaledWidthD = width / (double) scale;
        scaledHeightD = height / (double) scale;
        scaledWidth = (int) Math.ceil(scaledWidthD);
        scaledHeight = (int) Math.ceil(scaledHeightD);
    }

    /** getScaledWidth */
    public int func_78326_a() {
        return scaledWidth;
    }

    /** getScaledHeight */
    public int func_78328_b() {
        return scaledHeight;
    }

    /** getScaledWidth_double */
    public double func_78327_c() {
        return scaledWidthD;
    }

    /** getScaledHeight_double */
    public double func_78324_d() {
        return scaledHeightD;
    }

    /** getScaleFactor */
    public int func_78325_e() {
        return scaleFactor;
    }
}
