import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A coin scrolls left, may steer into the bird, then after collection flies on to the shared
 * targetX/targetY.
 */
public final class Coin {
    //graphics
    public static Image coinsImage;
    //
    public static Image selectImage;
    //
    public static int frameWidth = 0;
    public static int frameHeight = 0;
    //
    public static int targetX = 0;
    public static int targetY = 0;
    //speed
    private static byte speed;
    //flags
    public boolean active = false;//item available
    public boolean collected = false;//item collected
    //position
    public int x;
    public int y;
    public int order = 0;
    //item state
    public int state = 0;
    //
    public Sprite sprite;
    //velocity
    public int dx = 0;
    public int dy = 0;
    public int velX = 0;
    public int velY = 0;
    private static Random random = new Random();

    /*
     * Creates a new instance of coin
     */

    public Coin() {
    }//end constructor

    /*
     * Load shared graphical assets
     */
    public static void loadImages() {

        try {

            if(coinsImage == null)
                coinsImage = Image.createImage("/coins_blink.png");

            if(selectImage == null)
                selectImage = Image.createImage("/coin_select.png");

            // The sheet holds seven frames side by side.
            frameWidth = coinsImage.getWidth() / 7;
            frameHeight = coinsImage.getHeight();

            speed = 3;

        }//end try

        catch (IOException ex) {

            System.out.println("coin image could not be loaded");

        }//end catch

    }//end loadImages()

    /*
     * Initialize objects data including setting sprite images
     */
    private void init(int time, int spawnX, int spawnY) {

        //position
        x = spawnX;
        y = spawnY;
        //View state
        active = true;
        //state before movement begins (idle)
        state = 11;
        //
        collected = false;
        //create sprite
        sprite = new Sprite(coinsImage, frameWidth, frameHeight);

    }//end init()

    /*
     * Draw coin graphical elements
     * @param g, graphics context for drawing
     */
    public final void draw(Graphics g){

        //flag to which image to show
        if(!collected){

            //coin not collected, show sprite
            //animate sprite
            sprite.nextFrame();
            sprite.setPosition(x, y);
            sprite.paint(g);

        }//end if
            //show highlighted select image
        else{

            //coin collected, show select coin image
            //using a regular image instead of sprite
            //(no need to animate it)
            g.drawImage(selectImage, x, y, 0);

        }//end else

    }//end drawCoin()

    /*
     * Coin update, position updated if necessary
     */
    public final void update(int targetX, int targetY, boolean canCollect){

        switch (state) {
                //idle: movement across screen occurs before collection
            case 11:

                //moving across screen

                x -= speed;

                //if coin goes off screen
                if(x < -frameWidth)
                    active = false;

                //Is ready for collection by the Bird.  Only "fly" towards the
                //Bird if this is a collect coin and the Bird will allow
                //collection.
                if (canCollect){

                    //direct vector to bird's portion of screen only
                    if(x > targetX){

                        // State 13 steers toward the bird; it is entered only while canCollect
                        // holds and the coin is still right of targetX.
                        state = 13;
                        return;
                    }
                }

                break;
                //collected: fly to the shared target position
            case 12:
                //calculate distance to target position
                //steering behaviour computes dx & dy if continue
                if(steer(x, y, Coin.targetX, Coin.targetY, speed) == true)
                    active = false;
                else{

                    x += velX;
                    y += velY;

                }//end if/else

                break;
                //flying towards the Bird
            case 13:

                //calculate distance to target position
                //steering behaviour computes dx & dy if continue
                if(canCollect){

                    //fly into bird
                    if(steer(x, y, targetX, targetY, speed) == true){
                        //coin reaches Bird
                        launch();
                    }
                    else{

                        x += velX;
                        y += velY;

                    }//end if/else

                }
                else{
                    state = 11;
                }
                
                break;

        }//end switch

    }//end update() - Coin

    /*
     * Coin reached the Bird and is collected.
     * Triggers the return journey of the coin.
     */
    public final void launch(){

        //continue to target after collect
        state = 12;
        collected = true;

    }//end launch()

