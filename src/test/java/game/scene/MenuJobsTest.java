package game.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import app.data.LevelManager;
import app.sound.CanvasState;
import app.sound.Harness;
import app.sound.MessageDialog;
import game.BattleScreen;
import game.GameScreen;
import game.STA;

// The main menu and its scenes, the store, the exit
public class MenuJobsTest
{
    // Boots the game if no test has yet, closes any popup or pause screen, and opens the main menu (85)
    static GameScreen menu() throws Exception
    {
        GameScreen gs = Harness.start().screen;
        // Waits up to 3000 frames until the rank view exists and the scene is none of 7, 5, 4 or
        // 1.
        for (int i = 0; i < 3000 && (GameScreen.rankView == null || GameScreen.sceneId == 7 || GameScreen.sceneId == 5
            || GameScreen.sceneId == 4 || GameScreen.sceneId == 1); i++)
        {
            // Scenes 7 and 4 get a -6 press on every 40th frame so they are passed.
            if ((GameScreen.sceneId == 7 || GameScreen.sceneId == 4) && i % 40 == 39)
            {
                Harness.press(-6);
            }
            Harness.frame();
        }
        // A paused canvas is shown again and resumed with -6 before the menu is opened.
        if (CanvasState.paused)
        {
            Harness.show();
            Harness.press(-6);
        }
        gs.setKeyLock(true);
        gs.gotoScene(85);
        // Fails here, not in the caller, if scene 85 is not reached within 50.
        assertTrue("main menu", Harness.until(85, 50));
        settle();
        return gs;
    }

    // The stand-ins answer earlier tests' network, SMS and activation requests from their own threads (up to 1 s later):
    // let those answers land before this class starts
    @BeforeClass
    public static void quiet() throws Exception
    {
        menu();
        for (int i = 0; i < 60; i++)
        {
            Thread.sleep(20);
            Harness.frame();
        }
    }

    // Closes the popup (toast or list) with a key once it is open, and lets it fade out
    static void settle()
    {
        for (int i = 0; i < 8; i++)
        {
            Harness.frame();
        }
        // -5 closes only an open popup; the frames before and after let it open and fade.
        if (MessageDialog.isActive())
        {
            Harness.press(-5);
        }
        for (int i = 0; i < 8; i++)
        {
            Harness.frame();
        }
        // A popup still open after the key fails the test here, so it cannot leak into the next
        // test.
        assertFalse(MessageDialog.isActive());
    }

    // Press a key, then one more frame so that the scene it asked for is entered
    static int key(int code)
    {
        Harness.press(code);
        Harness.frame();
        return GameScreen.sceneId;
    }

    // Main-menu item i (the cursor starts on item 0 each time the menu is entered)
    static int item(int i)
    {
        // -2 moves the cursor down one item; this relies on the cursor starting on item 0.
        for (int k = 0; k < i; k++)
        {
            Harness.press(-2);
        }
        return key(-6);
    }

    @Test
    public void job1MenuScenesStoryOnceHubStagePlays() throws Exception
    {
        GameScreen gs = menu();
        // Items 0, 1 and 2 lead to scenes 88, 96 and 97.
        int[] own = { 88, 96, 97 };
        for (int i = 0; i < own.length; i++)
        {
            assertEquals(own[i], item(i));
            assertEquals("right soft key goes back", 85, key(-7));
        }
        // the ranking answers from the network thread of the MBox stand-in; its back key works once it has
        assertEquals(60000, item(3));
        // Up to 100 tries, 10 ms apart, pressing back until the menu returns.
        for (int i = 0; i < 100 && GameScreen.sceneId != 85; i++)
        {
            Thread.sleep(10);
            key(-7);
        }
        assertEquals(85, GameScreen.sceneId);
        // item 4 (challenge) changes scenes later from that thread: left to the online tests
        assertEquals(200, item(5));
        // Scene 200 is left with gotoMainMenu rather than the back key.
        gs.gotoMainMenu();
        Harness.until(85, 5);
        assertEquals(124, item(6));

        // Start: ship select, the story once, then the stage map
        SceneMain.showStory = true;
        // showStory true and slot 0 force the first-start path through the story.
        SceneMain.slotIndex = 0;
        gs.setSelectedSide(0);
        menu();
        assertEquals(88, item(0));
        assertEquals(91, key(-6));
        assertEquals("first key shows the whole story", 91, key(-6));
        assertEquals(105, key(-6));
        menu();
        item(0);
        // The second time through, the same key skips straight to 105.
        assertEquals("the story is shown once", 105, key(-6));
        assertEquals(80, key(-6));
        assertTrue(Harness.until(6, 10));
        assertEquals(0, LevelManager.stageIndex);
        int ticks = GameScreen.levelTicks;
        for (int i = 0; i < 20; i++)
        {
            Harness.frame();
        }
        // levelTicks goes up by one per frame: 20 frames add 20.
        assertEquals("the stage plays", ticks + 20, GameScreen.levelTicks);
        int shots = 0;
        // effects may be null; only effects whose world is the HUD count as the ship's shots.
        for (int i = 0; LevelManager.effects != null && i < LevelManager.effects.length; i++)
        {
            shots += LevelManager.effects[i].world == BattleScreen.hud ? 1 : 0;
        }
        assertTrue("the ship shown in the side select fires in the stage", shots > 0);
    }

