/*
 * Starts the game. The first startApp builds the canvas, shows it and runs it on a new thread.
 * Later calls only show that same canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas once, shows it and starts its thread.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // The null check stops a resume from building a second canvas and loop thread.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
