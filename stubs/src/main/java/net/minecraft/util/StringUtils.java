// Stand-in for Minecraft 1.12.2's net.minecraft.util.StringUtils (outside code, served by no registry): only what the mod calls.
package net.minecraft.util;

public class StringUtils {
    /** isNullOrEmpty */
    public static boolean func_151246_b(String s) {
        return s == null || s.isEmpty();
    }

    /** stripControlCodes: removes section-sign formatting codes. */
    public static String func_76338_a(String s) {
        return s.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "");
    }

    /** ticksToElapsedTime: m:ss */
    public static String func_76337_a(int ticks) {
        int seconds = ticks / 20;
        int minutes = seconds / 60;
        seconds %= 60;
        return seconds < 10 ? minutes + ":0" + seconds : minutes + ":" + seconds;
    }
}
