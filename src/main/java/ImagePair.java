import javax.microedition.lcdui.Image;

/**
 * Keeps neither image; the constructor only reads the first image's size.
 */
public final class ImagePair {    
    
    /*
     * Creates a new instance of ImagePair
     */
    public ImagePair(Image image0, Image image1){
        image0.getWidth();
        image0.getHeight();
    }
    
   
}
