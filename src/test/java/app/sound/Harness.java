/*
 * Boots the game's MIDlet once inside a headless MicroEmulator, then takes over its loop: the
 * canvas thread is stopped and each test advances the game a frame at a time by painting onto a
 * 240x320 image it can sample. start must come first, since every other helper uses STA.canvas and
 * the image it sets up.
 */
package app.sound;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.GameScreen;
import game.STA;

// Starts the game in an in-process MicroEmulator without a UI (large device, the JAD's app properties,
// memory RMS), stops the canvas thread and steps frames onto an offscreen image.
public final class Harness
{
    static final String DEVICE = "org/microemu/device/large/device.xml";
    public static Image screen;
    private static Graphics g;

    public static synchronized CanvasState start() throws Exception
    {
        // Later calls return the running canvas, so all tests share one game and its state.
        if (STA.canvas != null)
        {
            return STA.canvas;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resource lookups go to the test classpath.
            public java.io.InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
            // Platform requests are refused by returning false.
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> args = new java.util.ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
            "--device", DEVICE, "--propertiesjad", "src/main/jad/sta.jad", "game.STA"));
        emulator.initParams(args, new DeviceEntry("Large device", null, DEVICE, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Polls for up to 500 x 10 ms = 5 s until the MIDlet has created its canvas.
        for (int i = 0; i < 500 && STA.canvas == null; i++)
        {
            Thread.sleep(10);
        }
        STA.canvas.stop();
        // Waiting three frame periods lets a frame already in progress on the canvas thread end
        // before the tests start painting.
        Thread.sleep(3 * CanvasState.FRAME_MS);
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        return STA.canvas;
    }

    // One frame as the canvas thread runs it
    public static void frame()
    {
        // Painting onto the offscreen graphics lets pixel read back what the frame drew.
        STA.canvas.paint(g);
        Thread.yield();
    }

    // Steps frames until the scene is reached; false after max frames
    public static boolean until(int scene, int max) throws InterruptedException
    {
        for (int i = 0; i < max; i++)
        {
            if (GameScreen.sceneId == scene)
            {
                return true;
            }
            frame();
            Thread.sleep(1);
        }
        // The check after the loop also counts the scene the last frame reached.
        return GameScreen.sceneId == scene;
    }

    // Press, one frame, release
    public static void press(int key)
    {
        STA.canvas.keyPressed(key);
        frame();
        // Release comes after the frame so the game sees the key down for exactly one frame.
        STA.canvas.keyReleased(key);
    }

    public static void hide()
    {
        STA.canvas.hideNotify();
    }

    public static void show()
    {
        STA.canvas.showNotify();
    }

    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        // The scan length of 240 matches the image width; the mask drops alpha, so black reads as
        // 0.
        screen.getRGB(rgb, 0, 240, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
