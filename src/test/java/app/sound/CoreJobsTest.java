/*
 * Drives the real game through Harness from boot to the main menu, through pausing on hide, a save
 * round trip through RMS, and the trig and index helpers. Tests run in name order on one shared
 * MIDlet, so state carries from one test to the next.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.GameScreen;

// The start to the main menu, and the pause screen
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreJobsTest
{
    @Test
    public void job1StartBootLoadingTitleMenu() throws Exception
    {
        Harness.start();
        StringBuffer seen = new StringBuffer();
        int last = -100;
        // Up to 3000 frames; each scene change is logged once, so the string records the order of
        // scenes, not how long each lasted.
        for (int i = 0; i < 3000 && GameScreen.sceneId != 0; i++)
        {
            if (GameScreen.sceneId != last)
            {
                last = GameScreen.sceneId;
                seen.append(last).append(' ');
            }
            // the boot screen and the sound prompt (4) wait for the left soft key
            if ((GameScreen.sceneId == 7 || GameScreen.sceneId == 4) && i % 40 == 39)
            {
                // -6 is the left soft key; pressing on every 40th frame leaves each waiting screen
                // 39 frames before it is dismissed.
                Harness.press(-6);
            }
            Harness.frame();
            Thread.sleep(1);
        }
        assertEquals("7 5 4 1 ", seen.toString());
        assertEquals(0, GameScreen.sceneId);
        Harness.frame();
        // 53 is the 5 key code; pressing it on the title should reach main menu scene 85 within 50
        // frames.
        Harness.press(53);
        assertTrue("title -> main menu", Harness.until(85, 50));
    }

    @Test
    public void job2PauseOnHideLeftSoftKeyResumes() throws Exception
    {
        Harness.start();
        Harness.frame();
        int scene = GameScreen.sceneId;
        Harness.hide();
        Harness.frame();
        assertTrue(CanvasState.paused);
        assertEquals("pause screen is black", 0, Harness.pixel(2, 2));
        Harness.press(-5);
        Harness.press(-7);
        assertTrue("only the left soft key resumes", CanvasState.paused);
        assertEquals(scene, GameScreen.sceneId);
        Harness.show();
        Harness.press(-6);
        assertFalse(CanvasState.paused);
        // handing the screen to the system (SMS, browser) does not pause
        CanvasState.setKeyLock(false);
        Harness.hide();
        Harness.frame();
        assertFalse(CanvasState.paused);
        CanvasState.setKeyLock(true);
        Harness.show();
    }

    @Test
    public void saveRoundTripThroughRms() throws Exception
    {
        Harness.start();
        CanvasState.setValue(12345678, 1396, 0);
        CanvasState.playAction((byte) 1, 17);
        CanvasState.flush();
        CanvasState.setValue(0, 1396, 0);
        CanvasState.loadCommon();
        assertEquals(12345678, CanvasState.getRecord(1396, 0));
        assertEquals(1, CanvasState.getRecord(17, 0));
    }

    @Test
    public void sinIsTheXStepCosTheYStep() throws Exception
    {
        Harness.start();
        // Values are scaled by 1024, with 0 degrees giving sin 1024 and 270 giving cos -1024.
        assertEquals(0, CanvasState.sin(270));
        assertEquals(-1024, CanvasState.cos(270));
        assertEquals(1024, CanvasState.sin(0));
        assertEquals(-1024, CanvasState.sin(180));
        assertEquals(CanvasState.sin(20), -CanvasState.sin(160));
        // Wrapping steps from the last of 6 indices to 0 and back from 0 to 4 of 5; without wrap,
        // 0 stays 0.
        assertEquals(0, CanvasState.nextIndex(5, 6, true));
        assertEquals(4, CanvasState.prevIndex(0, 5, true));
        assertEquals(0, CanvasState.prevIndex(0, 5, false));
    }
}
