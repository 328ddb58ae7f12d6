// Stand-in for JEI's mezz.jei.api.IModPlugin (outside code, served by no registry): only what the mod uses.
package mezz.jei.api;

public interface IModPlugin {

    default void register(IModRegistry registry) {
    }

    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }
}
