/*
 * Computes fixed pixel geometry for a three-column screen: a left strip, a central canvas and a
 * right panel, plus vertical bands inside the side panels. calculate first sizes the whole screen
 * from the window with a 12-pixel margin and caps of 1120 by 610, then derives column widths and
 * the canvas. The constructor derives the band positions from ySize alone. containsCanvas
 * hit-tests against the result.
 */
package mekanism.cloudworks.client.gui;

public final class CloudworksGuiLayout {
    public final int xSize;
    public final int ySize;
    public final int leftWidth;
    public final int rightX;
    public final int rightWidth;
    public final int canvasX;
    public final int canvasY;
    public final int canvasWidth;
    public final int canvasHeight;
    public final int bottomY;
    public final int pickerTop = 83;
    public final int pickerHeight;
    public final int resourcePageY;
    public final int actionY;
    public final int utilityY;
    public final int detailsTop = 105;
    public final int detailsHeight;

    private CloudworksGuiLayout(int xSize, int ySize, int leftWidth, int rightX, int rightWidth, int canvasX, int canvasY, int canvasWidth,
          int canvasHeight, int bottomY) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.leftWidth = leftWidth;
        this.rightX = rightX;
        this.rightWidth = rightWidth;
        this.canvasX = canvasX;
        this.canvasY = canvasY;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.bottomY = bottomY;
        // The resource page sits 146 above the bottom but never above 110, so pickerHeight and
        // detailsHeight stay at least 23; with ySize 588 it is 442, giving picker and details
        // heights of 355.
        resourcePageY = Math.max(110, ySize - 146);
        // pickerTop and detailsTop are field initializers, which run before this body, so they
        // already hold 83 and 105 here.
        pickerHeight = resourcePageY - pickerTop - 4;
        actionY = resourcePageY + 44;
        detailsHeight = actionY - 22 - detailsTop - 4;
        utilityY = Math.max(194, ySize - 36);
    }

    public static CloudworksGuiLayout calculate(int screenWidth, int screenHeight) {
        int xSize = Math.min(1120, Math.max(1, screenWidth - 12));
        int ySize = Math.min(610, Math.max(1, screenHeight - 12));
        // Each side column is a share of the width clamped to a range; for a 1000-wide window,
        // xSize is 988, leftWidth is 105 and rightWidth is 190, leaving canvasWidth 673.
        int leftWidth = Math.min(105, Math.max(48, xSize / 5));
        int rightWidth = Math.min(190, Math.max(80, xSize / 3));
        int canvasX = leftWidth + 12;
        int rightX = xSize - rightWidth;
        int canvasWidth = Math.max(1, rightX - canvasX - 8);
        int canvasY = 48;
        int bottomY = Math.max(canvasY + 60, ySize - 42);
        int canvasHeight = Math.max(40, bottomY - canvasY - 10);
        // The stored right width is the right column minus a 7-pixel gap (183 in the 988 example),
        // not the clamped rightWidth.
        return new CloudworksGuiLayout(xSize, ySize, leftWidth, rightX, xSize - rightX - 7, canvasX, canvasY, canvasWidth, canvasHeight, bottomY);
    }

    public boolean containsCanvas(int x, int y) {
        // Half-open bounds, so the pixel at canvasX + canvasWidth falls outside.
        return x >= canvasX && x < canvasX + canvasWidth && y >= canvasY && y < canvasY + canvasHeight;
    }
}
