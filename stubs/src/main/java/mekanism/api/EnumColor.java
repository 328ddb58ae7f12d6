// Stand-in for Mekanism 1.12.2's mekanism.api.EnumColor (outside code, served by no registry): only what the mod calls.
package mekanism.api;

/** Chat colours: formatting code, display name, dye name and RGB. */
public enum EnumColor {
    BLACK("\u00a70", "black", "Black", new int[]{0, 0, 0}, 0),
    DARK_BLUE("\u00a71", "darkBlue", "Blue", new int[]{0, 0, 170}, 4),
    DARK_GREEN("\u00a72", "darkGreen", "Green", new int[]{0, 170, 0}, 2),
    DARK_AQUA("\u00a73", "darkAqua", "Cyan", new int[]{0, 170, 170}, 6),
    DARK_RED("\u00a74", "darkRed", null, new int[]{170, 0, 0}, -1),
    PURPLE("\u00a75", "purple", "Purple", new int[]{170, 0, 170}, 5),
    ORANGE("\u00a76", "orange", "Orange", new int[]{255, 170, 0}, 14),
    GREY("\u00a77", "grey", "LightGray", new int[]{170, 170, 170}, 7),
    DARK_GREY("\u00a78", "darkGrey", "Gray", new int[]{85, 85, 85}, 8),
    INDIGO("\u00a79", "indigo", "LightBlue", new int[]{85, 85, 255}, 12),
    BRIGHT_GREEN("\u00a7a", "brightGreen", "Lime", new int[]{85, 255, 85}, 10),
    AQUA("\u00a7b", "aqua", null, new int[]{85, 255, 255}, -1),
    RED("\u00a7c", "red", "Red", new int[]{255, 85, 85}, 1),
    PINK("\u00a7d", "pink", "Magenta", new int[]{255, 85, 255}, 13),
    YELLOW("\u00a7e", "yellow", "Yellow", new int[]{255, 255, 85}, 11),
    WHITE("\u00a7f", "white", "White", new int[]{255, 255, 255}, 15);

    public final String code;
    public final int[] rgbCode;
    public final int mcMeta;
    private final String unlocalizedName;
    private final String dyeName;

    EnumColor(String code, String name, String dyeName, int[] rgb, int meta) {
        this.code = code;
        this.unlocalizedName = name;
        this.dyeName = dyeName;
        this.rgbCode = rgb;
        this.mcMeta = meta;
    }

    public String getTranslationKey() {
        return "color." + unlocalizedName;
    }

    public String getDyeName() {
        return dyeName;
    }

    /** The colour name in the current language, in its own colour. */
    public String getColoredName() {
        return code + getLocalizedName();
    }

    public String getLocalizedName() {
        String key = getTranslationKey();
        // Where the key has no translation this stub falls back to the bare name, such as darkBlue
        // for DARK_BLUE; Mekanism's own method just localizes the key, with no fallback to the
        // name.
        return mekanism.common.util.LangUtils.canLocalize(key) ? mekanism.common.util.LangUtils.localize(key) : unlocalizedName;
    }

    public float getColor(int index) {
        return rgbCode[index] / 255F;
    }

    /** RGB packed as 0xRRGGBB. */
    public int getRgb() {
        return (rgbCode[0] << 16) | (rgbCode[1] << 8) | rgbCode[2];
    }

    @Override
    public String toString() {
        return code;
    }
}
