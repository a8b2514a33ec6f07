package game.scene;

import static game.scene.MenuJobsTest.item;
import static game.scene.MenuJobsTest.key;
import static game.scene.MenuJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.data.Entity;
import app.sound.CanvasState;
import app.sound.Harness;
import game.BattleScreen;
import game.GameScreen;
import moregame.ui.Play;

// The store sells each ship's weapons, cells and slots; the ship select picks the weapon it starts with
public class HangarJobsTest
{
    @BeforeClass
    public static void quiet() throws Exception
    {
        MenuJobsTest.quiet();
    }

    // Store row 3 (ship 0's weapon), then the third stage, where 0 switches weapons from the start
    @Test
    public void job1WeaponBoughtMarkedSavedAndReachedWithZero() throws Exception
    {
        GameScreen gs = Play.menu();
        // The whole save record is copied here, so the finally block can put it back even when an
        // assertion fails.
        int[] save = RecordsJobsTest.snapshot(gs);
        try
        {
            gs.setSelectedSide(0);
            // The weapon costs exactly 400 here: buying it brings the score to 0.
            gs.setScore(400);
            assertEquals(96, item(1));
            // Together with the move made by item(1), this goes three rows down to store row 3.
            for (int i = 0; i < 3; i++)
            {
                Harness.press(-2);
            }
            assertTrue("the weapon on sale", Play.frame().contains("散弹"));
            key(-6);
            assertTrue(gs.isWeaponOwned(0, 1));
            assertEquals(0, gs.getScore());
            // Record 1681 index 1 holds ship 0's ownership of weapon 1.
            assertEquals("saved", 1, CanvasState.getRecord(1681, 1));
            settle();
            gs.startLevelAt(3);
            assertTrue(Harness.until(6, 50));
            // Wait until the entry animation ends, capped at 100 frames so the test cannot hang.
            for (int i = 0; i < 100 && Entity.entering; i++)
            {
                Harness.frame();
            }
            assertEquals("starts with the chosen weapon", 0, BattleScreen.hud.phase);
            // Key code 48 is the '0' key.
            Harness.press(48);
            assertEquals(1, BattleScreen.hud.phase);
            // the ship select: down picks it as the weapon ship 0 starts with, by name
            Play.menu();
            assertEquals(88, item(0));
            Harness.press(-2);
            assertEquals(1, gs.getSelection(0));
            assertTrue(Play.frame().contains("散弹"));
        }
        finally
        {
            RecordsJobsTest.restore(gs, save);
        }
    }

    // Store row 4 (ship 0's cells) at 250 points: refused one point short, then cell 0 goes to 2
    @Test
    public void job2CellToTwoCountsForAchievement12() throws Exception
    {
        GameScreen gs = Play.menu();
        int[] save = RecordsJobsTest.snapshot(gs);
        try
        {
            assertEquals("0/4", gs.formatProgress(12));
            // 249 is one point short of the 250 price.
            gs.setScore(249);
            item(1);
            for (int i = 0; i < 4; i++)
            {
                Harness.press(-2);
            }
            key(-6);
            assertTrue(Play.shows("积分不足！", 1000));
            assertEquals(1, gs.getCellState(0, 0));
            assertEquals(249, gs.getScore());
            // The refusal toast is closed before the score is raised and the buy is tried again.
            settle();
            gs.setScore(250);
            key(-6);
            assertEquals(2, gs.getCellState(0, 0));
            assertEquals(0, gs.getScore());
            assertEquals("saved", 2, CanvasState.getRecord(1905, 0));
            assertEquals("1/4", gs.formatProgress(12));
        }
        finally
        {
            // This settles in finally too, because menu() in restore asserts that no popup is left
            // open.
            settle();
            RecordsJobsTest.restore(gs, save);
        }
    }
}
