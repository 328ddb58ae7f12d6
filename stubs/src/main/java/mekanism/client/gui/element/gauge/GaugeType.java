// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GaugeType (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.gauge;

/** Gauge shapes and their size. (The constant name "SlOT" is spelled as the mod uses it.) */
public enum GaugeType {
    STANDARD(18, 60),
    WIDE(66, 50),
    SMALL(18, 30),
    SlOT(18, 18);

    private final int width;
    private final int height;

    GaugeType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGaugeWidth() {
        return width;
    }

    public int getGaugeHeight() {
        return height;
    }
}
