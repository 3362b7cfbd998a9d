import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An enemy of three kinds: kinds 0 and 1 fly left at 4 and 6 pixels per move, and kind 2 shows an
 * alert and then crosses to the right at 8.
 */
public final class Fly {
    //graphical elements
    public static Image flyImage1;
    public static Image flyImage2;
    public static Image obstacleImage;
    public static Image alertImage;
    //misc.
    public static int lastY = 0;
    public boolean active = false;
    public int x;
    public int y;
    public int width = 0;
    public int height = 0;
    private int kind;
    private Sprite sprite;
    private short alertTimer;
    private int frameTick = 0;
    
    /*
     * Creates a new instance of Fly
     */
    public Fly() {
        //reset fly data
        reset();
    }//end constructor
    
    /*
     * Reset fly data
     */
    public final void reset(){
        
        //generate random type
        kind = GameScreen.randomIndex(3);
        
        //random position along y-axis
        y = GameScreen.randomRange(flyImage1.getHeight() >> 1, 
                                   240 - flyImage1.getHeight());
        
        //keep distance from the previous position
        if(Math.abs(lastY - y) < flyImage1.getHeight()){
            
            if(y > lastY){
                
                //lower
                y = Math.min(lastY + flyImage1.getHeight() + 5, 240 - flyImage1.getHeight());
                
            }//end  if
            else{
                
                //higher
                y = Math.max(lastY - flyImage1.getHeight() - 5, flyImage1.getHeight() >> 1);
                
            }//end else
            
        }//end if
        
        lastY = y;
        
        //fly created and visible
        //visible - visible on screen
        active = true;
        //
        frameTick = 0;
        
        switch (kind) {
            case 0:
                //move horizontally
                x = 260;
                
                //set up sprite
                sprite = new Sprite(flyImage1, flyImage1.getWidth() / 3, flyImage1.getHeight());
                
                //set width and height
                width = sprite.getWidth();
                height = sprite.getHeight();
                
                break;
            case 1:
                //move horizontally
                x = 260;
                
                //set up sprite
                sprite = new Sprite(flyImage2, flyImage2.getWidth() / 3, flyImage2.getHeight());
                
                //set width and height
                width = sprite.getWidth();
                height = sprite.getHeight();
                
                break;
            case 2:
                
                //alert first
                //then move to right side
                alertTimer = 0;
                
                //set up sprite
                sprite = new Sprite(obstacleImage, obstacleImage.getWidth() / 3, obstacleImage.getHeight());
                
                //set width and height
                width = sprite.getWidth();
                height = sprite.getHeight();
                
                //start left of the screen
                x = -sprite.getWidth();
                
                break;
        }//end switch
        
        int[] drawSequence = {0, 1, 2};
        sprite.setFrameSequence(drawSequence);
        
    }//end reset()

    /*
     * Loads static shared graphical assets
     */
    public static void loadImages(){
        try {
            //Load fly images if not loaded yet
            if (flyImage1 == null) {
                flyImage1 = Image.createImage("/fly_1.png");
            }//end if
            
            if (flyImage2 == null) {
                flyImage2 = Image.createImage("/fly_2.png");
            }//end if
            
            if (obstacleImage == null) {
                obstacleImage = Image.createImage("/ostacle_fly.png");
            }//end if
            
            
            if (alertImage == null) {
                alertImage = Image.createImage("/alert.png");
            }//end if
            
        }//end try
        catch (IOException ex) {
            System.out.println("fly " + ex.toString());
        }//end catch
    }//end loadImages()
    
    /*
     * Draw graphical assets onscreen
     * @param g, Graphics context to draw onto
     */
    public final void draw(Graphics g){
        
        //determine which state the fly is at
        switch (kind){
            
            case 0:
            case 1:
                
                frameTick++;
                
                if (frameTick > 2){
                    
                    frameTick = 0;
                    sprite.nextFrame();
                    
                }//end if
                
                //set sprite graphics position
                sprite.setPosition(x, y);
                sprite.paint(g);

                break;
                
            case 2:
                
                alertTimer++;
                
                // The alert shows for draws 1 to 19; move starts only after the timer passes 20,
                // so the fly holds still for one draw.
                if(alertTimer < 20){
                    
                    g.drawImage(alertImage, 2, y, 0);
                    
                }//end if
                else{
                    
                    frameTick++;
                    
                    if (frameTick > 2){
                        
                        frameTick = 0;
                        sprite.nextFrame();
                        
                    }//end if
                    
                    //set sprite graphics position
                    sprite.setPosition(x, y);
                    sprite.paint(g);
                    
                }//end else
                
                break;

        }//end switch
        
        
        
    }//end draw()
    
    /*
     * Move fly graphical assets, update physics
     */
    public final void move(){
        
        switch (kind){
            
            case 0:
                
                x -= 4;
                
                //if flies off screen
                if(x < -sprite.getWidth()){
                    
                    active = false;
                    
                }//end if
                
                break;
                
            case 1:
                
                x -= 6;
                
                //if flies off screen
                if(x < -sprite.getWidth()){
                    
                    active = false;
                    
                }//end if
                
                break;
                
            case 2:
                
                //alert timer exceeded interval
                if(alertTimer > 20){
                    
                    x += 8;
                    
                    // Kind 2 ends once x passes 260 plus the sprite width.
                    if(x > 260 + sprite.getWidth()){
                        
                        active = false;
                        
                    }//end if
                    
                }//end if
                
                break;
            
        }//end switch
        
    }//end move()
    
}//end class
