// Stand-in for Forge 1.12.2's net.minecraftforge.common.capabilities.Capability (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTBase;
import net.minecraft.util.EnumFacing;

/** One registered capability: its type name, storage and factory. Compared by identity. */
public class Capability<T> {

    public interface IStorage<T> {
        @Nullable
        NBTBase writeNBT(Capability<T> capability, T instance, EnumFacing side);

        void readNBT(Capability<T> capability, T instance, EnumFacing side, NBTBase nbt);
    }

    private final String name;
    private final IStorage<T> storage;
    private final Callable<? extends T> factory;

    Capability(String name, IStorage<T> storage, Callable<? extends T> factory) {
        this.name = name;
        this.storage = storage;
        this.factory = factory;
    }

    public String getName() {
        return name;
    }

    public IStorage<T> getStorage() {
        return storage;
    }

    public void readNBT(T instance, EnumFacing side, NBTBase nbt) {
        storage.readNBT(this, instance, side, nbt);
    }

    @Nullable
    public NBTBase writeNBT(T instance, EnumFacing side) {
        return storage.writeNBT(this, instance, side);
    }

    @Nullable
    public T getDefaultInstance() {
        // Forge rethrows an unchecked exception from the factory unchanged and wraps only checked
        // ones; this stub wraps every exception, unchecked ones too, in a new RuntimeException.
        try {
            return factory.call();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create default instance of capability " + name, e);
        }
    }

    @SuppressWarnings("unchecked")
    public <R> R cast(T instance) {
        return (R) instance;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
