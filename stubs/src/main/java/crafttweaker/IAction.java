// Stand-in for CraftTweaker's crafttweaker.IAction (outside code, served by no registry): only what the mod uses.
package crafttweaker;

/** One script change: apply() performs it, describe() says what it does for the log. */
public interface IAction {

    void apply();

    String describe();
}
