import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet in MicroEmulator, headless, and drives it through the game's own key handlers. */
final class GameDriver {
    interface Step { void run() throws Exception; }

    final LittleBirdy midlet;
    final GameScreen screen;

    GameDriver() throws Exception {
        // The system class loader lets the cast to LittleBirdy and the reflection on GameScreen
        // see the same classes the emulator runs; the device starts portrait at 240 by 320.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "LittleBirdy"});
        midlet = (LittleBirdy) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
    }

    /** A fresh start, past the language menu (English) on the scores screen. */
    static GameDriver onScores() throws Exception {
        GameDriver game = new GameDriver();
        // The first launch can take a while, so the language menu gets up to 10 seconds; fire then
        // takes the highlighted first entry.
        game.await("screenState", 3, 10);
        game.key(-5);
        game.await("screenState", 4, 2);
        return game;
    }

    /** Next spends a life; the life flies to the button, then the shop opens. */
    static GameDriver inShop() throws Exception {
        GameDriver game = onScores();
        game.key(-5);
        game.await("screenState", 5, 10);
        return game;
    }

    /** Play, reached from the shop's first selection (the last upgrade) with up. */
    static GameDriver inRound() throws Exception {
        GameDriver game = inShop();
        game.key(-1, -5);
        game.await("screenState", 6, 2);
        // Play has to start in sub-state 10; the round tests rely on it.
        assertEquals(10, game.get("subState"));
        return game;
    }

    /** Runs on the display's event thread, between two paints, as the phone's own key events do. */
    void serially(final Step step) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the lambda hand its exception back to the test thread, where it
        // is rethrown.
        final Exception[] failure = {null};
        midlet.display.callSerially(() -> {
            try { step.run(); } catch (Exception e) { failure[0] = e; } finally { done.countDown(); }
        });
        // Fails after 5 seconds if the event thread never runs the step, rather than hanging the
        // test.
        assertTrue("event thread ran the step", done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) throw failure[0];
    }

    void press(int key) throws Exception { serially(() -> screen.keyPressed(key)); }

    void release(int key) throws Exception { serially(() -> screen.keyReleased(key)); }

    void key(int... keys) throws Exception {
        for (int k : keys) { press(k); release(k); }
    }

    /**
     * Reads off the event thread, so a value may change between two reads.
     */
    Object value(String name) throws Exception { return field(name).get(screen); }

    int get(String name) throws Exception { return ((Number) value(name)).intValue(); }

    /**
     * Writes go through the event thread so a paint never sees the field mid-change.
     */
    void set(String name, Object v) throws Exception { serially(() -> field(name).set(screen, v)); }

    static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits, up to the given seconds, for the private number field to hold the value. */
    void await(String name, int expected, int seconds) throws Exception {
        // seconds * 1000L is computed as a long; 10 seconds gives 10000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (get(name) != expected && System.currentTimeMillis() < end) Thread.sleep(20);
        // Checks once more after the wait, so a timeout fails with the field's name and both
        // values.
        assertEquals(name, expected, get(name));
    }
}
