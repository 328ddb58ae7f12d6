// Stand-in for Forge 1.12.2's net.minecraftforge.common.config.Property (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common.config;

import java.util.Arrays;

/** One config entry: a typed single value or list, kept as text, with its default, comment and limits. */
public class Property {

    /**
     * Only four types exist in this stub, while Forge's enum also has COLOR and MOD_ID, so
     * tryParse on their ids falls back to STRING here where Forge returns the matching type.
     */
    public enum Type {
        STRING('S'),
        INTEGER('I'),
        BOOLEAN('B'),
        DOUBLE('D');

        private final char id;

        Type(char id) {
            this.id = id;
        }

        public char getID() {
            return id;
        }

        public static Type tryParse(char id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return STRING;
        }
    }

    private final String name;
    private Type type;
    private final boolean isList;
    private String value;
    private String[] values;
    private String defaultValue;
    private String[] defaultValues;
    private String comment = "";
    private String minValue;
    private String maxValue;
    private String[] validValues;
    private String langKey;
    private boolean requiresWorldRestart;
    private boolean requiresMcRestart;
    private boolean showInGui = true;
    private boolean changed;

    public Property(String name, String value, Type type) {
        this.name = name;
        this.type = type;
        this.isList = false;
        this.value = value;
        this.defaultValue = value;
        this.langKey = name;
    }

    public Property(String name, String[] values, Type type) {
        this.name = name;
        this.type = type;
        this.isList = true;
        this.values = values.clone();
        this.defaultValues = values.clone();
        this.value = "";
        this.defaultValue = "";
        this.langKey = name;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    void setType(Type type) {
        this.type = type;
    }

    public boolean isList() {
        return isList;
    }

    public String getComment() {
        return comment;
    }

    public Property setComment(String comment) {
        this.comment = comment == null ? "" : comment;
        return this;
    }

    public String getDefault() {
        return defaultValue;
    }

    public String[] getDefaults() {
        return defaultValues == null ? new String[0] : defaultValues.clone();
    }

    public Property setDefaultValue(String value) {
        defaultValue = value;
        return this;
    }

    public Property setDefaultValue(int value) {
        return setDefaultValue(Integer.toString(value));
    }

    public Property setDefaultValue(boolean value) {
        return setDefaultValue(Boolean.toString(value));
    }

    public Property setDefaultValue(double value) {
        return setDefaultValue(Double.toString(value));
    }

    public Property setDefaultValues(String[] values) {
        defaultValues = values.clone();
        return this;
    }

    public Property setToDefault() {
        if (isList) {
            set(getDefaults());
        } else {
            set(defaultValue);
        }
        return this;
    }

    public boolean isDefault() {
        return isList ? Arrays.equals(values, defaultValues) : value.equals(defaultValue);
    }

    public Property setMinValue(int min) {
        minValue = Integer.toString(min);
        return this;
    }

    public Property setMaxValue(int max) {
        maxValue = Integer.toString(max);
        return this;
    }

    public Property setMinValue(double min) {
        minValue = Double.toString(min);
        return this;
    }

    public Property setMaxValue(double max) {
        maxValue = Double.toString(max);
        return this;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public Property setValidValues(String[] valid) {
        validValues = valid == null ? null : valid.clone();
        return this;
    }

    public String[] getValidValues() {
        return validValues == null ? null : validValues.clone();
    }

    public Property setLanguageKey(String key) {
        langKey = key;
        return this;
    }

    public String getLanguageKey() {
        return langKey;
    }

    public Property setRequiresWorldRestart(boolean requires) {
        requiresWorldRestart = requires;
        return this;
    }

    public boolean requiresWorldRestart() {
        return requiresWorldRestart;
    }

    public Property setRequiresMcRestart(boolean requires) {
        requiresMcRestart = requires;
        requiresWorldRestart |= requires;
        return this;
    }

    public boolean requiresMcRestart() {
        return requiresMcRestart;
    }

    public Property setShowInGui(boolean show) {
        showInGui = show;
        return this;
    }

    public boolean showInGui() {
        return showInGui;
    }

    // ---- reading ----

    public String getString() {
        return value;
    }

    public String[] getStringList() {
        return values == null ? new String[0] : values.clone();
    }

    public int getInt() {
        return getInt(parseInt(defaultValue, 0));
    }

    public int getInt(int fallback) {
        return parseInt(value, fallback);
    }

    public long getLong() {
        return getLong(parseLong(defaultValue, 0L));
    }

    public long getLong(long fallback) {
        return parseLong(value, fallback);
    }

    public boolean getBoolean() {
        return getBoolean(Boolean.parseBoolean(defaultValue));
    }

    public boolean getBoolean(boolean fallback) {
        return isBooleanValue() ? Boolean.parseBoolean(value.trim()) : fallback;
    }

    public double getDouble() {
        return getDouble(parseDouble(defaultValue, 0.0));
    }

    public double getDouble(double fallback) {
        return parseDouble(value, fallback);
    }

    public int[] getIntList() {
        String[] list = getStringList();
        int[] result = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = parseInt(list[i], 0);
        }
        return result;
    }

    public double[] getDoubleList() {
        String[] list = getStringList();
        double[] result = new double[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = parseDouble(list[i], 0.0);
        }
        return result;
    }

    public boolean[] getBooleanList() {
        String[] list = getStringList();
        boolean[] result = new boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = Boolean.parseBoolean(list[i].trim());
        }
        return result;
    }

    public boolean isIntValue() {
        return isIntText(value);
    }

    public boolean isLongValue() {
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isDoubleValue() {
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isBooleanValue() {
        String text = value.trim();
        return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
    }

    public boolean isIntList() {
        for (String entry : getStringList()) {
            if (!isIntText(entry)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIntText(String text) {
        try {
            Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    private static double parseDouble(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    // ---- writing ----

    public Property setValue(String text) {
        // The changed flag is raised only when the new text differs, so setting the current value
        // again leaves hasChanged() false, unlike Forge, whose setter marks the property changed
        // on every call.
        if (!text.equals(value)) {
            changed = true;
        }
        value = text;
        return this;
    }

    public Property set(String text) {
        return setValue(text);
    }

    public Property set(int number) {
        return setValue(Integer.toString(number));
    }

    public Property set(long number) {
        return setValue(Long.toString(number));
    }

    public Property set(boolean flag) {
        return setValue(Boolean.toString(flag));
    }

    public Property set(double number) {
        return setValue(Double.toString(number));
    }

    public Property setValues(String[] list) {
        if (!Arrays.equals(list, values)) {
            changed = true;
        }
        values = list.clone();
        return this;
    }

    public Property set(String[] list) {
        return setValues(list);
    }

    public Property set(int[] list) {
        String[] text = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            text[i] = Integer.toString(list[i]);
        }
        return setValues(text);
    }

    public Property set(double[] list) {
        String[] text = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            text[i] = Double.toString(list[i]);
        }
        return setValues(text);
    }

    public Property set(boolean[] list) {
        String[] text = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            text[i] = Boolean.toString(list[i]);
        }
        return setValues(text);
    }

    public boolean hasChanged() {
        return changed;
    }

    void resetChangedState() {
        changed = false;
    }

    void markChanged() {
        changed = true;
    }

    @Override
    public String toString() {
        return isList ? Arrays.toString(values) : value;
    }
}
