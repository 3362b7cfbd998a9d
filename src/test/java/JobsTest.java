/*
 * Each test launches the MIDlet headless through GameDriver and checks one job of the game end to
 * end, by pressing keys on the event thread and reading or setting private GameScreen fields by
 * reflection. Screen states are checked as bare numbers, with 3 for the language menu, 4 for
 * scores, 5 for the shop, 6 for a round and 7 for settings, as GameDriver's helpers and the test
 * names show. Several tests build a second GameScreen only to read back what the first one stored.
 * Static members such as texts and upgradeValues are shared by every screen, so changes made here
 * stay visible after a test ends.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of the game, each on a fresh start of the MIDlet. */
public class JobsTest {

    @Test
    public void languageMenuWrapsTheHighlightAndLoadsTheChosenLanguage() throws Exception {
        GameDriver game = new GameDriver();
        game.await("screenState", 3, 10);
        game.key(-4);
        // The -4 press wraps the highlight to the last entry, 4; two -3 presses then carry it past
        // the end round to 1.
        assertEquals(4, game.get("menuSelection"));
        game.key(-3, -3);
        assertEquals(1, game.get("menuSelection"));
        game.key(-5);
        game.await("screenState", 4, 2);
        // Choosing entry 1 loads the second language, whose label for text 10 is checked here.
        assertEquals("Langue", GameScreen.texts[10]);
    }

    @Test
    public void scoresScreenTogglesItsButtonsAndNextSpendsALifeForTheShop() throws Exception {
        GameDriver game = GameDriver.onScores();
        assertEquals(3, game.get("lives"));
        game.key(-1);
        assertEquals(0, game.get("buttonIndex"));
        // Next from the scores screen takes one of the three lives before the shop opens, so 3
        // becomes 2.
        game.key(-2, -5);
        assertEquals(2, game.get("lives"));
        game.await("screenState", 5, 10);
    }

    @Test
    public void withNoLivesNextShowsTheMessageAndALifeRefillsAfter180Seconds() throws Exception {
        GameDriver game = GameDriver.onScores();
        game.set("lives", 0);
        game.key(-5);
        // With no lives left, fire shows message substate 41 instead of leaving, and a second fire
        // returns to substate 4 on the same screen.
        assertEquals(41, game.get("subState"));
        game.key(-5);
        assertEquals(4, game.get("subState"));
        assertEquals(4, game.get("screenState"));
        // Putting the last life time 181 seconds back is just past the 180 second wait, so the
        // game itself must add one life within the next two seconds.
        game.set("lastLifeTime", System.currentTimeMillis() - 181000L);
        game.await("lives", 1, 2);
        game.screen.keyPressed(-7);
        // A new GameScreen reads the stored progress, so the refilled life has to have been saved
        // by this point.
        assertEquals(1, GameDriver.field("lives").getInt(new GameScreen(game.midlet)));
    }

    @Test
    public void settingsFlipTheOptionStepTheLanguageAndBackLoadsIt() throws Exception {
        GameDriver game = GameDriver.onScores();
        game.key(-1, -5);
        assertEquals(7, game.get("screenState"));
        game.key(-1);
        assertEquals(false, game.value("soundOn"));
        // After sound is switched off, these presses leave the highlight on 4, and the later back
        // press must load the language at index 4.
        game.key(-3, -2);
        assertEquals(4, game.get("menuSelection"));
        game.key(-3, -5);
        assertEquals(4, game.get("screenState"));
        assertEquals("Lingua", GameScreen.texts[10]);
    }

    @Test
    public void shopBuysWithEnoughCoinsAlertsWithTooFewStopsAtLevel100AndBackReturnsTheLife() throws Exception {
        GameDriver game = GameDriver.inShop();
        GameScreen s = game.screen;
        game.set("coins", 20);
        // The shop starts on upgrade 3; buying it with exactly 20 coins raises its cost to 24, its
        // level to 30 and its value to 10, and leaves 0 coins.
        game.key(-5);
        assertEquals(24, s.upgradeCosts[3]);
        assertEquals(30, s.upgradeLevels[3]);
        assertEquals(10, GameScreen.upgradeValues[3]);
        assertEquals(0, game.get("coins"));

        game.set("coins", 10);
        // Upgrade 2 costs 20, so 10 coins are too few: an Alert with text 28 replaces the screen,
        // and neither the cost nor the coins change.
        game.key(-4, -5);
        assertTrue(game.midlet.display.getCurrent() instanceof Alert);
        assertEquals(GameScreen.texts[28], ((Alert) game.midlet.display.getCurrent()).getString());
        assertEquals(20, s.upgradeCosts[2]);
        assertEquals(10, game.get("coins"));

        game.set("coins", 100);
        game.serially(() -> s.upgradeLevels[1] = 100);
        // At level 100, upgrade 1 cannot be bought even with 100 coins, so its cost, value and the
        // coins all stay as they were.
        game.key(-4, -5);
        assertEquals(20, s.upgradeCosts[1]);
        assertEquals(10, GameScreen.upgradeValues[1]);
        assertEquals(100, game.get("coins"));

        game.key(-1, -1, -5);
        assertEquals(4, game.get("screenState"));
        // Going back from the shop returns the life spent on entering it, restoring 3.
        assertEquals(3, game.get("lives"));
    }

