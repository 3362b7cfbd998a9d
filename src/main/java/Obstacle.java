import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling ground obstacle that moves left and stops being visible once it has fully left the
 * screen.
 */
public final class Obstacle {
    
    //static variable - Obstacle objects share
    //these variables
    public static Image treeImage;
    
    public boolean visible = false;
    public int x;
    public int y;
    public int type;
    public int variant;
    public int width = 0;
    public int height = 0;
    private Image image;
    
    /*
     * Creates a new instance of Obstacle
     */
    public Obstacle() {
        //setup obstacle
        setup();
    }//end constructor
    
    /*
     * Setup obstacle
     */
    public final void setup(){
        
        //obstacle created and visible
        //visible - visible on screen
        visible = true;
     
        //randomly pick an obstacle type
        type = GameScreen.randomIndex(3); 
        
        switch (type) {
            case 0:       
            case 1:
            case 2:
                
                //single variant
                this.variant = 0;
                
                switch(variant){
                    case 0:
                        image = treeImage;
                        break;
                    case 1:
                }//end switch
                
                //top of obstacle
                x = 260;
                y = 240 - image.getHeight();
                
                break;
            default:
                break;

        }//end switch
        
        //image, width, height, for collision checks
        width = image.getWidth();
        height = image.getHeight();
    }//end setup()
    
    /*
     * Loads static graphical elements for all obstacles
     */
    public static void loadImages(){
        try {
            //Load tree image if not loaded yet
            if (treeImage == null) {
                treeImage = Image.createImage("/tree_1.png");
            }//end if
        }//end try
        catch (IOException ex) {
            System.out.println("obstacle " + ex.toString());
        }//end catch
    }//end method
    
    /*
     * Draw graphical template for obstacles
     * @param g, Graphics context to draw onto
     */
    public final void draw(Graphics g){

        switch (type) {
            case 0:       
            case 1:
            case 2:
                
                g.drawImage(image, x, y, 0);
                
               break;
            default:
                break;

        }//end switch
        
    }//end draw()
    
    /*
     * Moves obstacle
     */
    public final void move(){
        
        switch (type){
            case 0:
            case 1:
            case 2:
                
                // Moves 8 pixels per call, faster than every other scrolling object in these
                // files.
                x -= 8;
                
                break;
            default:
                break;

        }//end switch

        // Uses the full image width so the obstacle is hidden only once its right edge has passed
        // x = 0.
        if(x < -image.getWidth())
        //if moved past the left edge of the screen
        {
            visible = false;
        }//end if

    }//end move()
}//end class
