import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Booster represents bonus items that the Bird can acquire
 * in the screen.  It encapsulates data and calculations
 * related to producing booster actions, movement, life cycle,
 * location, etc.
 */
public final class Booster {

    //static, booster graphical elements
    public static Image shieldImage;
    public static Image healthImage;
    public static Image powerImage;
    public static Image starImage;
    public boolean active;
    public int x;
    public int y;
    public int kind;
    private Image image;
    public int width;
    public int height;
    public boolean attached;
    public long pickupTime;
    public boolean falling;
    public int starX;
    public int starY;

    /*
     * Constructor sets default data 
     */
    public Booster(){

        //booster created, is not on screen
        active = false;

        //images, width, height, for collision checks
        width = 0;
        height = 0;

        //shield state
        attached = false;
        //
        pickupTime = 0;

        reset();

    }//end constructor

    /*
     * Reset Booster data
     */
    public final void reset(){

        //booster active
        active = true;
        //not yet acquired by Bird
        attached = false;

        //set booster type randomly
        kind = GameScreen.randomRange(0, 4);
        //set the image
        switch (kind) {

            case 0:
                image = shieldImage;
                break;

            case 1:
                image = healthImage;
                break;
            case 2:
                image = powerImage;
                break;

            case 3:
                image = healthImage;
                kind = 1;
                break;

        }//end switch

        //booster width and height, for collision
        width = image.getWidth();
        height = image.getHeight();
        //starting position
        x = 0;
        //
        y = GameScreen.randomRange(image.getHeight(),
                                   240 -
                                   (image.getHeight() << 1));

        falling = false;

        starX = 0;
        starY = 0;

    }//end reset()

    /*
     * Load booster images, called once for all booster objects
     */
    public static void loadImages(){

        try{
            //load images if they're not already loaded
            if(shieldImage == null)
                shieldImage = Image.createImage("/booster_shield.png");

            if(healthImage == null)
                healthImage = Image.createImage("/booster_health.png");
            
            if(powerImage == null)
                powerImage = Image.createImage("/booster_power.png");

            if(starImage == null)
                starImage = Image.createImage("/booster_star.png");

        }//end try
        catch (IOException ex) {
            System.out.println("booster " + ex.toString());
        }//end catch

    }//end loadImages()

    /*
     * Draw booster graphical elements
     * @param g, graphics context to draw on
     */
    public final void draw(Graphics g){

        if(active){

            //visible if active
            switch (kind) {

                case 0:
                case 2:
                // Kind 1 is hidden after pickup, while the other kinds keep drawing at the bird.
                case 3:

                    g.drawImage(image, x, y, 0);
                    break;

                case 1:

                    if(!attached)
                        g.drawImage(image, x, y, 0);

                    break;

            }//end switch

        }//end if

        //keep drawing
        if(attached && falling)
            g.drawImage(starImage, starX, starY, 0);

    }//end draw()

    /*
     * Move booster and end the cycle if necessary
     */
    public final void move(int xPos, int yPos){

        if(attached){

            if(falling)
                starY += 10;

            switch (kind){

                case 0:
                case 2:

                    x = xPos;
                    y = yPos;

                    if(starY > 240)
                        falling = false;

                    //booster runs out after its duration in seconds
                    if(System.currentTimeMillis() >=
                       pickupTime + GameScreen.upgradeValues[1] * 1000)
                    {
                        active = false;
                        attached = false;
                        return;
                    }//end if

                    break;

                case 1:
                case 3:

                    // Heals end once the falling star passes the bottom, at y = 240.
                    if(starY > 240){
                        falling = false;
                        active = false;
                        attached = false;
                    }

                    break;

            }//end switch

            return;
        }//end if

        //booster is not attached, move it
        switch (kind) {
            case 0:
            case 1:

            case 2:
            case 3:
                // Unattached boosters move right by 6 pixels and end once they pass x = 260.
                x += 6;
        }//end switch

        if(x > 260){
            active = false;
        }

    }//end move()

    /*
     * Attach the booster to the Bird, starting
     * the booster's cycle.  Some boosters cause
     * actions to occur to the Bird, others do not.
     */
    public final void attach(){

        switch (kind) {
            case 0:
            case 2:
            case 3:
                attached = true;
                pickupTime = System.currentTimeMillis();

                break;
            case 1:
                attached = true;
                break;
        }//end switch

        //attached
        falling = true;
        starX = x + width / 2;
        starY = y + height / 2;

    }//end attach()

}//end class
