package example.addon;

/** Server side: the add-on has nothing to register for screens. */
public class ExampleProxy {

    public void preInit() {
    }
}
