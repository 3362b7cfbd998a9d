import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
*  Bird models the character Birdy.  It controls when to flap wings, 
*  how to move, picking up boosters, detecting collisions with enemies
*  or obstacles, etc.
 */
public final class Bird {

    //bird states
    private static final short STATE_ALIVE = 11;
    private static final short STATE_DAMAGED = 12;
    private static final short STATE_BOOSTED = 13;
    private static final short STATE_DEAD = 14;
    //Bird width and height
    public static int frameWidth;
    public static int frameHeight;
    //animation
    private static final int FREEZE_FRAME_INTERVAL = 10;
    private static final int UPDATE_FRAME_INTERVAL = 2;
    //
    public int x;
    public int y;
    private static Image birdImage;
    public Sprite sprite;
    //
    private static Image starImage;
    public int starFrame = 0;
    public int starX;
    public int starY;
    public int bonusScore;
    //
    public int animTick = 0;
    /**
     * State is static, so every Bird instance shares it, and isAlive reads it without an instance.
     */
    private static short state = STATE_ALIVE;
    private int groundY;
    /**
     * dropSpeed and moveStep stay 0 until loadImages runs, so a bird made earlier neither falls
     * nor moves.
     */
    private static byte dropSpeed;
    public static byte moveStep;
    public int health;
    public boolean moving = false;
    public Booster booster;
    public boolean boosterDropped;
    //
    public boolean dead;
    public boolean showStar;
    public boolean showScore;
    public boolean frozen = false;
    
    /**
     * Needs loadImages first; reset builds the sprite from birdImage and frameWidth/frameHeight.
     */
    public Bird() {
        reset();
    }

    
    /*
     * Reset Bird data
     */
    public final void reset(){

        //bird x-position - constant
        x = 86;
        //bird y-position
        y = 240 - frameHeight;
        //get flying sprite, 3 frames
        sprite = new Sprite(birdImage, frameWidth, frameHeight);
        // Three frames wide, matching the divide by 3 in loadImages.
        int[] frameSequence = {0, 1, 2};
        sprite.setFrameSequence(frameSequence);

        state = STATE_ALIVE;
        frozen = false;
        moving = true;
        dead = false;
        boosterDropped = false;
        showStar = false;

        //lower limit for downward movement
        groundY = 240 - frameHeight;
        health = 100;

        //
        starFrame = 0;
        starX = 0;
        starY = 0;
        bonusScore = 0;
        //
        animTick = 0;

    }//end reset()

    /*
     * Load graphical elements
     */
    public static void loadImages(){

        try {
            
            if(birdImage == null)
                birdImage = Image.createImage("/bird.png");

            if(starImage == null)
                starImage = Image.createImage("/star.png");

            // The sheet holds three frames side by side; for example a 96-pixel-wide sheet gives
            // 32-pixel frames.
            frameWidth = birdImage.getWidth() / 3;
            frameHeight = birdImage.getHeight();

            dropSpeed = 7;
            moveStep = 4;

        }//end try
        catch (IOException ex) {
            System.out.println("Birdy Init : " + ex.toString());
        }//end catch

    }//end loadImages()

    /*
     * Draw Bird graphical elements onto the screen
     * @param g, graphics context to draw on
     */
    public final void draw(Graphics g){
        
        //draw the current bird state
        switch (state) {
            case STATE_ALIVE:       
                
                // Advances one frame on every third draw, since the counter has to pass 2 before
                // it resets.
                animTick++;

                if (animTick > UPDATE_FRAME_INTERVAL) {

                    animTick = 0;
                    sprite.nextFrame();

                }//end if

                sprite.setTransform(Sprite.TRANS_NONE);
                sprite.setPosition(x, y);
                sprite.paint(g);

                break;
                
            // Lasts FREEZE_FRAME_INTERVAL + 1 draws, then returns to alive; collides ignores the
            // bird in the meantime.
            case STATE_DAMAGED:

                animTick++;

                //damaged state ends after the freeze interval
                if (animTick > FREEZE_FRAME_INTERVAL){

                    animTick = 0;
                    state = STATE_ALIVE;

                }//end if

                //blink: draw only every other tick
                if (animTick % 2 == 0){
                    break;
                }
                else{
                    sprite.setPosition(x, y);
                    sprite.paint(g);
                }

                break;
            case STATE_BOOSTED:

                // booster must already be set through collectBooster, or this throws.
                booster.draw(g);

                animTick++;
                if (animTick > UPDATE_FRAME_INTERVAL){

                    animTick = 0;
                    sprite.nextFrame();

                }

                sprite.setTransform(Sprite.TRANS_NONE);
                sprite.setPosition(x, y);
                sprite.paint(g);

                break;

            case STATE_DEAD:

                sprite.setFrame(0);
                // A dead bird is drawn on frame 0, flipped upside down.
                sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                sprite.setPosition(x, y);
                sprite.paint(g);

                break;

        }//end switch

        if(showStar){

            starFrame++;

            // The star shows for three draws after showBonus, when starFrame is 1, 2 and 3.
            if(starFrame > 2){
                showStar = false;
            }

            g.drawImage(starImage, starX + frameWidth, starY +
            frameHeight / 4, 0);

            if(showScore) {
                g.setColor(255, 255, 255);
                g.drawString("+"+bonusScore, starX + frameWidth,
                starY + frameHeight / 4 + starImage.getHeight(),
                0);
            }
        }//end if

    }//end draw()

