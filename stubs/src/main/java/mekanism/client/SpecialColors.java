// Stand-in for Mekanism's mekanism.client.SpecialColors (outside code, served by no registry): only what the mod calls.
package mekanism.client;

/** Named GUI colours. */
public final class SpecialColors {

    public static final SpecialColor TAB_CONFIGURATION = new SpecialColor(0xFF2D7CA4);

    private SpecialColors() {
    }

    public static final class SpecialColor {

        private final int argb;

        public SpecialColor(int argb) {
            this.argb = argb;
        }

        public int argb() {
            return argb;
        }

        public int rgb() {
            return argb & 0xFFFFFF;
        }
    }
}
