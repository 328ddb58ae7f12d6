// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.translation.LanguageMap (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text.translation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The en_us language table, loaded from assets/<namespace>/lang/en_us.lang on the classpath for
 * minecraft, mekanism and cloudworks (missing files skipped). Lines are key=value; # starts a comment.
 * Unknown keys translate to themselves. Public so the client's I18n can use it.
 */
public class LanguageMap {
    public static final String[] NAMESPACES = {"minecraft", "mekanism", "cloudworks"};
    private static final Pattern NUMERIC_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static LanguageMap instance;

    private final Map<String, String> languageList = new HashMap<>();

    public LanguageMap() {
        // The messages the stand-in command handler itself reports (a lang file may replace them).
        languageList.put("commands.generic.usage", "Usage: %s");
        languageList.put("commands.generic.notFound", "Unknown command");
        languageList.put("commands.generic.permission", "You are not allowed to use this command");
        languageList.put("commands.generic.exception", "The command failed with an internal error");
        languageList.put("commands.generic.player.notFound", "No online player named '%s'");
        languageList.put("commands.generic.player.unspecified", "This command needs a player");
        languageList.put("commands.generic.boolean.invalid", "'%s' is neither true nor false");
        languageList.put("commands.generic.num.invalid", "'%s' is not a number");
        languageList.put("commands.generic.num.tooSmall", "%s is too small (at least %s)");
        languageList.put("commands.generic.num.tooBig", "%s is too big (at most %s)");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = LanguageMap.class.getClassLoader();
        }
        for (String namespace : NAMESPACES) {
            loadNamespace(loader, namespace);
        }
    }

    /** getInstance */
    public static synchronized LanguageMap func_74808_a() {
        if (instance == null) {
            instance = new LanguageMap();
        }
        return instance;
    }

    /** Loads assets/<namespace>/lang/en_us.lang through a class loader; false when absent. */
    public boolean loadNamespace(ClassLoader loader, String namespace) {
        try (InputStream in = loader.getResourceAsStream("assets/" + namespace + "/lang/en_us.lang")) {
            if (in == null) {
                return false;
            }
            load(in);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Adds key=value lines from a stream (later keys replace earlier ones). */
    public synchronized void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("\ufeff")) {
                line = line.substring(1);
            }
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = NUMERIC_FORMAT.matcher(line.substring(eq + 1)).replaceAll("%$1s");
            languageList.put(line.substring(0, eq), value);
        }
    }

    /** Adds or replaces one entry. */
    public synchronized void put(String key, String value) {
        languageList.put(key, value);
    }

    /** translateKey: the key itself when unknown. */
    public synchronized String func_74805_b(String key) {
        String value = languageList.get(key);
        return value == null ? key : value;
    }

    /** translateKeyFormat: %s / %1$s replaced by the arguments. */
    public synchronized String func_74803_a(String key, Object... args) {
        String format = func_74805_b(key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    /** isKeyTranslated */
    public synchronized boolean func_94520_b(String key) {
        return languageList.containsKey(key);
    }
}
