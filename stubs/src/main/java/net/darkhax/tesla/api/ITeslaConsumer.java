// Stand-in for Tesla's net.darkhax.tesla.api.ITeslaConsumer (outside code, served by no registry): only what the mod uses.
package net.darkhax.tesla.api;

/** Something that accepts Tesla power. */
public interface ITeslaConsumer {

    /** Offers power; returns how much was accepted. Nothing changes when simulated. */
    long givePower(long power, boolean simulated);
}
