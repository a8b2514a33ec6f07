/*
 * Runs a fixed-rate frame loop that repaints the canvas, taking the keys that handset callbacks
 * stage between frames and exposing them to the game as static fields for exactly one frame. The
 * same statics hold a save array loaded lazily from one RMS record and written back by flush, so
 * getRecord and setValue work before any explicit load. Drawing helpers all paint through the
 * Graphics stored at the start of each paint, so they are only valid during a frame. The trig
 * helpers read a 1024-scaled sine table built once in the static block.
 */
package app.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import game.GameScreen;
import game.LoadingScreen;
import game.STA;

// The game canvas: frame loop, key state, save records and drawing helpers
public final class CanvasState extends Canvas implements Runnable
{
    public static final int NO_KEY = 268435455;
    public static final int FRAME_MS = 60;
    private static final String STORE_NAME = "plane_CH_ID=7v1.7";
    private static final int SAVE_SIZE = 2500;

    // Graphics of the frame being painted
    public static Graphics graphics;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();

    // Key state (NO_KEY = none): keyCode the key pressed since the last frame, pressedKey the same with the
    // handset's auto-repeat
    public static int keyCode = NO_KEY;
    public static int pressedKey = NO_KEY;
    /**
     * keyHeld is the last pressed key until it is released or the canvas is hidden; keyHeldTicks
     * counts the frames painted since that press.
     */
    public static int keyHeld = NO_KEY;
    public static int keyHeldTicks;
    /**
     * One bit per key index from GameScreen.keyToIndex, set on press and cleared on release, so
     * several keys can be held at once.
     */
    public static int keyBits;
    /**
     * Staging slots written by key callbacks and moved into keyCode and pressedKey at the start of
     * the next paint, under the class lock.
     */
    private static int nextKey = NO_KEY;
    private static int nextPressedKey = NO_KEY;

    // Handset key codes read from txt 31 (loadConfig): raw code -> game code
    private static int[] keyMapFrom = new int[0];
    private static int[] keyMapTo = new int[0];

    private static final Random random = new Random();

    // sin(a) gives the x step (1024*cos a) and cos(a) the y step (1024*sin a); screen angles, 270 points up
    private static final int[] SIN_TABLE = new int[360];

    /**
     * Null until the first loadCommon, getRecord or setValue.
     */
    private static int[] save;
    private static boolean pauseOnHide = true;
    public static boolean paused;

    public GameScreen screen;
    private boolean running;

    static
    {
        for (int a = 0; a < 360; a++)
        {
            // Rounded to the nearest integer, e.g. 30 degrees gives floor(512 + 0.5) = 512 and 90
            // gives 1024.
            SIN_TABLE[a] = (int) Math.floor(Math.sin(a * Math.PI / 180.0) * 1024.0 + 0.5);
        }
    }

    public CanvasState()
    {
        setFullScreenMode(true);
        screen = new GameScreen(this);
    }

    // Starts the frame loop thread
    public final void start()
    {
        running = true;
        new Thread(this).start();
    }

