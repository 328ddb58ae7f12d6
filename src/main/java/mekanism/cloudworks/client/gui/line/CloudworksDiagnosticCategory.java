/*
 * Sorts node state tokens into coarse buckets, each carrying a colour, so the GUI can group and
 * tint diagnostics.
 */
package mekanism.cloudworks.client.gui.line;

/** Client grouping of Cloudworks node state tokens into summary buckets
 * with a colour for GUI triage. */
public enum CloudworksDiagnosticCategory {
    NORMAL(-8990816), INPUT(-1781144), OUTPUT(-1792931),
    POWER(-1807509), RECIPE(-6710887), DISABLED(-11184811), OTHER(-5926463);

    public final int color;

    CloudworksDiagnosticCategory(int color) {
        this.color = color;
    }

    /**
     * Matching is exact and case-sensitive: null, an unlisted token, or a differently cased one
     * such as "running" all yield OTHER.
     */
    public static CloudworksDiagnosticCategory of(String state) {
        if (state == null) return OTHER;
        switch (state) {
            case "READY":
            case "RUNNING":
            case "GENERATING":
            case "DECAYING":
            case "BUFFERED":
            case "BUFFER_EMPTY":
                return NORMAL;
            // The input bucket covers any missing prerequisite, including fuel, templates and
            // environment conditions such as sunlight, wind and heat.
            case "WAITING_INPUT":
            case "WAITING_FUEL":
            case "INSUFFICIENT_INPUT":
            case "MISSING_INPUT":
            case "NO_MATCHING_FUEL":
            case "INSUFFICIENT_FUEL":
            case "WAITING_TEMPLATE":
            case "WAITING_ENVIRONMENT":
            case "WAITING_SUNLIGHT":
            case "WAITING_WIND":
            case "WAITING_HEAT":
                return INPUT;
            case "WAITING_OUTPUT":
            case "DECAY_BLOCKED":
            case "BUFFER_FULL":
                return OUTPUT;
            case "WAITING_POWER":
                return POWER;
            case "UNSUPPORTED_RECIPE":
            case "NO_RECIPE":
            case "NO_MATCHING_RECIPE":
                return RECIPE;
            case "OFF":
            case "LINE_STOPPED":
                return DISABLED;
            // These two tokens are named explicitly but share the default's OTHER result.
            case "NO_GENERATION":
            case "WAITING_BLUEPRINT":
            default:
                return OTHER;
        }
    }
}
