/*
 * Tests the game's classes directly, without a round running: bird health, damage blink and
 * movement limits, booster timing, coin rows and flight, how flies and trees leave the screen, and
 * language file loading. A single GameDriver started before all tests supplies a screen for
 * language loading, and each class's images are loaded once. Positions are checked against a field
 * 260 pixels wide with its ground at 240, which canvas matches.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, through the classes' public members as the game uses them. */
public class RulesTest {
    private static GameDriver game;

    @BeforeClass
    public static void loadTheImages() throws Exception {
        game = new GameDriver();
        Bird.loadImages();
        Fly.loadImages();
        Coin.loadImages();
        Obstacle.loadImages();
        Booster.loadImages();
    }

    private static Graphics canvas() {
        // Drawing needs a Graphics; an offscreen image the size of the field gives one without
        // touching the display.
        return Image.createImage(260, 240).getGraphics();
    }

    @Test
    public void birdCollidesOnlyWhenAliveAndTheDamagedBlinkEnds() {
        Bird bird = new Bird();
        bird.y = 100;
        assertTrue(bird.collides(bird.x, bird.y, 10, 10));
        // The first hit starts a damaged blink, so a hit straight after it does not count.
        assertFalse(bird.collides(bird.x, bird.y, 10, 10));
        assertFalse(bird.collides(0, 0, 10, 10));
        Graphics g = canvas();
        // Eleven draws are enough to end the blink, after which hits count again.
        for (int i = 0; i < 11; i++) bird.draw(g);
        assertTrue(bird.collides(bird.x, bird.y, 10, 10));
    }

    @Test
    public void birdHealsUpTo100ThenDiesAndFallsToTheGround() {
        Bird bird = new Bird();
        Booster heal = new Booster();
        heal.kind = 1;
        bird.health = 80;
        bird.collectBooster(heal);
        // Healing from 80 stops at 100 instead of going over it.
        assertEquals(100, bird.health);

        bird.y = 50;
        bird.health = 0;
        bird.update(false);
        assertFalse(Bird.isAlive());
        assertFalse(bird.collides(bird.x, bird.y, 10, 10));
        // A dead bird falls until it rests on the ground at 240 minus its height, within 40
        // updates.
        for (int i = 0; i < 40 && !bird.dead; i++) bird.update(false);
        assertTrue(bird.dead);
        assertEquals(240 - Bird.frameHeight, bird.y);
        // The alive check is static, so the bird is reset to end this test.
        bird.reset();
    }

    @Test
    public void birdMovementStopsAtTheTopAndTheGround() {
        Bird bird = new Bird();
        for (int i = 0; i < 200; i++) bird.update(true);
        // Rising stops one coin height below the top, and falling stops with the bird standing on
        // the ground.
        assertEquals(Coin.frameHeight, bird.y);
        for (int i = 0; i < 200; i++) bird.update(false);
        assertEquals(240 - Bird.frameHeight, bird.y);
    }

    @Test
    public void shieldAndPowerBoostersRunOutAfterUpgradeValues1Seconds() {
        // upgradeValues is static and shared with the game, so the old duration is saved and put
        // back in finally.
        int seconds = GameScreen.upgradeValues[1];
        try {
            GameScreen.upgradeValues[1] = 2;
            Booster shield = new Booster();
            shield.kind = 0;
            shield.attach();
            shield.pickupTime = System.currentTimeMillis() - 1500;
            // With a duration of 2 seconds, a shield picked up 1.5 seconds ago is still active and
            // follows the y passed to move, 100; at 2.5 seconds it has run out.
            shield.move(86, 100);
            assertTrue(shield.active);
            assertEquals(100, shield.y);
            shield.pickupTime = System.currentTimeMillis() - 2500;
            shield.move(86, 100);
            assertFalse(shield.active);
        } finally {
            GameScreen.upgradeValues[1] = seconds;
        }
    }