    public final void run()
    {
        while (running)
        {
            long begin = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Sleeps for the rest of the 60 ms frame, but at least 5 ms; a frame that took 70 ms
            // gives rest = -10, so it sleeps 5 and the frame runs late rather than being skipped.
            long rest = FRAME_MS - (System.currentTimeMillis() - begin);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException e)
            {
                running = false;
            }
        }
    }

    public final void stop()
    {
        running = false;
    }

    // One frame: the pause screen, or the pending scene switch and the game's paint
    public final void paint(Graphics g)
    {
        graphics = g;
        // The lock keeps a key pressed during this swap from being lost between reading and
        // clearing the staging slots.
        synchronized (CanvasState.class)
        {
            keyCode = nextKey;
            pressedKey = nextPressedKey;
            nextKey = NO_KEY;
            nextPressedKey = NO_KEY;
        }
        if (paused)
        {
            LoadingScreen.drawPaused();
            // While paused, only key code -6 ends the pause; other keys are dropped.
            if (keyCode == -6)
            {
                paused = false;
                GameScreen.resumeGame();
            }
        }
        else
        {
            screen.applyPendingScene();
            screen.paint(g);
        }
        // Clearing after the frame makes each press visible for exactly one paint.
        keyCode = NO_KEY;
        pressedKey = NO_KEY;
        if (keyHeld != NO_KEY)
        {
            keyHeldTicks++;
        }
    }

    private static int translateKey(int code)
    {
        // Linear search, first matching row wins; unmapped codes pass through unchanged.
        for (int i = 0; i < keyMapFrom.length; i++)
        {
            if (keyMapFrom[i] == code)
            {
                return keyMapTo[i];
            }
        }
        return code;
    }

    protected final void keyPressed(int code)
    {
        int k = translateKey(code);
        synchronized (CanvasState.class)
        {
            nextKey = k;
            nextPressedKey = k;
        }
        // keyHeld and keyBits are set outside the lock, so the game may see them one frame before
        // keyCode.
        keyHeld = k;
        keyHeldTicks = 0;
        int bit = GameScreen.keyToIndex(k);
        if (bit >= 0)
        {
            keyBits |= 1 << bit;
        }
    }

    protected final void keyRepeated(int code)
    {
        int k = translateKey(code);
        synchronized (CanvasState.class)
        {
            // Only pressedKey gets repeats, so keyCode stays a single event per physical press.
            nextPressedKey = k;
        }
    }

    protected final void keyReleased(int code)
    {
        int k = translateKey(code);
        int bit = GameScreen.keyToIndex(k);
        if (bit >= 0)
        {
            keyBits &= ~(1 << bit);
        }
        // Releasing a different key than the last one pressed leaves keyHeld as it is.
        if (k == keyHeld)
        {
            keyHeld = NO_KEY;
            keyHeldTicks = 0;
        }
    }

    protected final void hideNotify()
    {
        // Key state is reset because release events may not arrive while another screen has focus.
        keyHeld = NO_KEY;
        keyHeldTicks = 0;
        keyBits = 0;
        // Pauses only once, and only when setKeyLock has not turned pausing off.
        if (pauseOnHide && !paused)
        {
            paused = true;
            GameScreen.pauseGame();
        }
    }

    protected final void showNotify()
    {
        keyBits = 0;
        keyHeld = NO_KEY;
    }

    // false: the game hands the screen to the system (SMS, browser), hiding it does not pause
    public static void setKeyLock(boolean on)
    {
        pauseOnHide = on;
    }

    public static void quit()
    {
        // The save is written before the loop stops and the MIDlet is destroyed.
        flush();
        if (STA.canvas != null)
        {
            STA.canvas.stop();
        }
        STA.midlet.notifyDestroyed();
    }

    // ---------- drawing helpers ----------

    public static void beginFrame(int color)
    {
        // The clip is reset to a fixed 240 x 320 area, undoing any clip a previous helper left.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void drawClipped(Image img, int x, int y, int sx, int sy, int w, int h)
    {
        if (img == null || w <= 0 || h <= 0)
        {
            return;
        }
        graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTransformed(Image img, int x, int y, int anchor, int transform)
    {
        if (img == null)
        {
            return;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // The mirrored copy of an image (right half of a symmetric picture)
    public static void drawSprite(Image img, int x, int y, int anchor)
    {
        drawTransformed(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    // ---------- numbers ----------

    public static int sin(int deg)
    {
        // Shifting by 90 turns the sine table into cosine: sin(0) reads index 90 = 1024 and
        // sin(180) reads index 270 = -1024.
        return SIN_TABLE[norm(deg + 90)];
    }

    public static int cos(int deg)
    {
        // cos(270) reads index 270 = -1024, the upward y step.
        return SIN_TABLE[norm(deg)];
    }

    private static int norm(int deg)
    {
        // Java's % keeps the sign, so -90 gives -90 and is moved to 270; 450 gives 90.
        int a = deg % 360;
        return a < 0 ? a + 360 : a;
    }

    // Uniform integer in [lo, hi]
    public static int randomInt(int lo, int hi)
    {
        if (hi <= lo)
        {
            return lo;
        }
        // The unsigned shift drops the sign bit so the modulo is never negative; lo = 3, hi = 5
        // takes the value mod 3 and returns 3, 4 or 5. hi <= lo always returns lo.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    public static int nextIndex(int i, int n, boolean wrap)
    {
        // With n = 4, i = 3 returns 0 when wrapping and stays at 3 otherwise.
        if (i >= n - 1)
        {
            return wrap ? 0 : n - 1;
        }
        return i + 1;
    }

    public static int prevIndex(int i, int n, boolean wrap)
    {
        if (i <= 0)
        {
            return wrap ? n - 1 : 0;
        }
        return i - 1;
    }

    // ---------- save records (RMS store "plane_CH_ID=7v1.7", one int[] record) ----------

    public static void loadCommon()
    {
        save = readStore(STORE_NAME, SAVE_SIZE);
    }

    // Reads the int[] record of an RMS store (zeros where the store is new or shorter)
    public static int[] readStore(String name, int size)
    {
        int[] values = new int[size];
        RecordStore rs = null;
        try
        {
            // Opening with create = true makes a missing store empty, so a first run returns all
            // zeros.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0)
            {
                // Record layout: an int count, then that many ints; stored values beyond size are
                // ignored, and a short record leaves the tail zero.
                byte[] data = rs.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int n = in.readInt();
                for (int i = 0; i < n && i < size; i++)
                {
                    values[i] = in.readInt();
                }
                in.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs after both success and failure, since the catch does not return.
        closeStore(rs);
        return values;
    }

    public static int getRecord(int base, int index)
    {
        if (save == null)
        {
            loadCommon();
        }
        // base + index must fall inside the 2500-slot array, or an ArrayIndexOutOfBoundsException
        // is thrown.
        return save[base + index];
    }

    public static void setValue(int value, int base, int index)
    {
        if (save == null)
        {
            loadCommon();
        }
        save[base + index] = value;
    }

    // Writes a flag byte into the save (slot base)
    public static void playAction(byte value, int base)
    {
        // The byte is widened to int, so negative flags stay negative in the record.
        setValue(value, base, 0);
    }

    public static void flush()
    {
        // Skipping an unloaded save avoids overwriting the stored record with nothing.
        if (save == null)
        {
            return;
        }
        writeStore(STORE_NAME, save);
    }

    // Writes values as the one record of an RMS store
    public static void writeStore(String name, int[] values)
    {
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(values.length * 4 + 4);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++)
            {
                out.writeInt(values[i]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            // Record 1 is replaced when present, so the store always holds a single record.
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        closeStore(rs);
    }

    private static void closeStore(RecordStore rs)
    {
        if (rs == null)
        {
            return;
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // txt 31: handset key table, rows "rawCode|gameCode"
    public static void loadConfig(DataInputStream in)
    {
        if (in == null)
        {
            return;
        }
        try
        {
            RecordFile table = new RecordFile();
            table.load(in);
            in.close();
            // Both arrays are sized to the row count before parsing and installed only after every
            // row parses, so a bad row leaves the previous key table in place.
            int[] from = new int[table.count];
            int[] to = new int[table.count];
            for (int i = 0; i < table.count; i++)
            {
                String[] f = RecordFile.split(table.getLine(i), "|");
                from[i] = Integer.parseInt(f[0]);
                to[i] = Integer.parseInt(f[1]);
            }
            keyMapFrom = from;
            keyMapTo = to;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
