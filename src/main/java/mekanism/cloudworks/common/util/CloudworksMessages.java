/*
 * Holds cloudworks message keys and maps a failure to one of them.
 */
package mekanism.cloudworks.common.util;

public final class CloudworksMessages {

    public static final String SAVED = "cloudworks.editor.saved";
    public static final String STORAGE_ERROR = "cloudworks.error.storage";

    private CloudworksMessages() {
    }

    /**
     * Returns the failure's message only when it already starts with the cloudworks error prefix.
     * A null failure, a null message or other text such as "disk full" yields STORAGE_ERROR.
     */
    public static String errorKey(Throwable failure) {
        String message = failure == null ? null : failure.getMessage();
        return message != null && message.startsWith("cloudworks.error.") ? message : STORAGE_ERROR;
    }
}
