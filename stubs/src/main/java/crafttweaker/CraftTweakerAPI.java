// Stand-in for CraftTweaker's crafttweaker.CraftTweakerAPI (outside code, served by no registry): only what the mod uses.
package crafttweaker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs script actions at once and keeps the script log in memory (what CraftTweaker writes to
 * crafttweaker.log), so the host can print or inspect it.
 */
public final class CraftTweakerAPI {

    private static final Logger LOGGER = LogManager.getLogger("crafttweaker");
    private static final List<String> LOG = new ArrayList<>();
    private static final List<IAction> APPLIED = new ArrayList<>();

    private CraftTweakerAPI() {
    }

    /** Logs the action's description, then runs it. A failure is logged and passed on. */
    public static void apply(IAction action) {
        String description = action.describe();
        if (description != null) {
            logInfo(description);
        }
        try {
            action.apply();
        } catch (RuntimeException failure) {
            logError("Error while applying action: " + description, failure);
            throw failure;
        }
        synchronized (APPLIED) {
            APPLIED.add(action);
        }
    }

    public static void logInfo(String message) {
        record("[INFO] " + message);
        LOGGER.info(message);
    }

    public static void logWarning(String message) {
        record("[WARNING] " + message);
        LOGGER.warn(message);
    }

    public static void logError(String message) {
        record("[ERROR] " + message);
        LOGGER.error(message);
    }

    public static void logError(String message, Throwable exception) {
        StringWriter trace = new StringWriter();
        if (exception != null) {
            exception.printStackTrace(new PrintWriter(trace));
        }
        record("[ERROR] " + message + (exception == null ? "" : System.lineSeparator() + trace.toString().trim()));
        LOGGER.error(message, exception);
    }

    /** Every line logged so far, oldest first. */
    public static List<String> getLogLines() {
        synchronized (LOG) {
            return Collections.unmodifiableList(new ArrayList<>(LOG));
        }
    }

    /** Every action applied so far, in order. */
    public static List<IAction> getAppliedActions() {
        synchronized (APPLIED) {
            return Collections.unmodifiableList(new ArrayList<>(APPLIED));
        }
    }

    private static void record(String line) {
        synchronized (LOG) {
            LOG.add(line);
        }
    }
}
