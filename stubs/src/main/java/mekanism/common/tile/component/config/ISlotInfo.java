// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.config.ISlotInfo (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component.config;

import java.util.List;

/** The slots, tanks or containers a data type of a side reaches. */
public interface ISlotInfo {
    boolean canInput();

    boolean canOutput();

    List<?> getContents();

    static ISlotInfo of(boolean canInput, boolean canOutput, List<?> contents) {
        return new ISlotInfo() {
            @Override
            public boolean canInput() {
                return canInput;
            }

            @Override
            public boolean canOutput() {
                return canOutput;
            }

            @Override
            public List<?> getContents() {
                return contents;
            }
        };
    }
}