    /*
     * Update Bird state, animation, etc.
     */
    public final void update(boolean isTouching){

        switch (state) {
            // Alive and damaged share the same movement and the health check.
            case STATE_ALIVE:
                                
            case STATE_DAMAGED:

                //bird will move up/down the screen
                moveVertical(isTouching);

                if(health <= 0){

                    state = STATE_DEAD;

                }//end if

                break;

            case STATE_BOOSTED:

                moveVertical(isTouching);

                booster.move(x, y);
                
                // When the booster runs out, the bird returns to the alive state and clears the
                // dropped flag.
                if(!booster.active){
                    state = STATE_ALIVE;
                    boosterDropped = false;
                }//end if

                break;
            case STATE_DEAD:
                                
                y += dropSpeed;
                
                //FALL TO GROUND
                if(y >= 240 - frameHeight){

                    y = 240 - frameHeight;
                    dead = true;
                }//end if
                
                break;

        }//end switch

    }//end update()

    /**
     * Falls when untouched and rises when touched, clamped between Coin.frameHeight at the top and
     * groundY at the bottom.
     */
    private void moveVertical(boolean isTouching){
        
        if(!isTouching){

            if(moving){

                if(!frozen){
                    y += moveStep;
                    
                    //reach ground
                    if((y >= groundY) && moving){
                        
                        if(!frozen){
                            y = groundY;
                            return;
                        }
                    }

                }

            }

        }

        else{

            if(moving) {
                if(!frozen) {
                    y -= moveStep;
                    
                    //if going too far up
                    if(y <= Coin.frameHeight){
                        y = Coin.frameHeight;
                        return;
                    }//end if

                }

            }

        }


    }//end moveVertical()

    /*
     * Check if a booster has been acquired
     */
    public final void collectBooster(Booster b){

        //booster object is passed, inspected
        //bird's state flags, variables set
        this.booster = b;

        // Kinds 0 and 2 switch to the boosted state; kinds 1 and 3 heal by 50, capped at 100.
        switch (booster.kind) {
            case 0:
                //set the bird to shielded state
                state = STATE_BOOSTED;
                break;
            case 1:
                health += 50;
                //max health = 100
                if (health > 100)
                    health = 100;
                break;
            case 2:
                boosterDropped = true;
                state = STATE_BOOSTED;
                break;
            case 3:
                health += 50;
                //max health = 100
                if (health > 100)
                    health = 100;
         
                break;

        }//end switch


        //start the booster pick up animation
        booster.attach();

    }//end collectBooster()

    /*
     * Check if the Bird is still alive
     * @return isAlive, is the bird alive
     */
    public static boolean isAlive(){

        boolean isAlive = false;

        // Any state other than dead counts as alive, including damaged and boosted.
        if(state != STATE_DEAD)
            isAlive = true;

        return isAlive;

    }//end isAlive()

    public final void showBonus(int scoreMod, boolean show){
        //
        bonusScore = scoreMod;
        showScore = show;
        //
        showStar = true;
        starFrame = 0;
        starX = x;
        starY = y;
    }//end showBonus()

    /*
     * Object collision test with bird
     * @return boolean collided, collision occured
     */
    public final boolean collides(int bx, int by, int bw, int bh){

        //did the bird collide
        boolean collided = false;
        //only check a bird in the normal state
        if(state == STATE_ALIVE){

            //check against bird region
            collided = overlaps(bx, by, bw, bh,
                                x, y, frameWidth, frameHeight);

            //set bird state to damage
            if(collided == true)
                state = STATE_DAMAGED;

        }//end if

        return collided;

    }//end collides()

    /*
     * Check if two regions overlap
     * @param x1, left dimension of region#1
     * @param y1, top dimension of region#1
     * @param w1, width of region#1
     * @param h1, height of region#1
     * @param x2, left dimension of region#2
     * @param y2, top dimension of region#2
     * @param w2, width of region#2
     * @param h2, height of region#2
     * @return boolean overlap, the two regions overlap
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1,
                                    int x2, int y2, int w2, int h2){

        //Initially, set result of test for no overlap
        boolean overlap = false;

        //Test for overlapping areas
        if(((x2 >= x1) && (x2 < x1 + w1)) || ((x1 >= x2) && (x1 < x2 + w2))) {

            //X positions overlap, test Y positions
            if(((y2 >= y1) && (y2 < y1 + h1)) || ((y1 >= y2) && (y1 < y2 + h2))) {

                overlap = true;

            }//end nested if

        }//end if

        return overlap;

    }//end overlaps()

}//end class
