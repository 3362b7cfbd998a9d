import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet in MicroEmulator, headless, and drives it through the game's own key handlers. */
final class GameDriver {
    final LittleBirdy midlet;
    final GameScreen screen;

    GameDriver() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "LittleBirdy"});
        midlet = (LittleBirdy) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
    }

    /** Runs on the display's event thread, between two paints, as the phone's own key events do. */
    void serially(final Runnable action) throws Exception {
        final boolean[] done = {false};
        midlet.display.callSerially(new Runnable() {
            public void run() {
                action.run();
                synchronized (done) { done[0] = true; done.notifyAll(); }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) done.wait(100);
        }
        assertTrue("event thread ran the action", done[0]);
    }

    void press(final int key) throws Exception {
        serially(new Runnable() { public void run() { screen.keyPressed(key); } });
    }

    void release(final int key) throws Exception {
        serially(new Runnable() { public void run() { screen.keyReleased(key); } });
    }

    void key(int... keys) throws Exception {
        for (int k : keys) { press(k); release(k); }
    }

    int get(String name) throws Exception { return ((Number) field(name).get(screen)).intValue(); }

    Object value(String name) throws Exception { return field(name).get(screen); }

    void set(final String name, final Object v) throws Exception {
        serially(new Runnable() { public void run() {
            try { field(name).set(screen, v); } catch (Exception e) { throw new RuntimeException(e); }
        } });
    }

    static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits, up to the given seconds, for the private int field to hold the value. */
    void await(String name, int expected, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (get(name) != expected && System.currentTimeMillis() < end) Thread.sleep(20);
        org.junit.Assert.assertEquals(name, expected, get(name));
    }
}
