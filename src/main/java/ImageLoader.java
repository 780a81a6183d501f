import javax.microedition.lcdui.Image;

/**
 * Loads the PNG images of the jar by name.
 */
public class ImageLoader {
    /**
     * Returns the image "/" + name + ".png", or null when it is missing or cannot be read.
     */
    public Image load(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Throwable e) {
            return null;
        }
    }
}
