// Stand-in for Minecraft 1.12.2's net.minecraft.client.resources.I18n (outside code, served by no registry): only what
// the mod calls. Delegates to the shared language map behind net.minecraft.util.text.translation.I18n (lang files
// loaded from the classpath).
package net.minecraft.client.resources;

public class I18n {

    /** format */
    public static String func_135052_a(String key, Object... args) {
        return net.minecraft.util.text.translation.I18n.func_74837_a(key, args);
    }

    /** hasKey */
    public static boolean func_188566_a(String key) {
        return net.minecraft.util.text.translation.I18n.func_94522_b(key);
    }
}
