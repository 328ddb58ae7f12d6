// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.translation.I18n (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text.translation;

/** Server-side translation through {@link LanguageMap}. */
@Deprecated
public class I18n {
    /** translateToLocal */
    @Deprecated
    public static String func_74838_a(String key) {
        return LanguageMap.func_74808_a().func_74805_b(key);
    }

    /** translateToLocalFormatted */
    @Deprecated
    public static String func_74837_a(String key, Object... args) {
        return LanguageMap.func_74808_a().func_74803_a(key, args);
    }

    /** translateToFallback */
    @Deprecated
    public static String func_150826_b(String key) {
        return LanguageMap.func_74808_a().func_74805_b(key);
    }

    /** canTranslate */
    @Deprecated
    public static boolean func_94522_b(String key) {
        return LanguageMap.func_74808_a().func_94520_b(key);
    }
}
