// Stand-in for IndustrialCraft 2's ic2.api.info.Info (outside code, served by no registry): only what the mod uses.
package ic2.api.info;

import ic2.core.ItemInfo;

public final class Info {

    public static IInfoProvider itemInfo = new ItemInfo();

    private Info() {
    }
}
