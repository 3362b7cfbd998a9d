/*
 * Runs a full-screen MIDP game canvas. A background thread asks for a repaint every 80 ms, and
 * paint dispatches on screenState to a draw method that renders into a fixed 260×240 back buffer,
 * which a sprite then copies to the display, rotated in portrait. Key events use the same
 * screenState and subState to reach per-screen handlers that move selections, buy upgrades, spend
 * lives and switch screens; each switch first calls prepareState to load that screen's images.
 * Timers and game logic advance inside the draw methods, so the game moves only as fast as
 * repaints arrive. Progress persists in two record stores, read at construction and written on
 * purchases, game over and quit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * cursorX/cursorY and originX/originY are layout scratch positions shared by all draw methods, and
 * each method reassigns them before reading them. Likewise leftButton, rightButton and their
 * selected variants are static slots that prepareState refills with different artwork for each
 * screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Set true by the action keys during play and cleared by any key release; drawGame passes it
     * to the player's update every frame, so it stays true for as long as the key is held.
     */
    private boolean actionHeld = false;
    /**
     * Flipped from the settings screen and persisted by saveGame; drawSettings shows texts[8] or
     * texts[9] depending on it.
     */
    private boolean soundOn = true;
    /**
     * Persisted and set by finishRound. Once true, the splash goes straight to the lives screen
     * instead of the language menu.
     */
    private boolean languageChosen = false;
    /**
     * True while a spent life icon moves across the lives screen toward the next button;
     * drawHighScores clears it on arrival and opens the upgrade screen.
     */
    private boolean lifeFlying = false;
    public LittleBirdy midlet;
    private Thread loopThread;
    private Font font;
    private Font bigFont;
    private String[] menuItems;
    private String[] upgradeLabels;
    /**
     * Selects which draw method and key handler run: 1 logo, 2 splash, 3 language menu, 4 lives
     * and scores, 5 upgrades, 6 game, 7 settings. sizeChanged also parks it at 14, which paint and
     * keyPressed have no case for.
     */
    private short screenState = 0;
    /**
     * Sub-screen within a screen: 4 (table with buttons) and 41 (out-of-lives message) on screen
     * 4; 10 (playing), 20 (paused) and 30 (game over) on screen 6.
     */
    private int subState = 0;
    /**
     * Which button on the lives screen has focus: 0 the left settings button, 1 the right next
     * button. finishRound resets it to 1 and showNotify sets it to 0.
     */
    private int buttonIndex = 1;
    private int languageIndex = 0;
    private int backgroundIndex = 1;
    /**
     * Index into menuItems that also stores the language choice: confirming copies it into
     * languageIndex, and saveGame stores it under that role.
     */
    private int menuSelection = 0;
    /**
     * Rows 0 to 3 are the four upgrades, 4 is the play button and 5 the back button. The guards in
     * handleUpgradeKey use upgradeValues.length (4) to tell upgrades apart from buttons.
     */
    private int upgradeSelection = 0;
    /**
     * Persisted timestamp in ms; computeHighScores regenerates the table when startDate is more
     * than a week past it. A fresh install stores -1, so the first check passes.
     */
    private long highScoresTime = 0L;
    /**
     * Focus on the settings screen: 0 the sound row, 1 the language row, 2 the back button. It
     * wraps in both directions.
     */
    private int settingsSelection = 0;
    /**
     * Kept between 0 and 5 by every path that changes it; it drops by one each time a round is
     * started from the lives screen, and updateCountdown adds one back every 180 s while it is
     * below 5.
     */
    private int lives = 0;
    private int score = 0;
    /**
     * Highest score ever reached. drawGameOver raises it and saveGame persists it;
     * computeHighScores merges it into the table.
     */
    private int bestScore = 0;
    /**
     * Persistent coin total, saved with the upgrade record. Purchases spend it, and drawGame adds
     * roundCoins to it when the player dies.
     */
    private int coins = 0;
    /**
     * The only thing drawn to the real display. It wraps backBuffer, and the constructor rotates
     * it by 90° in portrait.
     */
    public Sprite screenSprite;
    private static Image backBuffer;
    private static Image logoImage;
    private static Image splashImage;
    private static Image menuBackground;
    private static Image lifeFullImage;
    private static Image lifeEmptyImage;
    private static Image healthIcon;
    private static Image shieldIcon;
    private static Image boosterIcon;
    private static Image coinIcon;
    private static Image gameBackground;
    private static Image pauseIcon;
    private static Image leftButton;
    private static Image leftButtonSelected;
    private static Image rightButton;
    private static Image rightButtonSelected;
    private static Image mainBackground;
    /**
     * Holds the left button of the upgrade screen so it can be drawn with TRANS_MIRROR, which a
     * plain drawImage cannot do.
     */
    private static Sprite backSprite;
    public int fontHeight = 0;
    public int spaceWidth = 0;
    /**
     * False in landscape, where keyPressed runs every key through mapKey before the handlers see
     * it.
     */
    public boolean normalKeys = true;
    /**
     * Width of the widest "<< item >>" language label. drawSettings uses it to choose between one
     * row and two rows, and both prepareState(7) and a language change recompute it.
     */
    public int maxOptionWidth = 0;
    /**
     * Repaints left before the logo or splash moves on. It starts at 10 for the logo and is set to
     * 20 for the splash, which is about 0.8 s and 1.6 s at the 80 ms loop rate.
     */
    private int timer = 10;
    /**
     * Fixed at the time the screen is created. computeHighScores compares against this value, not
     * the current clock.
     */
    private Date startDate = new Date();
    /**
     * Icon of the upgrade row being drawn, reassigned for each row in drawUpgrades.
     */
    public Image currentIcon;
    /**
     * Coin price per upgrade, indexed like the health, shield, booster and coin icons. Each
     * purchase raises it by 20%, and it is persisted.
     */
    public int[] upgradeCosts;
    /**
     * Effects of the upgrades. Index 0 is damage per hit (default 33), index 2 is the score
     * interval between boosters (default 500) and index 3 is the score per coin (default 5). It is
     * static, so Bird, Coin and other classes can read it without a reference.
     */
    public static int[] upgradeValues;
    /**
     * Progress shown as a bar per upgrade, out of 100. A purchase adds 20 or 15, and buying stops
     * once a level reaches 100.
     */
    public int[] upgradeLevels;
    /**
     * Number of space widths the scrolling upgrade label is shifted left; textScrollTick counts
     * frames between shifts.
     */
    public int textScrollOffset;
    public int textScrollTick;
    /**
     * Set to 30 when the game background wraps and at reset. drawCoins spawns a row only when it
     * equals 30 and then sets it to 0, so at most one row spawns per background loop.
     */
    private int spawnDelay;
    /**
     * Frames since the last obstacle spawn; drawGame spawns when it exceeds 20 and resets it to 0.
     */
    private int spawnCounter;
    private boolean anyEnemyActive;
    /**
     * Recomputed at the end of drawUpgrades and passed inverted to the player's showBonus when a
     * coin is picked up.
     */
    private boolean upgradeMaxed;
    private int originX;
    private int originY;
    private int cursorX;
    private int cursorY;
    /**
     * Filled width in pixels of the upgrade bar being drawn.
     */
    private int barWidth;
    /**
     * Coins picked up in the current round. They are added to coins only when the player dies.
     */
    private int roundCoins;
    /**
     * Last value of score / upgradeValues[2] that spawned a booster; a booster spawns each time
     * that quotient rises past this value.
     */
    private int boosterSpawnLevel;
    /**
     * Highest enemy slot index refilled when a wave ends. It grows by one per 2500 points and is
     * capped at the last index of enemies.
     */
    private int enemyCountLevel;
    /**
     * True when no coin slot holds an active coin, which is one of the two conditions for spawning
     * a new row.
     */
    private boolean allCoinsIdle;
    /**
     * Set once per round when the score first passes a non-zero bestScore; it starts the short
     * "new best" message.
     */
    private boolean newBest;
    /**
     * Score / 500, tracked so drawGame acts only when the quotient changes.
     */
    private int difficultyLevel;
    /**
     * Frames since newBest was set; the message is drawn while this is below 5.
     */
    private int messageTimer;
    private boolean soundToggle;
    /**
     * The screenState saved when sizeChanged parks the canvas at 14, and restored when the size
     * changes back.
     */
    private short stateBeforeResize;
    /**
     * Horizontal offset of the scrolling game background, from 0 down to minus its width.
     */
    private int backgroundScroll;
    /**
     * The player, enemy, coin and obstacle objects. resetGame recreates the arrays each round, and
     * their slots stay null until a spawn first fills them; after that, inactive entries are reset
     * and reused.
     */
    private Bird player;
    private Coin[] coinSprites;
    private Fly[] enemies;
    private Obstacle[] obstacles;
    private Booster booster;
    /**
     * Top-left of the last full life icon drawn by drawLives; a spent life starts its flight from
     * here.
     */
    private int lastLifeX;
    private int lastLifeY;
    /**
     * Current position of the flying life icon, advanced each frame by speedX/speedY.
     */
    private int lifeX;
    private int lifeY;
    private int[][] buttonBounds;
    private int[][] textBounds;
    private static Random random = new Random();
    /**
     * Scratch distances and per-frame velocity written by steerTowards; speedX/speedY also carry
     * the last step into the next call's arrival test.
     */
    public int deltaX;
    public int deltaY;
    public int speedX;
    public int speedY;
    /**
     * Size of the generated table. sortedScores has one more slot so bestScore can be ranked among
     * the five generated scores.
     */
    private int highScoreCount;
    private int[] highScores;
    private int[] sortedScores;
    /**
     * Time in ms from which the 180 s life refill countdown runs. It is set when the language is
     * confirmed and each time a life is refilled.
     */
    private long lastLifeTime;
    private long nowTime;
    /**
     * Reused buffer for the "mm:ss" countdown, so a new String is not built for every digit.
     */
    private StringBuffer countdownText;
    /**
     * Static table of the 29 lines of the current language file. Indexes 0 to 28 are used as fixed
     * slots by the draw methods and loadLanguage.
     */
    public static String[] texts;

    public GameScreen(LittleBirdy midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which the game
        // relies on for all input.
        super(false);
        this.textScrollOffset = 0;
        this.textScrollTick = 0;
        this.boosterSpawnLevel = 0;
        this.enemyCountLevel = 0;
        this.stateBeforeResize = -1;
        this.backgroundScroll = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.highScoreCount = 5;
        this.highScores = new int[this.highScoreCount];
        this.sortedScores = new int[this.highScoreCount + 1];
        this.lastLifeTime = 0L;
        this.nowTime = 0L;
        this.countdownText = new StringBuffer();
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // A mutable image, so every screen can draw into it through getGraphics; its fixed size is
        // why all layout in this class assumes a 260×240 area.
        backBuffer = Image.createImage(260, 240);
        screenSprite = new Sprite(backBuffer);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // In portrait the fixed 260×240 buffer is rotated by Sprite.TRANS_ROT90 to fit the
        // screen. In landscape it is drawn unrotated, and keyPressed remaps the arrow keys.
        if (this.getWidth() <= this.getHeight()) {
            screenSprite.setTransform(Sprite.TRANS_ROT90);
            screenSprite.setPosition(0, 0);
        } else {
            this.normalKeys = false;
        }

        // loadGame must come first, because it sets languageIndex for loadLanguage; loadUpgrades
        // must run before anything reads the upgrade arrays.
        this.loadGame();
        this.loadUpgrades();
        this.loadLanguage();
        // Loads the logo before the first paint, because drawLogo draws logoImage without a null
        // check.
        this.prepareState(1, -1);
        this.screenState = 1;
        // Cached because the layout code adds these sizes on every frame.
        this.fontHeight = this.font.getHeight();
        this.spaceWidth = this.font.stringWidth(" ");
    }

    private static void log(String message) {
        System.out.println(message);
    }

    /**
     * Only requests repaints; all drawing and game logic happen in paint on the UI thread. Any
     * exception, including an interruption of the sleep, ends the loop after logging it, and the
     * screen then stops updating.
     */
    public final void run() {
        try {
            while (true) {
                this.repaint();
                Thread.sleep(80L);
            }
        } catch (Exception e) {
            log("Error in Run method : " + e.toString());
        }
    }

    /**
     * Each call starts another thread, so it is meant to be called once.
     */
    public final void start() {
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    /**
     * Loads, on demand, the images that the screen numbered by screen (and by sub for screens 4
     * and 6) will draw. Most images are static and kept once loaded, so the null checks skip
     * reloading them. The button slots are set to null first in several cases because the same
     * field holds different artwork on different screens; the null checks that follow then always
     * load the new files. A failed load leaves a field null, so a later call retries it.
     */
    private void prepareState(int screen, int sub) {
        switch(screen) {
            case 1:
                if (logoImage == null) {
                    logoImage = loadImage("/company_logo.gif");
                }
                break;
            case 2:
                if (splashImage == null) {
                    splashImage = loadImage("/splash.jpg");
                }
                break;
            case 3:
                if (mainBackground == null) {
                    // The menu background is picked once from backgroundIndex and then cached,
                    // even if backgroundIndex changes later.
                    mainBackground = loadImage("/mainBg" + this.backgroundIndex + ".png");
                }

                if (menuBackground == null) {
                    menuBackground = loadImage("/menu_bg.png");
                }

                if (rightButton == null) {
                    rightButton = loadImage("/button_select.png");
                }

                if (rightButtonSelected == null) {
                    rightButtonSelected = loadImage("/button_select_select.png");
                }

                new ImagePair(rightButton, rightButtonSelected);
                // One row per language item to hold its text position as drawMenu lays it out.
                this.buttonBounds = new int[this.menuItems.length][2];
                break;
            case 4:
                leftButton = null;
                leftButtonSelected = null;
                rightButton = null;
                rightButtonSelected = null;
                // Sub 41 is the out-of-lives message, which only needs a back button; any other
                // sub is the normal lives screen with a settings button on the left and a next
                // button on the right.
                if (sub == 41) {
                    if (rightButton == null) {
                        rightButton = loadImage("/button_back.png");
                    }

                    if (rightButtonSelected == null) {
                        rightButtonSelected = loadImage("/button_back_select.png");
                    }

                    new ImagePair(rightButton, rightButtonSelected);
                } else {
                    if (mainBackground == null) {
                        mainBackground = loadImage("/mainBg" + this.backgroundIndex + ".png");
                    }

                    if (menuBackground == null) {
                        menuBackground = loadImage("/menu_bg.png");
                    }

                    if (leftButton == null) {
                        leftButton = loadImage("/button_settings.png");
                    }

                    if (leftButtonSelected == null) {
                        leftButtonSelected = loadImage("/button_settings_select.png");
                    }

                    if (rightButton == null) {
                        rightButton = loadImage("/button_next.png");
                    }

                    if (rightButtonSelected == null) {
                        rightButtonSelected = loadImage("/button_next_select.png");
                    }

                    if (lifeFullImage == null) {
                        lifeFullImage = loadImage("/life_full.png");
                    }

                    if (lifeEmptyImage == null) {
                        lifeEmptyImage = loadImage("/life_empty.png");
                    }

                    new ImagePair(leftButton, leftButtonSelected);
                    new ImagePair(rightButton, rightButtonSelected);
                }
                break;
            case 5:
                leftButton = null;
                leftButtonSelected = null;
                rightButton = null;
                rightButtonSelected = null;
                if (mainBackground == null) {
                    mainBackground = loadImage("/mainBg" + this.backgroundIndex + ".png");
                }

                if (menuBackground == null) {
                    menuBackground = loadImage("/menu_bg.png");
                }

                if (leftButton == null) {
                    leftButton = loadImage("/button_back.png");
                }

                if (leftButtonSelected == null) {
                    leftButtonSelected = loadImage("/button_back_select.png");
                }

                // Built now so drawUpgrades can swap between the normal and selected images and
                // draw them mirrored.
                backSprite = new Sprite(leftButton);
                if (rightButton == null) {
                    rightButton = loadImage("/button_play.png");
                }

                if (rightButtonSelected == null) {
                    rightButtonSelected = loadImage("/button_play_select.png");
                }

                if (lifeFullImage == null) {
                    lifeFullImage = loadImage("/life_full.png");
                }

                if (lifeEmptyImage == null) {
                    lifeEmptyImage = loadImage("/life_empty.png");
                }

                if (healthIcon == null) {
                    healthIcon = loadImage("/upgrade_health.png");
                }

                if (shieldIcon == null) {
                    shieldIcon = loadImage("/upgrade_shield.png");
                }

                if (boosterIcon == null) {
                    boosterIcon = loadImage("/upgrade_booster.png");
                }

                if (coinIcon == null) {
                    coinIcon = loadImage("/upgrade_coin.png");
                }

                // The upgrade screen draws the first coin frame from Coin.coinsImage next to the
                // prices, so the coin images must be loaded even outside a game.
                Coin.loadImages();
                new ImagePair(leftButton, leftButtonSelected);
                new ImagePair(rightButton, rightButtonSelected);
                this.buttonBounds = new int[this.upgradeLabels.length][2];
                break;
            case 6:
                switch(sub) {
                    // Sub 10 prepares a round: the scrolling background is loaded only when
                    // gameBackground is null, which the play button in handleUpgradeKey guarantees
                    // by clearing it.
                    case 10:
                        if (gameBackground == null) {
                            gameBackground = loadImage("/mainBg" + this.backgroundIndex + ".png");
                        }

                        if (pauseIcon == null) {
                            pauseIcon = loadImage("/pause.png");
                        }

                        // One row for the pause icon's bounds, which drawGame fills in every
                        // frame.
                        this.textBounds = new int[1][4];
                        break;
                    // Game over reuses the right slot for the menu button, so it is cleared first
                    // to force the new image to load.
                    case 30:
                        rightButton = null;
                        rightButtonSelected = null;
                        if (rightButton == null) {
                            rightButton = loadImage("/button_menu.png");
                        }

                        if (rightButtonSelected == null) {
                            rightButtonSelected = loadImage("/button_menu_select.png");
                        }

                        new ImagePair(rightButton, rightButtonSelected);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                rightButton = null;
                rightButtonSelected = null;
                if (mainBackground == null) {
                    mainBackground = loadImage("/mainBg" + this.backgroundIndex + ".png");
                }

                if (rightButton == null) {
                    rightButton = loadImage("/button_back.png");
                }

                if (rightButtonSelected == null) {
                    rightButtonSelected = loadImage("/button_back_select.png");
                }

                new ImagePair(rightButton, rightButtonSelected);
                this.textBounds = new int[2][4];
                this.maxOptionWidth = 0;

                // Measures every language label in its bracketed form, so drawSettings can lay out
                // for the widest one.
                for(int i = 0; i < this.menuItems.length; ++i) {
                    if (this.font.stringWidth("<< " + this.menuItems[i] + " >>") > this.maxOptionWidth) {
                        this.maxOptionWidth = this.font.stringWidth("<< " + this.menuItems[i] + " >>");
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Loads a resource image by absolute path. On any failure it logs the path and returns null
     * instead of throwing, so callers must tolerate a null result.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            log("Error in Create Image" + path + " " + e.toString());
            return null;
        }
    }

    /**
     * Display.setCurrent with an Alert returns to the previous screen when the 2 s timeout ends,
     * so the game resumes under it without any extra call.
     */
    private void showAlert(String title, String text) {
        Alert alert = new Alert(title);
        alert.setString(text);
        alert.setTimeout(2000);
        alert.setType(AlertType.WARNING);
        this.midlet.display.setCurrent(alert);
    }

    /**
     * The resource name has no leading slash, so it is resolved relative to this class's package.
     * Entries 11 to 15 become the language menu and entries 24 to 27 the four upgrade labels, so
     * the file must have at least 28 lines.
     */
    private void loadLanguage() {
        loadStrings(this.getClass().getResourceAsStream("lang" + this.languageIndex));
        this.menuItems = new String[5];
        this.menuItems[0] = texts[11];
        this.menuItems[1] = texts[12];
        this.menuItems[2] = texts[13];
        this.menuItems[3] = texts[14];
        this.menuItems[4] = texts[15];
        this.upgradeLabels = new String[4];

        for(int i = 0; i < 4; ++i) {
            this.upgradeLabels[i] = texts[i + 24];
        }

    }

    /**
     * Every screen draws into the off-screen buffer first, and the whole frame then reaches the
     * display in one sprite paint, rotated in portrait. The draw methods change state as they go,
     * so each repaint also advances the game by one frame.
     */
    public final void paint(Graphics graphics) {
        Graphics backGraphics = backBuffer.getGraphics();
        switch(this.screenState) {
            case 1:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                this.drawLogo(backGraphics);
                break;
            case 2:
                this.drawSplash(backGraphics);
                break;
            case 3:
                this.drawMenu(backGraphics);
                break;
            case 4:
                this.drawHighScores(backGraphics);
                break;
            case 5:
                this.drawUpgrades(backGraphics);
                break;
            case 6:
                this.drawScreen(backGraphics);
                break;
            case 7:
                this.drawSettings(backGraphics);
                break;
            default:
                break;
        }

        backGraphics.setColor(0);
        backGraphics.fillRect(260, 0, backBuffer.getWidth() - 260, backBuffer.getHeight());
        // Setting the image again makes the sprite pick up what was just drawn into the buffer.
        this.screenSprite.setImage(backBuffer, backBuffer.getWidth(), backBuffer.getHeight());
        this.screenSprite.paint(graphics);
    }

    private void drawLogo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 260, 240);
        graphics.drawImage(logoImage, (260 - logoImage.getWidth()) / 2, (240 - logoImage.getHeight()) / 2, 0);
        // Counts repaints, not time. At zero it loads the splash, switches to screen 2 and gives
        // the splash 20 frames.
        --this.timer;
        if (this.timer == 0) {
            this.prepareState(2, this.subState);
            this.screenState = 2;
            this.timer = 20;
        }
    }

    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 260, 240);
        graphics.drawImage(splashImage, (260 - splashImage.getWidth()) / 2, (240 - splashImage.getHeight()) / 2, 0);
        --this.timer;
        // Clamped at 0, so a timer that overshoots still takes this branch on every later frame
        // until the screen changes.
        if (this.timer <= 0) {
            this.timer = 0;
            if (this.languageChosen) {
                // After the first launch languageChosen stays true, so the splash skips the
                // language menu by acting as if the confirm key had been pressed.
                this.handleMainMenuKey(KEY_NUM5);
            } else {
                this.prepareState(3, this.subState);
                this.screenState = 3;
            }
        }

    }

    /**
     * Draws the language menu. Items are centred, and the space left under the title is split into
     * equal gaps. For example, with 150 px free, five items and a 16 px font, the gap is (150 -
     * 80) / 6 = 11 px. The focused item is yellow, and each item's position is recorded in
     * buttonBounds.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 260, 240);
        graphics.drawImage(mainBackground, 0, 0, 0);
        this.cursorX = 130 - (menuBackground.getWidth() >> 1);
        this.cursorY = 120 - (menuBackground.getHeight() >> 1);
        graphics.drawImage(menuBackground, this.cursorX, this.cursorY, 0);
        this.cursorX = 130 - (this.font.stringWidth(texts[10]) >> 1);
        this.cursorY += this.fontHeight >> 1;
        graphics.setColor(0);
        graphics.setFont(this.font);
        graphics.drawString(texts[10], this.cursorX, this.cursorY, 0);
        this.cursorY += this.fontHeight + 2;
        // Bottom edge of the centred menu panel, used as the limit for spacing the items.
        int bottom = 120 - (menuBackground.getHeight() >> 1) + menuBackground.getHeight();
        int free = bottom - this.cursorY;
        int gap = (free - this.menuItems.length * this.fontHeight) / (this.menuItems.length + 1);

        for(int i = 0; i < this.menuItems.length; ++i) {
            this.cursorX = 130 - (this.font.stringWidth(this.menuItems[i]) >> 1);
            if (i != 0) {
                this.cursorY += this.fontHeight + gap;
            }

            if (this.menuSelection == i) {
                graphics.setColor(255, 255, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }

            graphics.drawString(this.menuItems[i], this.cursorX, this.cursorY, 0);
            this.buttonBounds[i][0] = this.cursorX;
            this.buttonBounds[i][1] = this.cursorY;
        }

        this.cursorX = 260 - rightButton.getWidth();
        this.cursorY = 240 - rightButton.getHeight();
        graphics.drawImage(rightButton, this.cursorX, this.cursorY, 0);
    }

    /**
     * Sub 41 shows only the out-of-lives message with a back button. Otherwise it shows the lives
     * row, the six-row score table and two buttons, and also advances the flying life when one is
     * in flight.
     */
    private void drawHighScores(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 260, 240);
        graphics.drawImage(mainBackground, 0, 0, 0);
        this.cursorX = 130 - (menuBackground.getWidth() >> 1);
        this.cursorY = 120 - (menuBackground.getHeight() >> 1);
        graphics.drawImage(menuBackground, this.cursorX, this.cursorY, 0);
        this.drawLives(graphics);
        this.cursorX = 130 - (menuBackground.getWidth() >> 1);
        this.cursorY = 120 - (menuBackground.getHeight() >> 1);
        graphics.setFont(this.font);
        if (this.subState == 41) {
            graphics.setColor(0);
            graphics.drawString(texts[0], 130 - (this.font.stringWidth(texts[0]) >> 1), 120 - (this.font.getHeight() >> 1), 0);
            this.cursorX = 260 - rightButton.getWidth();
            this.cursorY = 240 - rightButton.getHeight();
            graphics.drawImage(rightButton, this.cursorX, this.cursorY, 0);
        } else {
            this.originX = this.cursorX;
            graphics.setColor(255, 255, 255);
            this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth(texts[1]) >> 1));
            graphics.drawString(texts[1], this.cursorX, this.cursorY, 0);
            this.cursorY = this.cursorY + this.fontHeight + 4;
            int bottom = 120 - (menuBackground.getHeight() >> 1) + menuBackground.getHeight();
            int free = bottom - this.cursorY;
            // Six rows (five generated scores and bestScore) share the free height. For example,
            // 140 px free with a 16 px font gives (140 - 96) / 6 = 7 px between rows.
            int gap = (free - (this.highScoreCount + 1) * this.fontHeight) / (this.highScoreCount + 1);
            int index = 0;

            for(int i = 0; i < this.highScoreCount + 1; ++i) {
                if (i != 0) {
                    this.cursorY += this.fontHeight + gap;
                }

                graphics.setColor(0);
                int rank = i + 1;
                // Every row is placed as if its number were "99999", so the rows share a left edge
                // instead of each being centred on its own width.
                this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth("#" + rank + " " + texts[3] + " 99999") >> 1));
                // The row holding bestScore uses the label in texts[2] in place of texts[3], which
                // marks the player's own entry in the sorted table.
                if (this.sortedScores[i] == this.bestScore) {
                    graphics.drawString("#" + rank + " " + texts[2] + " " + this.bestScore, this.cursorX, this.cursorY, 0);
                } else {
                    graphics.drawString("#" + rank + " " + texts[3] + " " + this.sortedScores[index], this.cursorX, this.cursorY, 0);
                }

                ++index;
            }

            this.cursorX = 260 - leftButton.getWidth();
            this.cursorY = 240 - leftButton.getHeight();
            // buttonIndex 0 highlights the left button, and any other value highlights the right
            // one, so exactly one of the two is always highlighted.
            if (this.buttonIndex == 0) {
                graphics.drawImage(leftButtonSelected, 0, this.cursorY, 0);
                graphics.drawImage(rightButton, this.cursorX, this.cursorY, 0);
            } else {
                graphics.drawImage(leftButton, 0, this.cursorY, 0);
                graphics.drawImage(rightButtonSelected, this.cursorX, this.cursorY, 0);
            }

            if (this.lifeFlying) {
                graphics.drawImage(lifeFullImage, this.lifeX, this.lifeY, 0);
                // The spent life flies to the "next" button, then the upgrade screen opens
                if (this.steerTowards(this.lifeX, this.lifeY, this.cursorX, this.cursorY, 4)) {
                    this.upgradeSelection = 3;
                    this.lifeFlying = false;
                    this.prepareState(5, -1);
                    this.screenState = 5;
                    return;
                }

                // Moves by the velocity that steerTowards chose this frame; the move happens only
                // after the arrival test has failed.
                this.lifeX += this.speedX;
                this.lifeY += this.speedY;
            }
        }

    }

    /**
     * Draws five life slots followed by the refill countdown, centred as a group. The group width
     * is measured with the sample text "+1 in 00:00" so it does not shift as the digits change.
     * Because lastLifeX/lastLifeY are overwritten for each full slot, they end at the rightmost
     * full life.
     */
    private void drawLives(Graphics graphics) {
        this.cursorX = 130 - ((lifeFullImage.getWidth() + 5) * 5 + this.font.stringWidth("+1 in 00:00") >> 1);
        this.cursorY = 1;

        for(int i = 0; i < 5; ++i) {
            if (i < this.lives) {
                graphics.drawImage(lifeFullImage, this.cursorX, this.cursorY, 0);
                this.lastLifeX = this.cursorX;
                this.lastLifeY = this.cursorY;
            } else {
                graphics.drawImage(lifeEmptyImage, this.cursorX, this.cursorY, 0);
            }

            this.cursorX = this.cursorX + lifeFullImage.getWidth() + 5;
        }

        if (this.lives < 5) {
            // Runs only below five lives, and it may add a life as a side effect, so a life can
            // appear while this screen is showing.
            this.updateCountdown();
            graphics.setColor(255, 255, 255);
            graphics.drawString(texts[4] + " " + this.countdownText.toString(), this.cursorX, this.cursorY, 0);
        }

    }

    /**
     * Draws the upgrade shop: a header with the coin total, then four rows each with an icon, a
     * progress bar, a label and a price, and finally the play and back buttons. Row positions and
     * the price boxes are recomputed every frame, and the focused price gets a red frame.
     */
    private void drawUpgrades(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 260, 240);
        graphics.drawImage(mainBackground, 0, 0, 0);
        this.cursorX = 130 - (menuBackground.getWidth() >> 1);
        this.cursorY = 120 - (menuBackground.getHeight() >> 1);
        graphics.drawImage(menuBackground, this.cursorX, this.cursorY, 0);
        this.drawLives(graphics);
        this.cursorX = 130 - (menuBackground.getWidth() >> 1);
        this.cursorY = 120 - (menuBackground.getHeight() >> 1);
        this.originX = this.cursorX;
        this.originY = this.cursorY;
        graphics.setFont(this.font);
        this.cursorX = this.originX + Coin.frameWidth;
        this.cursorY = this.originY + 1;
        graphics.setColor(0);
        graphics.drawString(texts[5], this.cursorX, this.cursorY, 0);
        this.cursorX = this.originX + menuBackground.getWidth() - Coin.frameWidth - 5 - this.font.stringWidth(String.valueOf(this.coins));
        graphics.drawRegion(Coin.coinsImage, 0, 0, Coin.frameWidth, Coin.frameHeight, Sprite.TRANS_NONE, this.cursorX, this.cursorY, 0);
        this.cursorX += Coin.frameWidth;
        graphics.setColor(0);
        graphics.drawString(String.valueOf(this.coins), this.cursorX, this.cursorY + (Coin.frameHeight >> 1) - (this.fontHeight >> 1), 0);
        this.cursorX = this.originX + (healthIcon.getWidth() >> 1) + 5;
        // Moves down by whichever is taller, one and a half lines of text or a coin frame, so the
        // header never overlaps the first row.
        if (this.cursorY + this.fontHeight + (this.fontHeight >> 1) > this.cursorY + Coin.frameHeight) {
            this.cursorY += this.fontHeight + (this.fontHeight >> 1);
        } else {
            this.cursorY += Coin.frameHeight;
        }

        // Bar length is what remains of the panel after the icon, the coin, a two-digit width and
        // a margin. When that comes out negative, the margin is dropped and the bar is computed
        // again.
        int barMax = menuBackground.getWidth() - (healthIcon.getWidth() + Coin.frameWidth + this.font.stringWidth("99") + (Coin.frameWidth << 1));
        if (barMax < 0) {
            barMax = menuBackground.getWidth() - (healthIcon.getWidth() + Coin.frameWidth + this.font.stringWidth("99"));
        }

        int bottom = 120 - (menuBackground.getHeight() >> 1) + menuBackground.getHeight();
        int free = bottom - this.cursorY;
        // Spacing is planned for five icon heights, although four rows are drawn. For example, 150
        // px free with 20 px icons gives (150 - 100) / 5 = 10 px.
        int gap = (free - 5 * boosterIcon.getHeight()) / 5;

        for(int i = 0; i < 4; ++i) {
            this.cursorX = this.originX + 5;
            if (i != 0) {
                this.cursorY += healthIcon.getHeight() + gap;
            }

            switch(i) {
                case 0:
                    this.currentIcon = healthIcon;
                    break;
                case 1:
                    this.currentIcon = shieldIcon;
                    break;
                case 2:
                    this.currentIcon = boosterIcon;
                    break;
                case 3:
                    this.currentIcon = coinIcon;
                    break;
                default:
                    break;
            }

            graphics.drawImage(this.currentIcon, this.cursorX, this.cursorY, 0);
            this.cursorX += this.currentIcon.getWidth() + 5;
            graphics.setColor(246, 232, 210);
            graphics.drawRect(this.cursorX, this.cursorY + (this.currentIcon.getHeight() >> 1), barMax, 5);
            graphics.setColor(246, 232, 210);
            // Levels above 100 are clamped to a full bar. Otherwise the width is proportional:
            // with a 100 px bar and level 35 the fill is 35 px.
            if (this.upgradeLevels[i] > 100) {
                this.barWidth = barMax;
            } else {
                this.barWidth = barMax * this.upgradeLevels[i] / 100;
            }

            graphics.fillRect(this.cursorX + 1, this.cursorY + (this.currentIcon.getHeight() >> 1) + 1, this.barWidth, 4);
            int labelX = this.cursorX + 4;
            int labelY = this.cursorY - (this.fontHeight >> 1);
            this.cursorX = this.originX + menuBackground.getWidth() - Coin.frameWidth - (Coin.frameWidth >> 1) - this.font.stringWidth(String.valueOf(this.upgradeCosts[i]));
            if (i == this.upgradeSelection) {
                graphics.setColor(255, 0, 0);
                graphics.drawRect(this.cursorX - 2, this.cursorY - 2, Coin.frameWidth + this.font.stringWidth("999"), Coin.frameHeight + 2);
            }

            // Room for the label between the bar start and the price box, keeping 2 px on each
            // side.
            int labelWidth = this.cursorX - 2 - 2 - labelX;
            graphics.setColor(246, 232, 210);
            // A label too long for its slot scrolls sideways inside a clip
            if (i == 2 && labelWidth < this.font.stringWidth(upgradeLabels[i])) {
                // Moves one space width every 4 frames until the label's overflow is scrolled off,
                // then jumps back to the start. For example, 30 px of overflow with 4 px spaces
                // gives 7 steps, which is 28 frames per cycle.
                if (this.textScrollOffset < (this.font.stringWidth(upgradeLabels[i]) - labelWidth) / this.spaceWidth) {
                    ++this.textScrollTick;
                    if (this.textScrollTick > 3) {
                        ++this.textScrollOffset;
                        this.textScrollTick = 0;
                    }
                } else {
                    this.textScrollOffset = 0;
                }

                graphics.setClip(labelX, labelY, labelWidth, this.font.getHeight() + 2);
                graphics.drawString(upgradeLabels[i], labelX - this.textScrollOffset * this.spaceWidth, labelY, 0);
                // Restores the full-buffer clip, because later drawing on this Graphics would
                // otherwise be cut to the label box.
                graphics.setClip(0, 0, 260, 240);
            } else {
                graphics.drawString(upgradeLabels[i], labelX, labelY, 0);
            }

            // The price box position is recorded per row in buttonBounds.
            this.buttonBounds[i][0] = this.cursorX - 2;
            this.buttonBounds[i][1] = this.cursorY - 2;
            graphics.drawRegion(Coin.coinsImage, 0, 0, Coin.frameWidth, Coin.frameHeight, Sprite.TRANS_NONE, this.cursorX, this.cursorY, 0);
            this.cursorX += Coin.frameWidth;
            this.cursorY += (Coin.frameHeight >> 1) - (this.fontHeight >> 1);
            graphics.setColor(246, 232, 210);
            graphics.drawString(String.valueOf(this.upgradeCosts[i]), this.cursorX, this.cursorY, 0);
        }

        this.cursorX = 260 - rightButton.getWidth();
        this.cursorY = 240 - rightButton.getHeight();
        // Selection 4 highlights the play button on the right; selection 5 highlights the back
        // button, drawn mirrored on the left through backSprite.
        if (this.upgradeSelection == 4) {
            graphics.drawImage(rightButtonSelected, this.cursorX, this.cursorY, 0);
        } else {
            graphics.drawImage(rightButton, this.cursorX, this.cursorY, 0);
        }

        this.cursorX = 260 - leftButton.getWidth();
        this.cursorY = 240 - leftButton.getHeight();
        if (this.upgradeSelection == 5) {
            backSprite.setImage(leftButtonSelected, leftButton.getWidth(), leftButton.getHeight());
        } else {
            backSprite.setImage(leftButton, leftButton.getWidth(), leftButton.getHeight());
        }

        backSprite.setTransform(Sprite.TRANS_MIRROR);
        backSprite.setPosition(0, this.cursorY);
        backSprite.paint(graphics);
        this.upgradeMaxed = false;

        for(int i = 0; i < 4; ++i) {
            if (this.upgradeLevels[i] >= 100) {
                this.upgradeMaxed = true;
            } else {
                this.upgradeMaxed = false;
            }
        }

    }

    /**
     * Draws the settings panel: a heading, a sound row with the on or off label in brackets, a
     * language row with the current language in brackets and a back button. The focused row turns
     * yellow. Each bracketed option's box is saved in textBounds as x, y, width and height.
     */
    private void drawSettings(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 260, 240);
        graphics.drawImage(mainBackground, 0, 0, 0);
        this.cursorX = 130 - (menuBackground.getWidth() >> 1);
        this.cursorY = 120 - (menuBackground.getHeight() >> 1);
        this.originX = this.cursorX;
        this.originY = this.cursorY;
        graphics.drawImage(menuBackground, this.cursorX, this.cursorY, 0);
        this.drawLives(graphics);
        graphics.setFont(this.font);
        graphics.setColor(255, 255, 255);
        this.cursorX = 130 - (this.font.stringWidth(texts[6]) >> 1);
        this.cursorY += lifeFullImage.getHeight() + this.fontHeight + 2;
        graphics.drawString(texts[6], this.cursorX, this.cursorY, 0);
        int width = this.font.stringWidth(texts[7]) + this.font.stringWidth("<< " + texts[9] + " >>");
        this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (width >> 1));
        this.cursorY += this.fontHeight << 1;
        graphics.setColor(0);
        graphics.drawString(texts[7], this.cursorX, this.cursorY, 0);
        this.cursorX += this.font.stringWidth(texts[7]) + this.font.stringWidth("  ");
        if (this.settingsSelection == 0) {
            graphics.setColor(255, 255, 0);
        }

        this.textBounds[0][0] = this.cursorX;
        this.textBounds[0][1] = this.cursorY;
        if (this.soundOn) {
            graphics.drawString("<< " + texts[8] + " >>", this.cursorX, this.cursorY, 0);
            this.textBounds[0][2] = this.font.stringWidth("<< " + texts[8] + " >>");
        } else {
            graphics.drawString("<< " + texts[9] + " >>", this.cursorX, this.cursorY, 0);
            this.textBounds[0][2] = this.font.stringWidth("<< " + texts[9] + " >>");
        }

        this.textBounds[0][3] = this.fontHeight;
        // When the label and the widest language option do not fit on one line, the option is
        // centred on its own line under the label. Otherwise both are centred together on a single
        // line.
        int totalWidth = this.font.stringWidth(texts[10] + " :") + this.font.stringWidth("  ") + this.maxOptionWidth;
        if (totalWidth >= menuBackground.getWidth()) {
            this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth(texts[10] + " :") >> 1));
            this.cursorY += this.fontHeight << 1;
            graphics.setColor(0);
            graphics.drawString(texts[10] + " :", this.cursorX, this.cursorY, 0);
            this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth("<< " + this.menuItems[this.menuSelection] + " >>") >> 1));
            this.cursorY = this.cursorY + this.fontHeight + 3;
            if (this.settingsSelection == 1) {
                graphics.setColor(255, 255, 0);
            }

            graphics.drawString("<< " + this.menuItems[this.menuSelection] + " >>", this.cursorX, this.cursorY, 0);
            this.textBounds[1][0] = this.cursorX;
            this.textBounds[1][1] = this.cursorY;
            this.textBounds[1][2] = this.font.stringWidth("<< " + this.menuItems[this.menuSelection] + " >>");
            this.textBounds[1][3] = this.fontHeight;
        } else {
            this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (totalWidth >> 1));
            this.cursorY += this.fontHeight << 1;
            graphics.setColor(0);
            graphics.drawString(texts[10] + " :", this.cursorX, this.cursorY, 0);
            this.cursorX += this.font.stringWidth(texts[10] + " :") + this.font.stringWidth("  ");
            if (this.settingsSelection == 1) {
                graphics.setColor(255, 255, 0);
            }

            graphics.drawString("<< " + this.menuItems[this.menuSelection] + " >>", this.cursorX, this.cursorY, 0);
            this.textBounds[1][0] = this.cursorX;
            this.textBounds[1][1] = this.cursorY;
            this.textBounds[1][2] = this.font.stringWidth("<< " + this.menuItems[this.menuSelection] + " >>");
            this.textBounds[1][3] = this.fontHeight;
        }

        this.cursorX = 260 - rightButton.getWidth();
        this.cursorY = 240 - rightButton.getHeight();
        if (this.settingsSelection == 2) {
            graphics.drawImage(rightButtonSelected, this.cursorX, this.cursorY, 0);
        } else {
            graphics.drawImage(rightButton, this.cursorX, this.cursorY, 0);
        }

    }

    /**
     * Runs one frame of play in a fixed order: scroll and score, heads-up display, booster and
     * enemy progression, booster, player, obstacles, coins, enemies, then the death and new-best
     * checks. Collision and damage are applied here, as the objects are drawn, so the order
     * decides which objects see the player's updated position.
     */
    private void drawGame(Graphics graphics) {
        graphics.setFont(this.font);
        // While a booster is dropped the world scrolls 13 px per frame instead of 2, which also
        // changes how often the score ticks.
        if (this.player.boosterDropped) {
            this.backgroundScroll -= 13;
        } else {
            --this.backgroundScroll;
            --this.backgroundScroll;
        }

        // The background is drawn twice, side by side. Resetting at minus one width keeps the seam
        // continuous. Each wrap also sets spawnDelay to 30, which is the condition drawCoins waits
        // for before spawning a new coin row.
        if (this.backgroundScroll <= -gameBackground.getWidth()) {
            this.backgroundScroll = 0;
            this.spawnDelay = 30;
        }

        // A point is scored on each frame whose offset is even. At 2 px per frame that is every
        // frame; at 13 px it alternates (0, -13, -26), so roughly every other frame.
        if (this.backgroundScroll % 2 == 0) {
            ++this.score;
        }

        graphics.setColor(0, 0, 0);
        graphics.drawImage(gameBackground, this.backgroundScroll, 0, 0);
        graphics.drawImage(gameBackground, this.backgroundScroll + gameBackground.getWidth(), 0, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(texts[17] + ": " + this.score, 3, 5, 0);
        graphics.setColor(127, 127, 127);
        graphics.drawString(texts[18] + ": " + this.bestScore, 3, 4 + this.fontHeight, 0);
        graphics.setColor(255, 255, 255);
        this.originX = this.font.stringWidth(texts[17] + " 999999") + this.spaceWidth;
        this.originY = 2;
        graphics.drawRegion(Coin.coinsImage, 0, 0, Coin.frameWidth, Coin.frameHeight, Sprite.TRANS_NONE, this.originX, this.originY, 0);
        // Publishes the heads-up coin icon position through Coin's static fields.
        Coin.targetX = this.originX;
        Coin.targetY = 2;
        graphics.drawString(String.valueOf(this.roundCoins), this.originX + Coin.frameWidth + this.spaceWidth, this.originY + ((Coin.frameHeight >> 1) - (this.fontHeight >> 1)), 0);
        this.originX += Coin.frameWidth + this.spaceWidth + this.font.stringWidth("999") + 2;
        this.originY = 5;
        graphics.setColor(0);
        int healthBarWidth = 260 - pauseIcon.getWidth() - this.spaceWidth - this.originX;
        graphics.drawRect(this.originX, this.originY, healthBarWidth, this.fontHeight);
        graphics.setColor(255, 0, 0);
        // The fill is proportional to health out of 100. For example, a 120 px bar at health 67
        // fills 80 px.
        graphics.fillRect(this.originX + 1, this.originY + 1, healthBarWidth * this.player.health / 100, this.fontHeight - 1);
        graphics.drawImage(pauseIcon, 260 - pauseIcon.getWidth() - this.spaceWidth + 2, this.fontHeight >> 1, 0);
        this.textBounds[0][0] = 260 - pauseIcon.getWidth() - this.spaceWidth + 2;
        this.textBounds[0][1] = this.fontHeight >> 1;
        this.textBounds[0][2] = 260 - this.textBounds[0][0];
        this.textBounds[0][3] = this.textBounds[0][1] + pauseIcon.getHeight();
        // A booster spawns each time the score crosses another multiple of upgradeValues[2] (500,
        // 1000 and so on at the default) and no booster is active. If one is still active at that
        // point, the level is not recorded, so the spawn happens once the booster is gone.
        if (this.score / upgradeValues[2] > this.boosterSpawnLevel && (this.booster == null || !this.booster.active)) {
            this.booster = new Booster();
            this.boosterSpawnLevel = this.score / upgradeValues[2];
        }

        // Adds at most one enemy slot per frame, so a large score jump is caught up over several
        // frames.
        if (this.score / 2500 > this.enemyCountLevel) {
            ++this.enemyCountLevel;
            if (this.enemyCountLevel > this.enemies.length - 1) {
                this.enemyCountLevel = this.enemies.length - 1;
            }
        }

        if (this.booster != null && this.booster.active) {
            // An attached booster is drawn and moved only when its kind is 1. A free booster is
            // drawn, follows the player and is collected when the two boxes overlap.
            if (this.booster.attached) {
                if (this.booster.kind == 1) {
                    this.booster.draw(graphics);
                    this.booster.move(this.player.x, this.player.y);
                }
            } else {
                this.booster.draw(graphics);
                this.booster.move(this.player.x, this.player.y);
                if (intersects(this.booster.x, this.booster.y, this.booster.width, this.booster.height, this.player.x, this.player.y, Bird.frameWidth, Bird.frameHeight)) {
                    this.player.collectBooster(this.booster);
                }
            }
        }

        this.player.update(this.actionHeld);
        this.player.draw(graphics);
        // At more than 20 frames since the last spawn, so roughly every 21 frames.
        if (this.spawnCounter > 20) {
            // Only the first slot is handled on each spawn tick
            for(int i = 0; i < this.obstacles.length; i = 100) {
                if (this.obstacles[i] == null) {
                    this.obstacles[i] = new Obstacle();
                } else if (!this.obstacles[i].visible) {
                    this.obstacles[i].setup();
                }

                ++i;
            }

            this.spawnCounter = 0;
        }

        for(int i = 0; i < this.obstacles.length; ++i) {
            if (this.obstacles[i] != null && this.obstacles[i].visible) {
                this.obstacles[i].move();
                this.obstacles[i].draw(graphics);
                if (this.player.collides(this.obstacles[i].x, this.obstacles[i].y, this.obstacles[i].width, this.obstacles[i].height)) {
                    // One obstacle hit per frame is applied. Setting i to 100 ends the loop early,
                    // so overlapping obstacles cannot stack damage within a single frame.
                    this.player.health -= upgradeValues[0];
                    i = 100;
                }
            }
        }

        this.drawCoins(graphics);
        // A new wave starts only when no enemy from the previous wave is still active; it fills
        // slots 0 through enemyCountLevel, creating each one the first time and resetting it
        // afterwards.
        this.anyEnemyActive = false;

        int i;
        for(i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null && this.enemies[i].active) {
                this.anyEnemyActive = true;
                break;
            }
        }

        if (!this.anyEnemyActive) {
            for(i = 0; i <= this.enemyCountLevel; ++i) {
                if (this.enemies[i] == null) {
                    this.enemies[i] = new Fly();
                } else if (!this.enemies[i].active) {
                    this.enemies[i].reset();
                }
            }
        }

        for(i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null && this.enemies[i].active) {
                this.enemies[i].move();
                this.enemies[i].draw(graphics);
                // The hit box drops the left fifth and the top quarter of the enemy. For example,
                // a 40×20 enemy at (x, y) is tested as a 32×15 box starting at (x+8, y+5). Unlike
                // obstacles, every overlapping enemy applies damage in the same frame.
                if (this.player.collides(this.enemies[i].x + this.enemies[i].width / 5, this.enemies[i].y + this.enemies[i].height / 4, this.enemies[i].width - this.enemies[i].width / 5, this.enemies[i].height - this.enemies[i].height / 4)) {
                    this.player.health -= upgradeValues[0];
                }
            }
        }

        // Coins collected this round (counted in roundCoins) are banked into the persistent total
        // before switching to the game-over screen.
        if (this.player.dead) {
            this.coins += this.roundCoins;
            this.prepareState(6, 30);
            this.screenState = 6;
            this.subState = 30;
        }

        // Requires a non-zero bestScore, so no "new best" message appears when no earlier score
        // exists.
        if (this.bestScore > 0 && !this.newBest && this.bestScore < this.score) {
            this.messageTimer = 0;
            this.newBest = true;
        }

        // The message is drawn for 5 frames, about 0.4 s at the loop rate.
        if (this.messageTimer < 5 && this.newBest) {
            graphics.drawString(texts[19], 130 - (this.font.stringWidth(texts[19]) >> 1), 120, 0);
        }

        ++this.messageTimer;
        ++this.spawnCounter;
        // Acts only when score / 500 changes. Only level 0 has an action, which reloads the first
        // background.
        if (this.difficultyLevel != this.score / 500) {
            this.difficultyLevel = this.score / 500;
            switch(this.difficultyLevel) {
                case 0:
                    gameBackground = loadImage("/mainBg1.png");
                    break;
                default:
                    break;
            }
        }

        System.gc();
    }

    /**
     * A 320×240 report parks the canvas at state 14, which paint and keyPressed have no case for,
     * so nothing moves until a 240×320 report restores the saved state. A report of 0×0 is
     * ignored.
     */
    public final void sizeChanged(int width, int height) {
        if (width != 0 || height != 0) {
            if (width == 320 && height == 240 && this.screenState != 14) {
                this.stateBeforeResize = this.screenState;
                this.screenState = 14;
                this.hideNotify();
            } else if (width == 240 && height == 320 && this.screenState == 14) {
                this.screenState = this.stateBeforeResize;
                this.showNotify();
            }
        }

    }

    /**
     * The back buffer is not cleared here, so the pause and game-over panels are drawn over the
     * last game frame, which stays visible around them.
     */
    private void drawScreen(Graphics graphics) {
        switch(this.subState) {
            case 10:
                this.drawGame(graphics);
                break;
            case 20:
                this.cursorX = 130 - (menuBackground.getWidth() >> 1);
                this.cursorY = 120 - (menuBackground.getHeight() >> 1);
                graphics.drawImage(menuBackground, this.cursorX, this.cursorY, 0);
                graphics.setColor(255, 255, 255);
                graphics.setFont(this.bigFont);
                graphics.drawString(texts[20], 130 - (this.bigFont.stringWidth(texts[20]) >> 1), 120 - (this.bigFont.getHeight() >> 1), 0);
                break;
            case 30:
                this.drawGameOver(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Raises bestScore on every game-over frame, so the result is stored by the saveGame that runs
     * when the player confirms. The coin line is split onto two lines when the label and the
     * number do not fit the panel width.
     */
    private void drawGameOver(Graphics graphics) {
        if (this.bestScore < this.score) {
            this.bestScore = this.score;
        }

        this.cursorX = 130 - (menuBackground.getWidth() >> 1);
        this.cursorY = 120 - (menuBackground.getHeight() >> 1);
        graphics.drawImage(menuBackground, this.cursorX, this.cursorY, 0);
        this.originX = this.cursorX;
        this.originY = this.cursorY;
        graphics.setColor(0);
        graphics.setFont(this.font);
        this.cursorX = 130 - (this.font.stringWidth(texts[21]) >> 1);
        this.cursorY += lifeFullImage.getHeight() + this.fontHeight + 2;
        graphics.drawString(texts[21], this.cursorX, this.cursorY, 0);
        this.cursorY += this.fontHeight << 1;
        if (this.font.stringWidth(texts[22] + " " + this.roundCoins) > menuBackground.getWidth()) {
            this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth(texts[22]) >> 1));
            graphics.drawString(texts[22], this.cursorX, this.cursorY, 0);
            this.cursorY += this.fontHeight << 1;
            this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth(" " + this.roundCoins) >> 1));
            graphics.drawString(" " + this.roundCoins, this.cursorX, this.cursorY, 0);
        } else {
            this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth(texts[22] + " " + this.roundCoins) >> 1));
            graphics.drawString(texts[22] + " " + this.roundCoins, this.cursorX, this.cursorY, 0);
        }

        this.cursorX = this.originX + ((menuBackground.getWidth() >> 1) - (this.font.stringWidth(texts[23] + " " + this.score) >> 1));
        this.cursorY += this.fontHeight << 1;
        graphics.drawString(texts[23] + " " + this.score, this.cursorX, this.cursorY, 0);
        this.cursorX = 260 - rightButtonSelected.getWidth();
        this.cursorY = 240 - rightButtonSelected.getHeight();
        graphics.drawImage(rightButtonSelected, this.cursorX, this.cursorY, 0);
    }

    // Axis-aligned rectangle overlap test
    private static boolean intersects(int rx, int ry, int rw, int rh, int ox, int oy, int ow, int oh) {
        boolean result = false;
        // Edges are half-open, so boxes that only touch do not count. For example, a box at x 0
        // with width 10 and a box at x 10 fail the test because 10 < 10 is false.
        if ((ox >= rx && ox < rx + rw || rx >= ox && rx < ox + ow) && (oy >= ry && oy < ry + rh || ry >= oy && ry < oy + oh)) {
            result = true;
        }
        return result;
    }


    /**
     * Clears the per-round counters before a new round. spawnDelay starts at 30, so the first coin
     * row appears on the first frame; spawnCounter starts at 10, so the first obstacle comes on
     * the 12th frame, when the counter first exceeds 20.
     */
    private void resetGame() {
        this.score = 0;
        this.roundCoins = 0;
        this.spawnDelay = 30;
        this.spawnCounter = 10;
        this.boosterSpawnLevel = 0;
        this.anyEnemyActive = false;
        this.difficultyLevel = 0;
        this.newBest = false;
        this.messageTimer = 0;
        this.lastLifeX = 0;
        this.lastLifeY = 0;
        Bird.loadImages();
        Fly.loadImages();
        Coin.loadImages();
        Obstacle.loadImages();
        Booster.loadImages();
        if (this.player == null) {
            this.player = new Bird();
        } else {
            this.player.reset();
        }

        // The sprite arrays are recreated each round, so no enemies, coins or obstacles carry over
        // from the last game. The player and the booster are reset instead.
        this.enemies = new Fly[4];
        this.coinSprites = new Coin[5];
        this.obstacles = new Obstacle[3];
        if (this.booster != null) {
            this.booster.reset();
        }

    }

    // Remaps arrow keys when the screen is in landscape orientation
    private static int mapKey(int key) {
        // Runs only in landscape. It turns -4 into -2, -3 into -1, -2 into -3 and -1 into -4, and
        // passes every other code through unchanged.
        switch(key) {
            case -4:
                return -2;
            case -3:
                return -1;
            case -2:
                return -3;
            case -1:
                return -4;
            default:
                return key;
        }
    }

    /**
     * Keys are ignored on the logo and splash screens and in the parked resize state, because
     * those states have no case here.
     */
    public final void keyPressed(int key) {
        int mapped = key;
        if (!this.normalKeys) {
            mapped = mapKey(key);
        }

        switch(this.screenState) {
            case 3:
                this.handleMainMenuKey(mapped);
                break;
            case 4:
                this.handleHighScoresKey(mapped);
                break;
            case 5:
                this.handleUpgradeKey(mapped);
                break;
            case 6:
                this.handleGameKey(mapped);
                break;
            case 7:
                this.handleSettingsKey(mapped);
                break;
            default:
                break;
        }

    }

    /**
     * Clears the action flag on the release of any key, not only the action key.
     */
    public final void keyReleased(int key) {
        this.actionHeld = false;
    }

    /**
     * Confirming applies the highlighted language, starts the life refill clock at the current
     * time and goes to the lives screen, forcing the score-table check. -4 and -3 move the
     * highlight and wrap at both ends.
     */
    private void handleMainMenuKey(int key) {
        switch(key) {
            case -6:
            case -5:
            case KEY_NUM5:
                this.languageIndex = this.menuSelection;
                this.loadLanguage();
                this.lastLifeTime = System.currentTimeMillis();
                this.finishRound(true);
                break;
            case -4:
                --this.menuSelection;
                if (this.menuSelection < 0) {
                    this.menuSelection = this.menuItems.length - 1;
                }
                break;
            case -3:
                ++this.menuSelection;
                if (this.menuSelection > this.menuItems.length - 1) {
                    this.menuSelection = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the back button acts on confirm: it applies the language, re-measures the option widths
     * for the new strings and returns to the lives screen. -2 and -1 toggle sound or cycle
     * languages on the focused row, and -4 and -3 move the focus between the three rows.
     */
    private void handleSettingsKey(int key) {
        switch(key) {
            case -6:
            case -5:
            case KEY_NUM5:
                if (this.settingsSelection == 2) {
                    this.languageIndex = this.menuSelection;
                    this.loadLanguage();
                    this.maxOptionWidth = 0;

                    for(int i = 0; i < this.menuItems.length; ++i) {
                        if (this.font.stringWidth("<< " + this.menuItems[i] + " >>") > this.maxOptionWidth) {
                            this.maxOptionWidth = this.font.stringWidth("<< " + this.menuItems[i] + " >>");
                        }
                    }

                    this.prepareState(4, 4);
                    this.subState = 4;
                    this.screenState = 4;
                }
                break;
            case -4:
                --this.settingsSelection;
                if (this.settingsSelection < 0) {
                    this.settingsSelection = 2;
                }
                break;
            case -3:
                ++this.settingsSelection;
                if (this.settingsSelection > 2) {
                    this.settingsSelection = 0;
                }
                break;
            case -2:
                if (this.settingsSelection == 0) {
                    this.soundOn = !this.soundOn;
                } else if (this.settingsSelection == 1) {
                    --this.menuSelection;
                    if (this.menuSelection < 0) {
                        this.menuSelection = this.menuItems.length - 1;
                    }
                }
                break;
            case -1:
                if (this.settingsSelection == 0) {
                    this.soundOn = !this.soundOn;
                } else if (this.settingsSelection == 1) {
                    ++this.menuSelection;
                    if (this.menuSelection > this.menuItems.length - 1) {
                        this.menuSelection = 0;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * On the main lives screen, -7 saves and quits, and confirm follows the focused button.
     * Settings opens directly; next either shows the out-of-lives message or spends a life and
     * starts the life icon flying, and the upgrade screen opens when the icon arrives. -2 and -1
     * switch focus. On the message screen, confirm returns to the main lives screen.
     */
    private void handleHighScoresKey(int key) {
        switch(this.subState) {
            case 4:
                System.out.println("key " + key);
                switch(key) {
                    case -7:
                        this.saveGame();
                        // saveGame runs first, so the record store holds the current state before
                        // the midlet exits.
                        this.midlet.QuitApp();
                        break;
                    case -5:
                    case KEY_NUM5:
                        switch(this.buttonIndex) {
                            case 0:
                                this.prepareState(7, -1);
                                this.screenState = 7;
                                break;
                            case 1:
                                if (this.lives <= 0) {
                                    this.prepareState(4, 41);
                                    this.subState = 41;
                                } else {
                                    --this.lives;
                                    if (this.lives < 0) {
                                        this.lives = 0;
                                    }

                                    this.lifeFlying = true;
                                    // The flying life starts at the last full life icon drawn,
                                    // whose position drawLives records in lastLifeX/lastLifeY.
                                    this.lifeX = this.lastLifeX;
                                    this.lifeY = this.lastLifeY;
                                }
                                break;
                            default:
                                break;
                        }

                        return;
                    case -2:
                    case -1:
                        this.buttonIndex = this.buttonIndex == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                switch(key) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        this.prepareState(4, 4);
                        this.subState = 4;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirm on an upgrade row checks coins and the level cap, applies the effect, charges the
     * price and raises it. Confirm on play resets and starts a round, and confirm on back returns
     * to the lives screen. Every confirm ends with saveUpgrades, including those on the two
     * buttons.
     */
    private void handleUpgradeKey(int key) {
        switch(key) {
            case -6:
            case -5:
            case KEY_NUM5:
                if (this.upgradeSelection < upgradeValues.length) {
                    if (this.coins < this.upgradeCosts[this.upgradeSelection]) {
                        this.showAlert("Little Birdy", texts[28]);
                        return;
                    }

                    if (this.upgradeLevels[this.upgradeSelection] >= 100) {
                        return;
                    }
                }

                switch(this.upgradeSelection) {
                    // Each purchase changes one effect: damage per hit drops by 5 (33 to 28),
                    // shield rises by 5, the booster interval shortens by 50 (500 to 450) and
                    // points per coin rise by 5 (5 to 10).
                    case 0:
                        upgradeValues[this.upgradeSelection] -= 5;
                        this.coins -= this.upgradeCosts[this.upgradeSelection];
                        this.upgradeLevels[this.upgradeSelection] += 20;
                        break;
                    case 1:
                        upgradeValues[this.upgradeSelection] += 5;
                        this.coins -= this.upgradeCosts[this.upgradeSelection];
                        this.upgradeLevels[this.upgradeSelection] += 20;
                        break;
                    case 2:
                        upgradeValues[this.upgradeSelection] -= 50;
                        this.coins -= this.upgradeCosts[this.upgradeSelection];
                        this.upgradeLevels[this.upgradeSelection] += 15;
                        break;
                    case 3:
                        upgradeValues[this.upgradeSelection] += 5;
                        this.coins -= this.upgradeCosts[this.upgradeSelection];
                        this.upgradeLevels[this.upgradeSelection] += 15;
                        break;
                    case 4:
                        // Clearing gameBackground makes prepareState(6, 10) load it again for the
                        // new round.
                        gameBackground = null;
                        this.resetGame();
                        this.prepareState(6, 10);
                        this.screenState = 6;
                        this.subState = 10;
                        break;
                    case 5:
                        // The only path into this screen spends a life, so backing out returns it,
                        // capped at 5.
                        ++this.lives;
                        if (this.lives > 5) {
                            this.lives = 5;
                        }

                        this.finishRound(false);
                        break;
                    default:
                        break;
                }

                // The price rises by 20% after it is paid. For example, cost 20 deducts 20 coins
                // and the next purchase then costs 24.
                if (this.upgradeSelection < upgradeValues.length) {
                    // Integer arithmetic rounds each increase down: 24 becomes 24 + 4 = 28, and
                    // any price below 5 never rises.
                    this.upgradeCosts[this.upgradeSelection] += this.upgradeCosts[this.upgradeSelection] * 20 / 100;
                }

                this.saveUpgrades();
                break;
            case -4:
                --this.upgradeSelection;
                if (this.upgradeSelection < 0) {
                    this.upgradeSelection = 5;
                }
                break;
            case -3:
                ++this.upgradeSelection;
                if (this.upgradeSelection > 5) {
                    this.upgradeSelection = 0;
                }
                break;
            case -2:
            case -1:
                // From any upgrade row this jumps to the play button; after that it toggles
                // between play and back.
                this.upgradeSelection = this.upgradeSelection == 4 ? 5 : 4;
                break;
            default:
                break;
        }
    }

    /**
     * During play, -7 pauses, -6 leaves to the lives screen without banking the round's coins, and
     * the action keys set actionHeld. In pause, -7 resumes. At game over, confirm saves both
     * records and returns to the lives screen without regenerating the table.
     */
    private void handleGameKey(int key) {
        switch(this.subState) {
            case 10:
                switch(key) {
                    case -7:
                        this.prepareState(20, -1);
                        this.subState = 20;
                        break;
                    case -6:
                        this.prepareState(4, 4);
                        this.subState = 4;
                        this.screenState = 4;
                        break;
                    case -5:
                    case -1:
                    case KEY_NUM5:
                        this.actionHeld = true;
                        break;
                    case KEY_NUM7:
                        this.soundToggle = !this.soundToggle;
                        --this.lives;
                        if (this.lives < 0) {
                            this.lives = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch(key) {
                    case -7:
                        this.subState = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch(key) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        this.saveGame();
                        this.saveUpgrades();
                        this.finishRound(false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Discards one value and then drops the sign bit with an unsigned shift, so the result is in 0
     * to bound-1; bound must be positive.
     */
    public static int randomIndex(int bound) {
        random.nextInt();
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Returns min plus a random offset below range; range must be non-zero.
     */
    public static int randomRange(int min, int range) {
        return min + Math.abs(random.nextInt()) % range;
    }

    public final void hideNotify() {
    }

    /**
     * Called when the canvas returns to the foreground, and also by sizeChanged when the normal
     * size comes back.
     */
    public final void showNotify() {
        // Returning to the foreground during play lands on the lives screen, with its own buttons
        // and the left one selected, rather than resuming the action mid-flight.
        if (this.subState == 10) {
            this.prepareState(4, 4);
            this.screenState = 4;
            this.subState = 4;
            this.buttonIndex = 0;
        }

    }

    /**
     * Coins spawn as a row only when no coin is active and spawnDelay has been set back to 30 by a
     * background wrap. Active coins are then tested against the player, moved relative to the
     * player's position and drawn.
     */
    private void drawCoins(Graphics graphics) {
        this.allCoinsIdle = true;

        int i;
        for(i = 0; i < this.coinSprites.length; ++i) {
            if (this.coinSprites[i] != null && this.coinSprites[i].active) {
                this.allCoinsIdle = false;
                break;
            }
        }

        if (this.allCoinsIdle && this.spawnDelay == 30) {
            Coin.spawnRow(this.coinSprites, this.player.boosterDropped);
            this.spawnDelay = 0;
        }

        for(i = 0; i < this.coinSprites.length; ++i) {
            if (this.coinSprites[i] != null && this.coinSprites[i].active) {
                // A coin counts once. collected blocks repeat hits while its launch animation
                // plays, and each pickup adds upgradeValues[3] to the score and one to roundCoins.
                if (Bird.isAlive() && !this.coinSprites[i].collected && intersects(this.coinSprites[i].x, this.coinSprites[i].y, Coin.frameWidth, Coin.frameHeight, this.player.x, this.player.y, Bird.frameWidth, Bird.frameHeight)) {
                    this.coinSprites[i].launch();
                    // The coin's order and the inverted upgradeMaxed flag are passed to the
                    // player's showBonus on each pickup.
                    this.player.showBonus(this.coinSprites[i].order, !this.upgradeMaxed);
                    this.score += upgradeValues[3];
                    ++this.roundCoins;
                }

                this.coinSprites[i].update(this.player.x - 5, this.player.y, this.player.boosterDropped);
                this.coinSprites[i].draw(graphics);
            }
        }

    }

    /**
     * Writes a single record in a fixed order: best score, lives, language selection, sound flag,
     * languageChosen flag and the score-table timestamp. loadGame reads the same fields back in
     * the same order, so both methods must change together. Record ID 1 is assumed to be the first
     * one added.
     */
    public final void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("LBData", true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(os);
            out.writeInt(this.bestScore);
            out.writeInt(this.lives);
            out.writeInt(this.menuSelection);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.languageChosen);
            out.writeLong(this.highScoresTime);
            System.out.println("saveGame " + this.bestScore);
            byte[] regData = os.toByteArray();
            // An empty store gets its first record added; after that, record 1 is overwritten in
            // place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(regData, 0, regData.length);
            } else {
                rs.setRecord(1, regData, 0, regData.length);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening with create set to true makes an empty store on first run, and that is how defaults
     * are detected. Any exception is printed, and the fields set before it keep their values.
     */
    private void loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("LBData", true);
            if (rs.getNumRecords() == 0) {
                this.bestScore = 0;
                // A fresh install starts with 3 lives, language 0, and a high-score time of -1 so
                // the first high-score table gets generated.
                this.lives = 3;
                this.menuSelection = 0;
                this.languageIndex = this.menuSelection;
                this.soundOn = true;
                this.languageChosen = false;
                this.highScoresTime = -1L;
            } else {
                byte[] record = rs.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(stream);
                this.bestScore = dataStream.readInt();
                this.lives = dataStream.readInt();
                this.menuSelection = dataStream.readInt();
                this.soundOn = dataStream.readBoolean();
                this.languageChosen = dataStream.readBoolean();
                this.highScoresTime = dataStream.readLong();
                // languageIndex is restored from the saved menu selection, because the language
                // itself is not stored separately.
                this.languageIndex = this.menuSelection;
                System.out.println("saveGame " + this.bestScore);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes 13 ints: the four prices, the four effect values, the four levels and then the coin
     * total. loadUpgrades depends on this exact order and these array lengths.
     */
    private void saveUpgrades() {
        try {
            RecordStore rs = RecordStore.openRecordStore("LBUpgradeRMS", true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(os);

            int i;
            for(i = 0; i < this.upgradeCosts.length; ++i) {
                out.writeInt(this.upgradeCosts[i]);
            }

            for(i = 0; i < upgradeValues.length; ++i) {
                out.writeInt(upgradeValues[i]);
            }

            for(i = 0; i < this.upgradeLevels.length; ++i) {
                out.writeInt(this.upgradeLevels[i]);
            }

            out.writeInt(this.coins);
            System.out.println("save upgrade data " + this.coins);
            byte[] upgradeData = os.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(upgradeData, 0, upgradeData.length);
            } else {
                rs.setRecord(1, upgradeData, 0, upgradeData.length);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh store gets the default prices, levels and effects, and coins keeps its field default
     * of 0. Otherwise all four-element arrays are rebuilt and filled in the order saveUpgrades
     * wrote them.
     */
    private void loadUpgrades() {
        try {
            RecordStore rs = RecordStore.openRecordStore("LBUpgradeRMS", true);
            if (rs.getNumRecords() == 0) {
                this.upgradeCosts = new int[]{20, 20, 20, 20};
                this.upgradeLevels = new int[]{15, 20, 15, 15};
                upgradeValues = new int[]{33, 10, 500, 5};
            } else {
                byte[] record = rs.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(stream);
                this.upgradeCosts = new int[4];
                upgradeValues = new int[4];
                this.upgradeLevels = new int[4];

                int i;
                for(i = 0; i < this.upgradeCosts.length; ++i) {
                    this.upgradeCosts[i] = dataStream.readInt();
                }

                for(i = 0; i < upgradeValues.length; ++i) {
                    upgradeValues[i] = dataStream.readInt();
                }

                for(i = 0; i < this.upgradeLevels.length; ++i) {
                    this.upgradeLevels[i] = dataStream.readInt();
                }

                this.coins = dataStream.readInt();
                System.out.println("read upgrade data" + this.coins);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Picks a per-frame velocity toward the target; returns true once the target is reached
    private boolean steerTowards(int fromX, int fromY, int toX, int toY, int step) {
        // Picks a speed pattern from the ratio of the distances, scaled by step-1 (3 for step 4),
        // then signs it toward the target. Arrival means both remaining distances fit within the
        // last frame's speed, so the first call, with zero speed, reports arrival only at a
        // distance of zero. For example, from (20, 1) to (200, 215) at step 4: dx 180, dy 214, and
        // 180 > 21, so the speed is (6, 9), both positive.
        int scale = step == 1 ? step : step - 1;
        this.deltaX = Math.abs(fromX - toX);
        this.deltaY = Math.abs(fromY - toY);
        if (this.deltaX <= Math.abs(this.speedX * scale) && this.deltaY <= Math.abs(this.speedY * scale)) {
            return true;
        } else {
            this.speedX = 0;
            this.speedY = 0;
            if (this.deltaX == this.deltaY) {
                this.speedX = this.speedY = 3 * scale;
            } else if (this.deltaX > this.deltaY) {
                if (this.deltaY > this.deltaX / 10) {
                    this.speedX = 3 * scale;
                    this.speedY = 2 * scale;
                } else if (this.deltaY != 0) {
                    this.speedX = 4 * scale;
                    this.speedY = 1 * scale;
                } else {
                    this.speedX = 4 * scale;
                    this.speedY = 0 * scale;
                }
            } else if (this.deltaX > this.deltaY / 10) {
                this.speedY = 3 * scale;
                this.speedX = 2 * scale;
            } else if (this.deltaX != 0) {
                this.speedY = 4 * scale;
                this.speedX = 1 * scale;
            } else {
                this.speedY = 4 * scale;
                this.speedX = 0 * scale;
            }

            if (toX >= fromX && toY <= fromY) {
                this.speedX *= 1;
                this.speedY *= -1;
            } else if (toX >= fromX && toY >= fromY) {
                this.speedX *= 1;
                this.speedY *= 1;
            } else if (toX <= fromX && toY >= fromY) {
                this.speedX *= -1;
                this.speedY *= 1;
            } else if (toX <= fromX && toY <= fromY) {
                this.speedX *= -1;
                this.speedY *= -1;
            }

            return false;
        }
    }

    /**
     * Marks the language as chosen so later splashes skip the menu, refreshes the score table and
     * opens the lives screen with the next button focused. record is true only on the
     * language-confirm path, which is the only call that can regenerate the table.
     */
    private void finishRound(boolean record) {
        this.languageChosen = true;
        this.computeHighScores(record);
        this.prepareState(4, 4);
        this.buttonIndex = 1;
        this.subState = 4;
        this.screenState = 4;
    }

    private void computeHighScores(boolean force) {
        int value;
        // Regenerates the table when more than a week (in ms) has passed
        if (force && this.startDate.getTime() > this.highScoresTime + 604800000L) {
            // The table starts at 568, or at 190% of bestScore, and each of the five entries is
            // 10% below the one before it. For example, bestScore 200 gives 380, 342, 308, 278 and
            // 251.
            if (this.bestScore < 10) {
                value = 568;
            } else {
                value = this.bestScore + this.bestScore * 90 / 100;
            }

            for(int i = 0; i < this.highScoreCount; ++i) {
                this.highScores[i] = value;
                value -= value * 10 / 100;
            }
        }

        int i;
        for(i = 0; i < this.highScores.length; ++i) {
            this.sortedScores[i] = this.highScores[i];
        }

        // bestScore takes the extra sixth slot, and the insertion sort below orders all six from
        // highest to lowest.
        this.sortedScores[this.highScoreCount] = this.bestScore;

        for(i = 0; i < this.sortedScores.length; ++i) {
            int pos = i;
            value = this.sortedScores[i];

            while(pos > 0 && this.sortedScores[pos - 1] < value) {
                this.sortedScores[pos] = this.sortedScores[pos - 1];
                --pos;
            }

            this.sortedScores[pos] = value;
        }

    }

    private void updateCountdown() {
        this.nowTime = System.currentTimeMillis();
        // Lives refill one every 180 seconds. For example, 65 s after lastLifeTime this gives 180
        // - 65 = 115 s left, shown as "01:55". Once it reaches zero a life is added, and the clock
        // restarts only while lives stay at 5 or below.
        long remaining = 180L - (this.nowTime - this.lastLifeTime) / 1000L;
        if (remaining <= 0L) {
            ++this.lives;
            if (this.lives > 5) {
                this.lives = 5;
            } else {
                this.lastLifeTime = System.currentTimeMillis();
            }
        }

        // Clears the shared buffer and writes "0" followed by the minutes, which are at most 3.
        // Seconds get a leading zero, so 69 s shows as "01:09".
        this.countdownText.delete(0, this.countdownText.length());
        this.countdownText.append("0");
        this.countdownText.append(remaining / 60L);
        this.countdownText.append(":");
        long seconds = remaining % 60L;
        if (seconds < 10L) {
            this.countdownText.append("0");
        }

        this.countdownText.append(seconds);
    }

    /**
     * Splits the stream on '\n' into at most count lines and trims each one, which also removes a
     * trailing '\r'. The text after the last newline becomes the final entry. The reader uses the
     * platform default encoding, and on an IOException the lines read so far are kept while the
     * rest stay null.
     */
    private static String[] readLines(InputStream stream, int count) {
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        String[] lines = new String[count];

        try {
            InputStreamReader reader = new InputStreamReader(stream);

            int read;
            while((read = reader.read()) > -1) {
                if (read == '\n') {
                    lines[index++] = buffer.toString().trim();
                    buffer = new StringBuffer();
                } else {
                    buffer.append((char)read);
                }
            }

            reader.close();
            lines[index] = buffer.toString().trim();
        } catch (IOException e) {
            System.out.println("Error in readFileFromRes : " + e.toString());
        }

        return lines;
    }

    private void loadStrings(InputStream stream) {
        // 29 entries, because this class reads fixed slots 0 to 28 of the table.
        texts = readLines(stream, 29);
    }
}
