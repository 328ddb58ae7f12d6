// Stand-in for Minecraft 1.12.2's net.minecraft.world.storage.ThreadedFileIOBase (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.storage;

/** The background save queue. Stand-in saves are written at once, so there is never anything queued. */
public class ThreadedFileIOBase {
    private static final ThreadedFileIOBase INSTANCE = new ThreadedFileIOBase();

    /** getThreadedIOInstance */
    public static ThreadedFileIOBase func_178779_a() {
        return INSTANCE;
    }

    /** waitForFinish */
    public void func_75734_a() throws InterruptedException {
    }
}
