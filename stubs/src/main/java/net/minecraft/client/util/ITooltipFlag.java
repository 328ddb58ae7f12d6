// Stand-in for Minecraft 1.12.2's net.minecraft.client.util.ITooltipFlag (outside code, served by no registry): only what the mod calls.
package net.minecraft.client.util;

public interface ITooltipFlag {

    /** isAdvanced */
    boolean func_194127_a();

    enum TooltipFlags implements ITooltipFlag {
        NORMAL(false),
        ADVANCED(true);

        private final boolean advanced;

        TooltipFlags(boolean advanced) {
            this.advanced = advanced;
        }

        @Override
        public boolean func_194127_a() {
            return advanced;
        }
    }
}
