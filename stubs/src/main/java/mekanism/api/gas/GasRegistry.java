// Stand-in for Mekanism 1.12.2's mekanism.api.gas.GasRegistry (outside code, served by no registry): only what the mod calls.
package mekanism.api.gas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the gases registered into it, in registration order; a gas's id is its position. */
public final class GasRegistry {
    private static final List<Gas> REGISTERED = new ArrayList<>();

    private GasRegistry() {
    }

    /** Registers the gas, or returns the one already registered under its name. */
    public static synchronized Gas register(Gas gas) {
        if (gas == null) {
            return null;
        }
        Gas existing = getGas(gas.getName());
        if (existing != null) {
            return existing;
        }
        REGISTERED.add(gas);
        return gas;
    }

    public static synchronized Gas getGas(String name) {
        if (name == null) {
            return null;
        }
        for (Gas gas : REGISTERED) {
            if (gas.getName().equalsIgnoreCase(name)) {
                return gas;
            }
        }
        return null;
    }

    public static synchronized Gas getGas(int id) {
        return id < 0 || id >= REGISTERED.size() ? null : REGISTERED.get(id);
    }

    public static synchronized boolean containsGas(String name) {
        return getGas(name) != null;
    }

    public static synchronized int getGasID(Gas gas) {
        return REGISTERED.indexOf(gas);
    }

    public static synchronized List<Gas> getRegisteredGasses() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTERED));
    }
}