    @Test
    public void roundBirdRisesWhileFireIsHeldFallsOtherwiseAndDiesIntoGameOver() throws Exception {
        GameDriver game = GameDriver.inRound();
        Bird bird = (Bird) game.value("player");
        // The pause lets the bird settle before its resting height is read; smaller y is higher on
        // screen.
        Thread.sleep(300);
        int ground = bird.y;
        game.press(-5);
        Thread.sleep(500);
        int top = bird.y;
        assertTrue(top < ground);
        game.release(-5);
        Thread.sleep(500);
        assertTrue(bird.y > top);
        assertTrue(game.get("score") > 0);
        // Health is zeroed on the event thread so the game loop sees the change between two
        // frames; the round must then reach game over, substate 30.
        game.serially(() -> bird.health = 0);
        game.await("subState", 30, 5);
        assertTrue(bird.dead);
    }

    @Test
    public void roundHitCostsTheDamageValueAndCoinAddsItsPointsAndOneCoin() throws Exception {
        GameDriver game = GameDriver.inRound();
        Bird bird = (Bird) game.value("player");
        Obstacle[] trees = (Obstacle[]) game.value("obstacles");
        Coin[] coins = (Coin[]) game.value("coinSprites");
        int score = game.get("score");
        // One serial step places the tree 8 pixels right of and 20 above the bird and puts coin 0
        // on the bird, so no frame runs with only part of the setup.
        game.serially(() -> {
            bird.reset();
            bird.y = 120;
            trees[0] = new Obstacle();
            trees[0].x = bird.x + 8;
            trees[0].y = bird.y - 20;
            Coin.spawnRow(coins, false);
            coins[0].x = bird.x;
            coins[0].y = bird.y;
            // Raising the value of upgrade 3 to 1000 makes the coin's points show up as a rise of
            // at least 1000 in the score.
            GameScreen.upgradeValues[3] = 1000;
        });
        // The wait ends once health drops from the 100 that reset gives, with a one second limit.
        long end = System.currentTimeMillis() + 1000;
        while (bird.health == 100 && System.currentTimeMillis() < end) Thread.sleep(10);
        // One hit takes exactly the damage held in upgrade value 0.
        assertEquals(100 - GameScreen.upgradeValues[0], bird.health);
        assertEquals(1, game.get("roundCoins"));
        assertTrue(game.get("score") >= score + 1000);
    }

    @Test
    public void roundPausesAndResumesOnTheRightSoftKeyAndTheLeftSoftKeyLeaves() throws Exception {
        GameDriver game = GameDriver.inRound();
        game.set("lives", 0);
        // Key code 55 is pressed with no lives to check that it does not change the lives count.
        game.key(55);
        assertEquals(0, game.get("lives"));
        game.key(-7);
        assertEquals(20, game.get("subState"));
        int score = game.get("score");
        // While paused, in substate 20, the score must hold still for 300 ms; after the second
        // right soft key press it must grow again.
        Thread.sleep(300);
        assertEquals(score, game.get("score"));
        game.key(-7);
        Thread.sleep(300);
        assertTrue(game.get("score") > score);
        // The left soft key leaves the round straight for the scores screen in substate 4.
        game.key(-6);
        assertEquals(4, game.get("screenState"));
        assertEquals(4, game.get("subState"));
    }

