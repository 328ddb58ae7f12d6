// Stand-in for Mekanism 1.12.2's mekanism.common.Version (outside code, served by no registry): only what the mod calls.
package mekanism.common;

public class Version implements Comparable<Version> {
    public final int major;
    public final int minor;
    public final int build;
    private final String text;

    public Version(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.text = major + "." + minor + "." + build;
    }

    private Version(int major, int minor, int build, String text) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.text = text;
    }

    /** Parses "major.minor.build[.more]"; parts that are not numbers count as 0. */
    public static Version get(String text) {
        String[] parts = text.trim().split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        return new Version(numbers[0], numbers[1], numbers[2], text.trim());
    }

    @Override
    public int compareTo(Version other) {
        if (major != other.major) return Integer.compare(major, other.major);
        if (minor != other.minor) return Integer.compare(minor, other.minor);
        return Integer.compare(build, other.build);
    }

    @Override
    public String toString() {
        return text;
    }
}
