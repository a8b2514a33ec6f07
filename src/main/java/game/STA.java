/*
 * Drives the MIDlet life cycle. The first startApp builds the canvas, shows it and starts it,
 * while later calls only show it again. Pause goes to GameScreen, and destroy stops the canvas
 * before flushing.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.sound.CanvasState;

// The MIDlet: creates the game canvas once and forwards pause/exit
public final class STA extends MIDlet
{
    public static STA midlet;
    public static CanvasState canvas;

    protected void startApp()
    {
        // canvas doubles as the first-start flag, because startApp runs again after every resume.
        if (canvas == null)
        {
            midlet = this;
            canvas = new CanvasState();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        GameScreen.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.stop();
        }
        // flush runs even when no canvas was ever created.
        CanvasState.flush();
    }
}