    /*
     * Initializes Coin objects in array passed in
     * @param coins, array of coins that must be initialized
     */
    public static void spawnRow(Coin[] coins, boolean collect){

        //number of coins to create in horizontal row
        int numColCoins;
        //horizontal & vertical coin position
        int coinX;
        int spawnY;
        //current time, passed on to init()
        int time = 0;

        //
        //generate horizontal number of coins
        //from 1 to 4
        numColCoins = randomInt(4) + 1;
        //
        //get current game time
        time = (int) System.currentTimeMillis();
        // Rows spawn between one coin height from the top and four heights above 240.
        spawnY = GameScreen.randomRange(Coin.frameHeight,
                                        240 -
                                        (Coin.frameHeight << 2));

        for(int col = 0; col < numColCoins; col++){

            // Coins are spaced by frame width plus 5, starting from x = 260, so coins needs at
            // least 4 slots.
            coinX = 260 + (col * (frameWidth + 5));

            if(coins[col] == null) {
                coins[col] = new Coin();
            }

            coins[col].init(time, coinX, spawnY);

            //coin order
            coins[col].order = 5 + col;
            
            //if collect coin, let it fly
            //towards the Bird
            if(collect){
                coins[col].state = 13;
            }

        }//end loop
    
    }//end spawnRow()

    
    /** Steering behaviour law that moves the coin from the point
     *  (fromX, fromY) to the point (toX, toY), with a speed
     *  given by the param (absVel).
     *  @return true if the coin is near enough to the target
     */
    private boolean steer(int fromX, int fromY, int toX, int toY, int absVel){

        // With speed 3, absVel becomes 2, so the fastest axis step is 8 pixels.
        absVel = (absVel == 1 ? absVel : absVel-1);
        //difference in x coord & difference in y coord
        dx = Math.abs(fromX - toX);
        dy = Math.abs(fromY - toY);
        //check if they are too near
        if((dx <= Math.abs(velX*absVel)) && (dy <= Math.abs(velY*absVel))) {
            return true;
        }

        //else they aren't too near; keep tracking
        //reset old velocity
        velX = 0;
        velY = 0;

        if(dx == dy){
            velX = velY = absVel * 3;

        }
        else if(dx > dy){
            // The shorter axis gets a 3:2 ratio unless it is under a tenth of the longer one; then
            // 4:1, or 4:0 when it is exactly zero.
            if(dy > (dx / 10)){
                //delta dx has greater value than delta dy

                velX = absVel * 3;
                velY = absVel * 2;

            }
            else if (dy != 0){
                //delta dy has negligable value

                velX = absVel * 4;
                velY = absVel * 1;

            }
            else{

                velX = absVel * 4;
                velY = absVel * 0;
            }//end if/else

        }
        else{//dx < dy

            if(dx > (dy / 10)){
                //delta dy has greater value than delta dx

                velY = absVel * 3;
                velX = absVel * 2;

            }
            else if (dx != 0){
                //delta dx has negligable value

                velY = absVel * 4;
                velX = absVel * 1;

            }
            else{

                velY = absVel * 4;
                velX = absVel * 0;

            }//end if/else

        }//end if/else

        // Signs are picked per quadrant, and screen y grows downward, so a target above gives a
        // negative velY.
        if(toX >= fromX && toY <= fromY){

            velX = velX * 1;
            velY = velY * -1;

        }
        else if(toX >= fromX && toY >= fromY){

            velX = velX * 1;
            velY = velY * 1;

        }
        else if(toX <= fromX && toY >= fromY){

            velX = velX * -1;
            velY = velY * 1;

        }
        else if(toX <= fromX && toY <= fromY){

            velX = velX * -1;
            velY = velY * -1;

        }//end else if

        return false;

    }//end steer()

    
    private static int randomInt(int lim)
    {
        random.nextInt();
        // The unsigned shift keeps the value non-negative, so the result falls in 0..lim-1.
        return (random.nextInt() >>> 1) % lim;
    }

}//end class
