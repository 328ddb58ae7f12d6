// Stand-in for Mekanism's mekanism.client.gui.element.progress.ProgressType (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.progress;

/** Progress bar shapes and their size. */
public enum ProgressType {
    UP(8, 20, false),
    DOWN(8, 20, false),
    RIGHT(32, 8, true),
    BAR(25, 9, true),
    INSTALLING(10, 14, false),
    UNINSTALLING(10, 14, false);

    private final int width;
    private final int height;
    private final boolean horizontal;

    ProgressType(int width, int height, boolean horizontal) {
        this.width = width;
        this.height = height;
        this.horizontal = horizontal;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHorizontal() {
        return horizontal;
    }
}