    @Test
    public void gameOverRaisesTheBestBanksTheCoinsAndFireSavesAndReranks() throws Exception {
        GameDriver game = GameDriver.inRound();
        Bird bird = (Bird) game.value("player");
        // Score, round coins and zero health are set in one step, so game over works from 500
        // points and 7 coins.
        game.serially(() -> {
            GameDriver.field("score").set(game.screen, 500);
            GameDriver.field("roundCoins").set(game.screen, 7);
            bird.health = 0;
        });
        game.await("subState", 30, 5);
        // The best score may take time to reach the round's score, so it is polled for up to two
        // seconds.
        long end = System.currentTimeMillis() + 2000;
        while (game.get("bestScore") < 500 && System.currentTimeMillis() < end) Thread.sleep(10);
        int best = game.get("bestScore");
        assertTrue(best >= 500);
        assertEquals(game.get("roundCoins"), game.get("coins"));
        game.key(-5);
        assertEquals(4, game.get("screenState"));
        // Fire stores the game and places the new best third among the six ranked scores, between
        // 512 and 461.
        assertArrayEquals(new int[] {568, 512, best, 461, 415, 374}, (int[]) game.value("sortedScores"));

        // A new screen reading back the stored coins and best score shows that fire saved them.
        GameScreen next = new GameScreen(game.midlet);
        assertEquals(game.get("coins"), GameDriver.field("coins").getInt(next));
        assertEquals(best, GameDriver.field("bestScore").getInt(next));
    }

    @Test
    public void savedProgressIsReadBackAtTheNextLaunchWhichSkipsTheLanguageMenu() throws Exception {
        GameDriver game = new GameDriver();
        game.await("screenState", 3, 10);
        // These presses pick the third language, switch sound off in settings and come back to
        // scores, as the read-back values 2 and false confirm.
        game.key(-3, -3, -5, -1, -5, -1, -3, -3, -5);
        assertEquals(4, game.get("screenState"));
        game.key(-2, -5);
        game.await("screenState", 5, 10);
        game.set("coins", 100);
        // Two buys of 20 coins each, upgrade 3 and then upgrade 1 two steps up, leave 80 of the
        // 100 coins.
        game.key(-5, -1, -1, -5);
        game.set("bestScore", 1234);
        game.set("lives", 1);
        game.serially(game.screen::saveGame);

        GameScreen next = new GameScreen(game.midlet);
        assertEquals(1234, GameDriver.field("bestScore").getInt(next));
        assertEquals(1, GameDriver.field("lives").getInt(next));
        assertEquals(2, GameDriver.field("languageIndex").getInt(next));
        assertEquals(false, GameDriver.field("soundOn").get(next));
        assertArrayEquals(new int[] {20, 20, 20, 24}, next.upgradeCosts);
        assertArrayEquals(new int[] {15, 20, 15, 30}, next.upgradeLevels);
        // upgradeValues is static, so this reads the values the two buys set, not a copy loaded
        // into next.
        assertArrayEquals(new int[] {33, 10, 500, 10}, GameScreen.upgradeValues);
        assertEquals(80, GameDriver.field("coins").getInt(next));

        next.start();
        game.midlet.display.setCurrent(next);
        long end = System.currentTimeMillis() + 5000;
        // The second launch must reach the scores screen without passing through language menu
        // state 3, because a language is already saved.
        while (GameDriver.field("screenState").getInt(next) != 4 && System.currentTimeMillis() < end) {
            assertNotEquals(3, GameDriver.field("screenState").getInt(next));
            Thread.sleep(10);
        }
        assertEquals(4, GameDriver.field("screenState").getInt(next));
        assertEquals("Bestenliste", GameScreen.texts[1]);
    }

    @Test
    public void turningTheScreenDuringARoundLandsOnTheScoresScreenWithWorkingKeys() throws Exception {
        GameDriver game = GameDriver.inRound();
        game.serially(() -> game.screen.sizeChanged(320, 240));
        // A landscape size moves a running round to state 14; going back to portrait lands on
        // scores with button 0 selected.
        assertEquals(14, game.get("screenState"));
        game.serially(() -> game.screen.sizeChanged(240, 320));
        assertEquals(4, game.get("screenState"));
        assertEquals(4, game.get("subState"));
        assertEquals(0, game.get("buttonIndex"));
        // Each button's colour is read from its top-left pixel, which shows the button images were
        // drawn again for the new size.
        assertEquals(0x4444aa, colour(game.value("leftButton")));
        assertEquals(0x44aa44, colour(game.value("rightButton")));
        game.key(-2);
        assertEquals(1, game.get("buttonIndex"));
        game.key(-1, -5);
        assertEquals(7, game.get("screenState"));
    }

    private static int colour(Object image) {
        // getRGB copies the single pixel at 0,0 into the array, and the mask drops its alpha byte
        // so only the colour is compared.
        int[] pixel = new int[1];
        ((Image) image).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }
}
