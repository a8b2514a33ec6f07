/*
 * Checks the main menu's looping music against the canvas being hidden and shown, the sound option
 * being turned off and on, and the more-games scene. Java Sound is served by a mixer whose proxies
 * play nothing, made visible by giving the thread a context class loader that also searches the
 * /silent/ test resources. Playback state is read from SoundManager's private static fields by
 * reflection. The loader and the sound are reset in a finally block so that later tests see the
 * normal devices.
 */
package game.scene;

import static game.scene.MenuJobsTest.item;
import static game.scene.MenuJobsTest.key;
import static game.scene.MenuJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import app.sound.CanvasState;
import app.sound.Harness;
import app.sound.SoundManager;
import game.GameScreen;

// The menu music (tsnd loop) and the sound option, on a silent sound device that only this test sees
public class SoundJobTest
{
    @BeforeClass
    public static void quiet() throws Exception
    {
        // Reuses the menu tests' one-time class setup.
        MenuJobsTest.quiet();
    }

    // Java Sound mixer that hands out Clips which play nothing; found through the context class loader
    public static final class SilentMixers extends MixerProvider
    {
        /**
         * The class body is empty, but the subclass is needed because Mixer.Info's constructor is
         * protected.
         */
        static final Mixer.Info INFO = new Mixer.Info("silent", "test", "no sound", "1")
        {
        };

        public Mixer.Info[] getMixerInfo()
        {
            return new Mixer.Info[] { INFO };
        }

        public Mixer getMixer(Mixer.Info info)
        {
            // Ignores the requested info and returns a new proxy on each call.
            return (Mixer) silent(Mixer.class);
        }
    }

    static Object silent(Class<?> type)
    {
        // The handler answers by method name first, then by return type. A Clip from getLine is
        // built by this same handler, so its isRunning also answers false and its getFrameLength
        // answers -1. Identity equals goes with hashCode, which answers -1 for every proxy.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) ->
        {
            Class<?> r = m.getReturnType();
            switch (m.getName())
            {
            case "getLine":
                return silent(Clip.class);
            case "isLineSupported":
                // This is true only when the requested line class is exactly Clip.
                return ((Line.Info) a[0]).getLineClass() == Clip.class;
            case "equals":
                return p == a[0];
            case "toString":
                return "silent";
            case "getMixerInfo":
                return SilentMixers.INFO;
            }
            if (r == boolean.class)
            {
                return false;
            }
            if (r == int.class)
            {
                return -1;
            }
            // The Object casts keep each branch boxed as its own type. Without them, 0L and 0f
            // would be promoted to a float, and a long method would get a Float it cannot unbox.
            return r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
        });
    }

    static Object state(String name) throws Exception
    {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        // A static field needs no instance, so the null receiver is enough.
        return f.get(null);
    }

    static boolean looping() throws Exception
    {
        // Short-circuits, so loopPlaying is read only while a player exists.
        return state("currentPlayer") != null && ((Integer) state("loopPlaying")).intValue() == 0;
    }

    // Scene 97, row 0 ("声音"): turn the sound on or off, back to the menu (which saves the option)
    static void toggleSound()
    {
        assertEquals(97, item(2));
        key(-6);
    }

    @Test
    public void job5LoopStopsWhenSoundOffAndOnHideResumesOnShow() throws Exception
    {
        GameScreen gs = menu();
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        URL device = SoundJobTest.class.getResource("/silent/");
        // The previous loader stays the parent, so the game's own classes still resolve.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { device }, loader));
        try
        {
            // Toggling only when the option is off gives a known starting state, whatever earlier
            // tests left.
            if (!SceneMain.soundOn)
            {
                toggleSound();
            }
            // Stopping first means any loop seen afterwards was started by entering scene 85.
            SoundManager.stopAll();
            gs.gotoScene(85);
            Harness.until(85, 5);
            Harness.frame();
            assertTrue("menu music plays", looping());

            Harness.hide();
            Harness.frame();
            assertTrue(CanvasState.paused);
            assertNull("stopped on hideNotify", state("currentPlayer"));
            assertEquals(0, ((Integer) state("curSoundFile")).intValue());
            Harness.show();
            // The loop is expected back only after show and then the left soft key.
            Harness.press(-6);
            assertTrue("resumed on showNotify", looping());

            toggleSound();
            assertFalse(SceneMain.soundOn);
            assertNull("stopped when sound is turned off", state("currentPlayer"));
            assertEquals(85, key(-7));
            // Record 2449, row 0, holds 0 once sound is turned off and 1 once it is back on.
            assertEquals("option saved", 0, CanvasState.getRecord(2449, 0));
            assertFalse("the menu does not start it", looping());
            Harness.hide();
            Harness.frame();
            Harness.show();
            Harness.press(-6);
            assertFalse("nor does showNotify", looping());

            toggleSound();
            assertTrue(SceneMain.soundOn);
            assertTrue("plays again when turned on", looping());
            assertEquals(85, key(-7));
            assertEquals(1, CanvasState.getRecord(2449, 0));
            assertNotNull(state("currentPlayer"));

            // more games stops the music; a pause there does not bring it back
            assertEquals(200, item(5));
            assertFalse(looping());
            Harness.hide();
            Harness.frame();
            Harness.show();
            Harness.press(-6);
            assertFalse("showNotify starts none", looping());
        }
        finally
        {
            SoundManager.stopAll();
            thread.setContextClassLoader(loader);
        }
    }
}
