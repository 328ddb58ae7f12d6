// Stand-in for Tesla's net.darkhax.tesla.api.ITeslaProducer (outside code, served by no registry): only what the mod uses.
package net.darkhax.tesla.api;

/** Something that gives out Tesla power. */
public interface ITeslaProducer {

    /** Asks for power; returns how much was given. Nothing changes when simulated. */
    long takePower(long power, boolean simulated);
}
