// Stand-in for Forge 1.12.2's net.minecraftforge.common.config.Configuration (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A .cfg file in Forge's text format: categories in braces, one {@code T:name=value} line per
 * property (T is S, I, D or B), lists between {@code <} and {@code >}, comments after {@code #}.
 * {@link #get} returns the stored property, creating it with the default when missing (or when its
 * stored text is not of the asked type); {@link #hasChanged()} says whether {@link #save()} is due.
 */
public class Configuration {
    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_CLIENT = "client";
    public static final String CATEGORY_SPLITTER = ".";
    public static final String NEW_LINE = "\n";
    public static final String COMMENT_SEPARATOR = "##########################################################################################################";
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z0-9._\\-]+");

    private final File file;
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
    private boolean changed;

    public Configuration(File file) {
        this.file = file;
        // A read or parse failure leaves this constructor as a RuntimeException; Forge's
        // constructor instead catches it, renames the bad file to a backup ending in ".errored"
        // and loads again from an empty state.
        load();
    }

    public File getConfigFile() {
        return file;
    }

    // ---- categories ----

    public ConfigCategory getCategory(String category) {
        ConfigCategory found = categories.get(category);
        if (found == null) {
            int split = category.lastIndexOf(CATEGORY_SPLITTER);
            ConfigCategory parent = split < 0 ? null : getCategory(category.substring(0, split));
            found = new ConfigCategory(split < 0 ? category : category.substring(split + 1), parent);
            categories.put(category, found);
            changed = true;
        }
        return found;
    }

    public boolean hasCategory(String category) {
        return categories.containsKey(category);
    }

    public boolean hasKey(String category, String key) {
        ConfigCategory found = categories.get(category);
        return found != null && found.containsKey(key);
    }

    public Set<String> getCategoryNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(categories.keySet()));
    }

    public void removeCategory(ConfigCategory category) {
        for (ConfigCategory child : new ArrayList<>(category.getChildren())) {
            removeCategory(child);
        }
        if (categories.remove(category.getQualifiedName()) != null) {
            if (category.parent() != null) {
                category.parent().removeChild(category);
            }
            changed = true;
        }
    }

    public Configuration setCategoryComment(String category, String comment) {
        getCategory(category).setComment(comment);
        return this;
    }

    public Configuration setCategoryLanguageKey(String category, String key) {
        getCategory(category).setLanguageKey(key);
        return this;
    }

    public Configuration setCategoryRequiresWorldRestart(String category, boolean requires) {
        getCategory(category).setRequiresWorldRestart(requires);
        return this;
    }

    public Configuration setCategoryRequiresMcRestart(String category, boolean requires) {
        getCategory(category).setRequiresMcRestart(requires);
        return this;
    }

    // ---- typed access ----

    public Property get(String category, String key, boolean defaultValue) {
        return get(category, key, defaultValue, null);
    }

    public Property get(String category, String key, boolean defaultValue, String comment) {
        Property prop = get(category, key, Boolean.toString(defaultValue), comment, Property.Type.BOOLEAN);
        prop.setDefaultValue(defaultValue);
        if (!prop.isBooleanValue()) {
            prop.setValue(Boolean.toString(defaultValue));
        }
        return prop;
    }

    public Property get(String category, String key, int defaultValue) {
        return get(category, key, defaultValue, null, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public Property get(String category, String key, int defaultValue, String comment) {
        return get(category, key, defaultValue, comment, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public Property get(String category, String key, int defaultValue, String comment, int minValue, int maxValue) {
        Property prop = get(category, key, Integer.toString(defaultValue), comment, Property.Type.INTEGER);
        prop.setDefaultValue(defaultValue);
        prop.setMinValue(minValue);
        prop.setMaxValue(maxValue);
        if (!prop.isIntValue()) {
            prop.setValue(Integer.toString(defaultValue));
        }
        return prop;
    }

    public Property get(String category, String key, double defaultValue) {
        return get(category, key, defaultValue, null, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public Property get(String category, String key, double defaultValue, String comment) {
        return get(category, key, defaultValue, comment, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public Property get(String category, String key, double defaultValue, String comment, double minValue, double maxValue) {
        Property prop = get(category, key, Double.toString(defaultValue), comment, Property.Type.DOUBLE);
        prop.setDefaultValue(defaultValue);
        prop.setMinValue(minValue);
        prop.setMaxValue(maxValue);
        if (!prop.isDoubleValue()) {
            prop.setValue(Double.toString(defaultValue));
        }
        return prop;
    }

    public Property get(String category, String key, String defaultValue) {
        return get(category, key, defaultValue, null, Property.Type.STRING);
    }

    public Property get(String category, String key, String defaultValue, String comment) {
        return get(category, key, defaultValue, comment, Property.Type.STRING);
    }

    public Property get(String category, String key, String defaultValue, String comment, String[] validValues) {
        Property prop = get(category, key, defaultValue, comment, Property.Type.STRING);
        prop.setValidValues(validValues);
        return prop;
    }

    public Property get(String category, String key, String[] defaultValues) {
        return get(category, key, defaultValues, null, Property.Type.STRING);
    }

    public Property get(String category, String key, String[] defaultValues, String comment) {
        return get(category, key, defaultValues, comment, Property.Type.STRING);
    }

    public Property get(String category, String key, int[] defaultValues, String comment) {
        String[] text = new String[defaultValues.length];
        for (int i = 0; i < text.length; i++) {
            text[i] = Integer.toString(defaultValues[i]);
        }
        Property prop = get(category, key, text, comment, Property.Type.INTEGER);
        if (!prop.isIntList()) {
            prop.setValues(text);
        }
        return prop;
    }

    public Property get(String category, String key, double[] defaultValues, String comment) {
        String[] text = new String[defaultValues.length];
        for (int i = 0; i < text.length; i++) {
            text[i] = Double.toString(defaultValues[i]);
        }
        // Unlike the int[] overload, a stored list of another type is kept as it is; Forge resets
        // a list that is not a double list to these defaults.
        return get(category, key, text, comment, Property.Type.DOUBLE);
    }

    public Property get(String category, String key, boolean[] defaultValues, String comment) {
        String[] text = new String[defaultValues.length];
        for (int i = 0; i < text.length; i++) {
            text[i] = Boolean.toString(defaultValues[i]);
        }
        // A stored list that is not a boolean list is also kept here; Forge resets it to these
        // defaults.
        return get(category, key, text, comment, Property.Type.BOOLEAN);
    }

    public Property get(String category, String key, String defaultValue, String comment, Property.Type type) {
        ConfigCategory cat = getCategory(category);
        Property prop = cat.get(key);
        if (prop != null && !prop.isList()) {
            if (prop.getType() != type) {
                prop.setType(type);
            }
            prop.setDefaultValue(defaultValue);
        } else {
            prop = new Property(key, defaultValue, type);
            cat.put(key, prop);
        }
        if (comment != null) {
            prop.setComment(comment);
        }
        return prop;
    }

    public Property get(String category, String key, String[] defaultValues, String comment, Property.Type type) {
        ConfigCategory cat = getCategory(category);
        Property prop = cat.get(key);
        if (prop != null && prop.isList()) {
            if (prop.getType() != type) {
                prop.setType(type);
            }
            prop.setDefaultValues(defaultValues);
        } else {
            prop = new Property(key, defaultValues, type);
            cat.put(key, prop);
        }
        if (comment != null) {
            prop.setComment(comment);
        }
        return prop;
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        return get(category, name, defaultValue, comment + " [default: " + defaultValue + "]").getBoolean(defaultValue);
    }

    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        Property prop = get(category, name, defaultValue, comment + " [range: " + minValue + " ~ " + maxValue + ", default: "
              + defaultValue + "]", minValue, maxValue);
        int value = prop.getInt(defaultValue);
        return Math.max(minValue, Math.min(maxValue, value));
    }

    public float getFloat(String name, String category, float defaultValue, float minValue, float maxValue, String comment) {
        Property prop = get(category, name, Float.toString(defaultValue), comment + " [range: " + minValue + " ~ " + maxValue
              + ", default: " + defaultValue + "]", Property.Type.STRING);
        float value;
        try {
            value = Float.parseFloat(prop.getString().trim());
        } catch (NumberFormatException e) {
            value = defaultValue;
        }
        return Math.max(minValue, Math.min(maxValue, value));
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        return get(category, name, defaultValue, comment + " [default: " + defaultValue + "]").getString();
    }

    public String[] getStringList(String name, String category, String[] defaultValues, String comment) {
        return get(category, name, defaultValues, comment).getStringList();
    }

    public boolean renameProperty(String category, String oldName, String newName) {
        ConfigCategory cat = categories.get(category);
        if (cat == null || !cat.containsKey(oldName) || oldName.equals(newName)) {
            return false;
        }
        Property old = cat.remove(oldName);
        Property renamed = old.isList() ? new Property(newName, old.getStringList(), old.getType())
              : new Property(newName, old.getString(), old.getType());
        renamed.setComment(old.getComment());
        cat.put(newName, renamed);
        return true;
    }

    // ---- state ----

    public boolean hasChanged() {
        if (changed) {
            return true;
        }
        for (ConfigCategory category : categories.values()) {
            if (category.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    private void resetChangedState() {
        changed = false;
        for (ConfigCategory category : categories.values()) {
            category.resetChangedState();
        }
    }

    // ---- file ----

    /** Reads the file (if it exists), replacing what this object held. */
    public void load() {
        categories.clear();
        // A missing file stays missing until save; Forge's load creates the folder and an empty
        // file at this point, and it logs I/O errors where this stub throws.
        if (file != null && file.isFile()) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                parse(reader);
            } catch (IOException e) {
                throw new RuntimeException("Error reading config file " + file, e);
            }
        }
        resetChangedState();
    }

    private void parse(BufferedReader reader) throws IOException {
        List<ConfigCategory> stack = new ArrayList<>();
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            String text = line.trim();
            // Lines starting with "~" are skipped, so a "~CONFIG_VERSION" line is not read as
            // Forge reads it.
            if (text.isEmpty() || text.startsWith("#") || text.startsWith("~")) {
                continue;
            }
            if (text.equals("}")) {
                if (stack.isEmpty()) {
                    throw new IOException("Unmatched } in " + file + " at line " + number);
                }
                stack.remove(stack.size() - 1);
                continue;
            }
            if (text.endsWith("{")) {
                String name = unquote(text.substring(0, text.length() - 1).trim());
                String qualified = stack.isEmpty() ? name : stack.get(stack.size() - 1).getQualifiedName() + CATEGORY_SPLITTER + name;
                stack.add(getCategory(qualified));
                continue;
            }
            if (stack.isEmpty()) {
                throw new IOException("Property outside a category in " + file + " at line " + number + ": " + text);
            }
            ConfigCategory category = stack.get(stack.size() - 1);
            int colon = text.indexOf(':');
            Property.Type type = colon == 1 ? Property.Type.tryParse(text.charAt(0)) : Property.Type.STRING;
            String rest = colon == 1 ? text.substring(2) : text;
            if (rest.endsWith("<")) {
                String name = unquote(rest.substring(0, rest.length() - 1).trim());
                List<String> values = new ArrayList<>();
                String item;
                while ((item = reader.readLine()) != null) {
                    number++;
                    String trimmed = item.trim();
                    if (trimmed.equals(">")) {
                        break;
                    }
                    values.add(trimmed);
                }
                category.put(name, new Property(name, values.toArray(new String[0]), type));
                continue;
            }
            int equals = findEquals(rest);
            if (equals < 0) {
                throw new IOException("Malformed line in " + file + " at line " + number + ": " + text);
            }
            String name = unquote(rest.substring(0, equals).trim());
            category.put(name, new Property(name, rest.substring(equals + 1).trim(), type));
        }
    }

    private static int findEquals(String text) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '=' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String unquote(String name) {
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    private static String quote(String name) {
        return PLAIN_NAME.matcher(name).matches() ? name : "\"" + name + "\"";
    }

    /** Writes every category and property to the file, creating its folder. */
    public void save() {
        if (file == null) {
            return;
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            try (BufferedWriter out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                out.write("# Configuration file" + NEW_LINE + NEW_LINE);
                for (ConfigCategory category : categories.values()) {
                    if (!category.isChild()) {
                        writeCategory(out, category, 0);
                        out.write(NEW_LINE);
                    }
                }
            }
        } catch (IOException e) {
            // A write failure is thrown as a RuntimeException; Forge's save logs the error and
            // returns.
            throw new RuntimeException("Error writing config file " + file, e);
        }
        resetChangedState();
    }

    private void writeCategory(BufferedWriter out, ConfigCategory category, int depth) throws IOException {
        String pad = "    ".repeat(depth);
        out.write(pad + COMMENT_SEPARATOR + NEW_LINE);
        out.write(pad + "# " + category.getName() + NEW_LINE);
        if (category.getComment() != null && !category.getComment().isEmpty()) {
            out.write(pad + "#--------------------------------------------------------------------------------------------------------#" + NEW_LINE);
            for (String line : category.getComment().split("\r?\n")) {
                out.write(pad + "# " + line + NEW_LINE);
            }
        }
        out.write(pad + COMMENT_SEPARATOR + NEW_LINE + NEW_LINE);
        out.write(pad + quote(category.getName()) + " {" + NEW_LINE);
        String inner = "    ".repeat(depth + 1);
        boolean first = true;
        for (Property prop : category.getOrderedValues()) {
            if (!first) {
                out.write(NEW_LINE);
            }
            first = false;
            if (prop.getComment() != null && !prop.getComment().isEmpty()) {
                for (String line : prop.getComment().split("\r?\n")) {
                    out.write(inner + "# " + line + NEW_LINE);
                }
            }
            String head = inner + prop.getType().getID() + ":" + quote(prop.getName());
            if (prop.isList()) {
                out.write(head + " <" + NEW_LINE);
                for (String value : prop.getStringList()) {
                    out.write(inner + "    " + value + NEW_LINE);
                }
                out.write(inner + " >" + NEW_LINE);
            } else {
                out.write(head + "=" + prop.getString() + NEW_LINE);
            }
        }
        for (ConfigCategory child : category.getChildren()) {
            out.write(NEW_LINE);
            writeCategory(out, child, depth + 1);
        }
        out.write(pad + "}" + NEW_LINE);
    }

    @Override
    public String toString() {
        return file == null ? "Configuration" : file.getAbsolutePath();
    }
}
