/*
 * Maps world coordinates to screen coordinates as screen = world * scale + offset, with worldX and
 * worldY as the inverse. pan, center, zoom and fit all change the offset, and zoom and fit also
 * change the scale.
 */
package mekanism.cloudworks.client.gui;

public final class CloudworksViewport {
    private double x;
    private double y;
    private double scale = 1.0;

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double scale() {
        return scale;
    }

    public double worldX(double screen) {
        return (screen - x) / scale;
    }

    public double worldY(double screen) {
        return (screen - y) / scale;
    }

    public void pan(double dx, double dy) {
        x += dx;
        y += dy;
    }

    public void center(double worldX, double worldY, double width, double height) {
        x = width / 2.0 - worldX * scale;
        y = height / 2.0 - worldY * scale;
    }

    /**
     * Records the world point under the anchor before changing the scale, then moves the offset so
     * that point stays under the anchor. The scale is clamped to 0.25–2.0.
     */
    public void zoom(double factor, double ax, double ay) {
        double wx = worldX(ax);
        double wy = worldY(ay);
        scale = Math.max(0.25, Math.min(2.0, scale * factor));
        x = ax - wx * scale;
        y = ay - wy * scale;
    }

    /**
     * Keeps a 12-pixel margin on each side and never magnifies past 1.0. Zero-size extents count
     * as 1 to avoid dividing by zero. The box is then centred.
     */
    public void fit(double x0, double y0, double x1, double y1, double width, double height) {
        scale = Math.max(0.25, Math.min(1.0, Math.min((width - 24.0) / Math.max(1.0, x1 - x0),
              (height - 24.0) / Math.max(1.0, y1 - y0))));
        x = (width - (x1 - x0) * scale) / 2.0 - x0 * scale;
        y = (height - (y1 - y0) * scale) / 2.0 - y0 * scale;
    }
}
