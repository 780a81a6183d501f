/*
 * Contract for a scene: update, show, reset, render onto a Graphics, handle keys and set state.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    public void update();

    public void show();

    public void reset();

    public void render(Graphics graphics);

    public void handleKey(int key);

    public void setState(int state);
}
