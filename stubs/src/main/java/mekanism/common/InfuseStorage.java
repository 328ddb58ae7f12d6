// Stand-in for Mekanism 1.12.2's mekanism.common.InfuseStorage (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import mekanism.api.infuse.InfuseType;

/** An amount of one infuse type. */
public class InfuseStorage {
    private InfuseType type;
    private int amount;

    public InfuseStorage() {
    }

    public InfuseStorage(InfuseType type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public InfuseType getType() {
        return type;
    }

    public void setType(InfuseType type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean contains(InfuseStorage other) {
        return other != null && type == other.type && amount >= other.amount;
    }

    public boolean isEmpty() {
        return type == null || amount <= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InfuseStorage s && s.type == type && s.amount == amount;
    }

    @Override
    public int hashCode() {
        return (type == null ? 0 : type.hashCode()) * 31 + amount;
    }
}
