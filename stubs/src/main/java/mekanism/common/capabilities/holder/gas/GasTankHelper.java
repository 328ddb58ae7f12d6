// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.holder.gas.GasTankHelper (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.holder.gas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.gas.IExtendedGasTank;

public class GasTankHelper {
    private final List<IExtendedGasTank> tanks = new ArrayList<>();

    public static GasTankHelper create() {
        return new GasTankHelper();
    }

    public <TANK extends IExtendedGasTank> TANK addTank(TANK tank) {
        tanks.add(tank);
        return tank;
    }

    public IGasTankHolder build() {
        List<IExtendedGasTank> view = Collections.unmodifiableList(new ArrayList<>(tanks));
        return side -> view;
    }
}
