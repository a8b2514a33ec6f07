/*
 * Shows a black boot screen with two centred lines of text, then hands over to scene 5; draw both
 * paints and counts frames, so init must reset the count before reuse.
 */
package st.menu;

import javax.microedition.lcdui.Graphics;

import app.sound.CanvasState;
import st.scene.SceneHost;

// Scene 7, the boot screen shown before anything is loaded; it then starts loading (scene 5)
public final class MenuScreen
{
    private final SceneHost host;
    private int ticks;

    public MenuScreen(SceneHost host)
    {
        this.host = host;
    }

    public void init()
    {
        ticks = 0;
    }

    public void draw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(CanvasState.font);
        g.drawString("云途互娱", 120, 140, 17);
        g.drawString("出品", 120, 140 + CanvasState.fontHeight + 4, 17);
        ticks++;
        // Leaves after the 30th draw, or on a key during draws 6 to 29; forcing ticks to 30 makes
        // later draws run past 30 and never switch again.
        if (ticks == 30 || (ticks > 5 && ticks < 30 && CanvasState.keyCode != CanvasState.NO_KEY))
        {
            ticks = 30;
            host.gotoScene(5);
        }
    }
}