    @Test
    public void healStarEndsPastTheBottomAndLooseBoostersLeaveOnTheRight() {
        Booster heal = new Booster();
        heal.kind = 1;
        heal.attach();
        int moves = 0;
        while (heal.active && moves++ < 100) heal.move(86, 100);
        assertFalse(heal.active);
        assertTrue(heal.starY > 240);

        Booster loose = new Booster();
        // A booster that was never attached drifts until it leaves past the right edge at 260.
        moves = 0;
        while (loose.active && moves++ < 100) loose.move(86, 100);
        assertFalse(loose.active);
        assertTrue(loose.x > 260);
    }

    @Test
    public void coinRowsHoldOneToFourCoinsAndEveryCountOccurs() {
        boolean[] seen = new boolean[5];
        for (int row = 0; row < 60; row++) {
            Coin[] coins = new Coin[5];
            Coin.spawnRow(coins, true);
            int count = 0;
            // Index 0 of seen is never used, since a row holds at least one coin; every coin in a
            // row starts in state 13.
            for (Coin c : coins) if (c != null) { count++; assertEquals(13, c.state); }
            assertTrue(count >= 1 && count <= 4);
            // Coins are laid out from x 260 one frame width plus 5 apart, so with 3 coins the last
            // is at 260 + 2 × (frameWidth + 5).
            assertEquals(260 + (count - 1) * (Coin.frameWidth + 5), coins[count - 1].x);
            seen[count] = true;
        }
        // Over 60 rows, each count from 1 to 4 must appear at least once.
        assertTrue(seen[1] && seen[2] && seen[3] && seen[4]);
    }

    @Test
    public void collectedCoinFliesToTheTargetAndEndsAndAMissedCoinEndsPastTheLeftEdge() {
        Coin[] coins = new Coin[5];
        Coin.spawnRow(coins, false);
        Coin.targetX = 120;
        Coin.targetY = 2;
        Coin flying = coins[0];
        flying.launch();
        int moves = 0;
        while (flying.active && moves++ < 200) flying.update(0, 0, false);
        assertFalse(flying.active);
        // A launched coin ends within 24 pixels of the target set just before, 120 and 2.
        assertTrue(Math.abs(flying.x - 120) <= 24 && Math.abs(flying.y - 2) <= 24);

        Coin.spawnRow(coins, false);
        Coin missed = coins[0];
        moves = 0;
        while (missed.active && moves++ < 200) missed.update(0, 0, false);
        assertFalse(missed.active);
        // A coin that is not collected ends once it has passed fully off the left edge.
        assertTrue(missed.x < -Coin.frameWidth);
    }

    @Test
    public void fliesAndTreesTurnInactiveOnceOffScreen() {
        Graphics g = canvas();
        for (int n = 0; n < 12; n++) {
            Fly fly = new Fly();
            int moves = 0;
            // Each fly is drawn before it moves, and must end off the left or the right side
            // within 300 steps.
            while (fly.active && moves++ < 300) { fly.draw(g); fly.move(); }
            assertFalse(fly.active);
            assertTrue(fly.x < -fly.width || fly.x > 260 + fly.width);
        }
        Obstacle tree = new Obstacle();
        // A tree stands on the ground at 240 minus its height, and ends once it has passed fully
        // off the left.
        assertEquals(240 - tree.height, tree.y);
        int moves = 0;
        while (tree.visible && moves++ < 100) tree.move();
        assertFalse(tree.visible);
        assertTrue(tree.x < -tree.width);
    }

    @Test
    public void everyLanguageFileLoadsAll29LinesKeepingTheLastLine() throws Exception {
        // loadLanguage is private, so it is looked up and invoked by reflection on the shared
        // screen.
        Method load = GameScreen.class.getDeclaredMethod("loadLanguage");
        load.setAccessible(true);
        String[] names = {"English", "Francais", "Deutsch", "Espanol", "Italiano"};
        try {
            for (int language = 0; language < 5; language++) {
                GameDriver.field("languageIndex").setInt(game.screen, language);
                load.invoke(game.screen);
                assertEquals(29, GameScreen.texts.length);
                assertEquals(names[language], GameScreen.texts[11 + language]);
                assertEquals("", GameScreen.texts[16]);
                assertTrue(GameScreen.texts[28].length() > 0);
            }
        } finally {
            // The shared screen is set back to English even if an assertion fails.
            GameDriver.field("languageIndex").setInt(game.screen, 0);
            load.invoke(game.screen);
        }
    }
}
