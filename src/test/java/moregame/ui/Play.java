package moregame.ui;

import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

import app.sound.CanvasState;
import app.sound.Harness;
import app.sound.MessageDialog;
import game.GameScreen;
import game.STA;

// Test helper for the online and purchase tests: brings the shared game to the main menu, steps frames while
// recording the text they draw, and waits (bounded) for the stand-ins' asynchronous answers
public final class Play extends Graphics
{
    /**
     * The harness screen's Graphics; rec forwards every call to it.
     */
    private static Graphics real;
    private static final Play rec = new Play();
    /**
     * One buffer for all frames, each string followed by a newline; frame() clears it, so only one
     * frame can be recorded at a time.
     */
    private static final StringBuffer text = new StringBuffer();
    // the URLs the game asked the platform to open, and how often it asked to exit (neither is carried out:
    // the game keeps running in this JVM)
    static final Vector<String> urls = new Vector<String>();
    static int exits;
    private static MIDletContext ended;

    static GameScreen game()
    {
        return STA.canvas.screen;
    }

    // boots the game if no test has (boot screen and sound prompt wait for the left soft key) up to the title,
    // then the main menu 85
    public static GameScreen menu() throws Exception
    {
        Harness.start();
        resume();
        real = Harness.screen.getGraphics();
        final MicroEmulator emu = MIDletBridge.getMicroEmulator();
        // Wrapped once per JVM: later calls find the proxy and leave it, and the lambda forwards
        // to the emulator captured before wrapping.
        if (!Proxy.isProxyClass(emu.getClass()))
        {
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Play.class.getClassLoader(), new Class[] { MicroEmulator.class },
                (p, m, a) ->
                {
                    if (m.getName().equals("platformRequest"))
                    {
                        urls.add((String) a[0]);
                        // FALSE tells the MIDlet it need not exit for the request; nothing is
                        // opened.
                        return Boolean.FALSE;
                    }
                    if (m.getName().equals("notifyDestroyed"))
                    {
                        exits++;
                        return null;
                    }
                    if (m.getName().equals("destroyMIDletContext"))
                    {
                        // MIDletBridge drops the MIDlet's context after this call: it is put back before the next frame
                        ended = (MIDletContext) a[0];
                        return null;
                    }
                    // Every other call goes to the wrapped emulator unchanged.
                    return m.invoke(emu, a);
                }));
        }
        // At most 3000 frames of boot: until the challenge screen exists and the scene is past 1
        // to 7.
        for (int i = 0; i < 3000 && (GameScreen.rankView == null || GameScreen.sceneId >= 1 && GameScreen.sceneId <= 7); i++)
        {
            // Scenes 7 and 4 wait for the left soft key, pressed on every 40th frame (frames 39,
            // 79, ...).
            if ((GameScreen.sceneId == 7 || GameScreen.sceneId == 4) && i % 40 == 39)
            {
                Harness.press(-6);
            }
            Harness.frame();
            Thread.sleep(1);
        }
        // An earlier test may have left the canvas hidden and paused; show plus the left soft key
        // resumes it.
        if (CanvasState.paused)
        {
            Harness.show();
            Harness.press(-6);
        }
        // Any dialog left open by an earlier test is closed before the jump to the menu.
        MessageDialog.close();
        CanvasState.setKeyLock(true);
        game().gotoScene(85);
        if (!Harness.until(85, 50))
        {
            throw new AssertionError("main menu not reached, scene " + GameScreen.sceneId);
        }
        // Five more frames let the menu settle before the caller starts pressing keys.
        for (int i = 0; i < 5; i++)
        {
            Harness.frame();
        }
        return game();
    }

    /**
     * Puts back the context dropped by destroyMIDletContext, at most once, so the next frame runs
     * with the MIDlet registered again.
     */
    private static void resume()
    {
        if (ended != null)
        {
            MIDletBridge.registerMIDletContext(ended);
            ended = null;
        }
    }

    // one frame on the display's event thread, as the canvas thread's repaint runs it: in turn with the
    // stand-ins' answers, which come through callSerially; returns the strings it drew
    public static String frame()
    {
        resume();
        text.setLength(0);
        // A holder the lambda can write, so a failure inside paint comes back to the test thread.
        Throwable[] fail = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(STA.midlet).callSerially(() ->
        {
            try
            {
                // Runs in turn with the answers queued through callSerially, never at the same
                // time.
                STA.canvas.paint(rec);
            }
            catch (Throwable t)
            {
                fail[0] = t;
            }
            done.countDown();
        });
        try
        {
            // A frame not finished within 5 seconds is not an error: the text drawn so far is
            // returned.
            done.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            fail[0] = e;
        }
        if (fail[0] != null)
        {
            // Assertion errors raised in paint arrive wrapped in RuntimeException.
            throw new RuntimeException(fail[0]);
        }
        return text.toString();
    }

    // steps frames (with small sleeps for the stand-ins' threads) until the condition holds; false after ms
    static boolean waitFor(BooleanSupplier c, long ms) throws InterruptedException
    {
        // The condition is checked before any frame, so one that already holds returns at once
        // without drawing.
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            frame();
            Thread.sleep(10);
        }
        return true;
    }

    // steps frames until a frame draws s; false after ms
    public static boolean shows(String s, long ms) throws InterruptedException
    {
        // The condition draws its own frame and waitFor draws one more between checks, so each
        // round steps two frames and only the first is searched.
        return waitFor(() -> frame().indexOf(s) >= 0, ms);
    }

    // Graphics: records the strings drawn and draws everything on the harness screen
    public void drawString(String s, int x, int y, int a) { text.append(s).append('\n'); real.drawString(s, x, y, a); }
    public void clipRect(int x, int y, int w, int h) { real.clipRect(x, y, w, h); }
    public void setClip(int x, int y, int w, int h) { real.setClip(x, y, w, h); }
    public int getClipX() { return real.getClipX(); }
    public int getClipY() { return real.getClipY(); }
    public int getClipWidth() { return real.getClipWidth(); }
    public int getClipHeight() { return real.getClipHeight(); }
    public void translate(int x, int y) { real.translate(x, y); }
    public int getTranslateX() { return real.getTranslateX(); }
    public int getTranslateY() { return real.getTranslateY(); }
    public void setColor(int c) { real.setColor(c); }
    public void setColor(int r, int g, int b) { real.setColor(r, g, b); }
    public int getColor() { return real.getColor(); }
    public int getRedComponent() { return real.getRedComponent(); }
    public int getGreenComponent() { return real.getGreenComponent(); }
    public int getBlueComponent() { return real.getBlueComponent(); }
    public void setGrayScale(int v) { real.setGrayScale(v); }
    public int getGrayScale() { return real.getGrayScale(); }
    public void setFont(Font f) { real.setFont(f); }
    public Font getFont() { return real.getFont(); }
    public void setStrokeStyle(int s) { real.setStrokeStyle(s); }
    public int getStrokeStyle() { return real.getStrokeStyle(); }
    public int getDisplayColor(int c) { return real.getDisplayColor(c); }
    public void drawLine(int a, int b, int c, int d) { real.drawLine(a, b, c, d); }
    public void drawRect(int a, int b, int c, int d) { real.drawRect(a, b, c, d); }
    public void fillRect(int a, int b, int c, int d) { real.fillRect(a, b, c, d); }
    public void drawRoundRect(int a, int b, int c, int d, int e, int f) { real.drawRoundRect(a, b, c, d, e, f); }
    public void fillRoundRect(int a, int b, int c, int d, int e, int f) { real.fillRoundRect(a, b, c, d, e, f); }
    public void drawArc(int a, int b, int c, int d, int e, int f) { real.drawArc(a, b, c, d, e, f); }
    public void fillArc(int a, int b, int c, int d, int e, int f) { real.fillArc(a, b, c, d, e, f); }
    public void fillTriangle(int a, int b, int c, int d, int e, int f) { real.fillTriangle(a, b, c, d, e, f); }
    public void drawImage(Image i, int x, int y, int a) { real.drawImage(i, x, y, a); }
    public void drawRegion(Image i, int a, int b, int c, int d, int t, int x, int y, int n) { real.drawRegion(i, a, b, c, d, t, x, y, n); }
    public void drawRGB(int[] r, int o, int s, int x, int y, int w, int h, boolean p) { real.drawRGB(r, o, s, x, y, w, h, p); }
    public void copyArea(int a, int b, int c, int d, int e, int f, int n) { real.copyArea(a, b, c, d, e, f, n); }
}