    @Test
    public void job2StoreBuysAtItemPriceAndRaisesNextPrice() throws Exception
    {
        GameScreen gs = menu();
        int points = gs.getScore();
        int level = gs.getUpgradeLevel(1);
        try
        {
            // Level 0 and 1000 points make the arithmetic below exact.
            gs.setUpgradeLevel(1, 0);
            gs.setScore(1000);
            assertEquals(96, item(1));
            Harness.press(-2);
            assertEquals(300, gs.getItemPrice(1));
            key(-6);
            assertEquals(1, gs.getUpgradeLevel(1));
            assertEquals(700, gs.getScore());
            assertEquals("saved", 1, CanvasState.getRecord(1841, 1));
            // Each level scales the price from 300: 120% gives 360 at level 1, 145% gives 435 at
            // level 2, while the score goes 1000 to 700 to 340.
            assertEquals(300 * 120 / 100, gs.getItemPrice(1));
            settle();
            key(-6);
            assertEquals(2, gs.getUpgradeLevel(1));
            assertEquals(700 - 360, gs.getScore());
            assertEquals(300 * 145 / 100, gs.getItemPrice(1));
        }
        finally
        {
            gs.setUpgradeLevel(1, level);
            gs.setScore(points);
        }
    }

    // Price rule at the edges: exactly the price buys, one point less or the top level is refused with a message
    @Test
    public void storeRefusesTooFewPointsAndTopLevel() throws Exception
    {
        GameScreen gs = menu();
        int points = gs.getScore();
        int level = gs.getUpgradeLevel(0);
        try
        {
            gs.setUpgradeLevel(0, 7);
            // Level 7 price is 150 times the 100% base plus each step, over 100: 150 * 360 / 100 =
            // 540.
            int price = 150 * (100 + 20 + 25 + 30 + 35 + 40 + 50 + 60) / 100;
            assertEquals(price, gs.getItemPrice(0));
            gs.setScore(price - 1);
            item(1);
            key(-6);
            assertTrue("refusal message", MessageDialog.isActive());
            assertEquals(7, gs.getUpgradeLevel(0));
            assertEquals(price - 1, gs.getScore());
            settle();
            gs.setScore(price);
            key(-6);
            assertEquals(8, gs.getUpgradeLevel(0));
            assertEquals(0, gs.getScore());
            settle();
            // 100000 points is far above any price, so the refusal here can only be the top level
            // (8).
            gs.setScore(100000);
            key(-6);
            assertTrue("top level message", MessageDialog.isActive());
            assertEquals(gs.getMaxUpgradeLevel(0), gs.getUpgradeLevel(0));
            assertEquals(100000, gs.getScore());
        }
        finally
        {
            settle();
            gs.setUpgradeLevel(0, level);
            gs.setScore(points);
        }
    }

    /**
     * Thrown from the proxy so that notifyDestroyed never reaches the real emulator and the press
     * returns through catch.
     */
    static class Ended extends RuntimeException
    {
    }

    // 124 "确认退出？": "否" back to the menu, "是" to 123, whose "退出" ends the MIDlet
    @Test
    public void job6ExitConfirmNoBackYesEndsMidlet() throws Exception
    {
        menu();
        assertEquals(124, item(6));
        // "否" (-7) leaves to scene 2.
        assertEquals("否", 2, key(-7));
        assertEquals(124, item(6));
        assertEquals("是", 123, key(-6));
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final Object[] ended = new Object[1];
        // The proxy forwards every call to the real emulator except notifyDestroyed, which it
        // records and aborts.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { MicroEmulator.class }, (p, m, a) ->
            {
                if (m.getName().equals("notifyDestroyed"))
                {
                    ended[0] = a[0];
                    throw new Ended();
                }
                return m.invoke(real, a);
            }));
        try
        {
            Harness.press(-7);
            fail("退出 did not end the MIDlet");
        }
        catch (Ended e)
        {
            // notifyDestroyed must be called with the context of this MIDlet.
            assertSame(MIDletBridge.getMIDletContext(STA.midlet), ended[0]);
        }
        finally
        {
            // Restores the real emulator, releases the key lock and re-shows the canvas so later
            // tests can run.
            MIDletBridge.setMicroEmulator(real);
            CanvasState.setKeyLock(false);
            Harness.hide();
            Harness.show();
        }
    }
}
