/*
 * Tests that achievements unlock and pay their reward once, and that the progress GameScreen saves
 * comes back after a restart. snapshot and restore bracket each test: snapshot copies the first
 * SAVED ints of record 0, and restore writes them back, flushes them and restarts. The game's
 * state sits in static fields of SceneMain, Entity, BattleScreen and GameScreen that the other job
 * tests share. Because of that, each test restores in finally even when an assertion fails.
 */
package game.scene;

import static game.scene.MenuJobsTest.item;
import static game.scene.MenuJobsTest.key;
import static game.scene.MenuJobsTest.menu;
import static game.scene.MenuJobsTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.data.Entity;
import app.sound.CanvasState;
import app.sound.Harness;
import app.sound.MessageDialog;
import game.BattleScreen;
import game.GameScreen;
import st.scene.Achievement;
import st.scene.Medal;

// Achievements, and the progress saved to RMS and read back
public class RecordsJobsTest
{
    @BeforeClass
    public static void quiet() throws Exception
    {
        // Reuses MenuJobsTest's wait, so this class starts on the main menu after earlier
        // background answers have landed.
        MenuJobsTest.quiet();
    }

    // Ints of the save record that GameScreen uses (the highest is 2468)
    private static final int SAVED = 2470;

    // The save record as it stands: the tests put it back afterwards, so other tests see the game as before
    static int[] snapshot(GameScreen gs)
    {
        // saveData runs first so that record 0 holds the current in-memory state, not whatever was
        // last written.
        gs.saveData();
        int[] save = new int[SAVED];
        for (int i = 0; i < SAVED; i++)
        {
            save[i] = CanvasState.getRecord(0, i);
        }
        return save;
    }

    static void restore(GameScreen gs, int[] save) throws Exception
    {
        // leave the scene first (leaving the options screen saves)
        menu();
        for (int i = 0; i < SAVED; i++)
        {
            // setValue takes the value first, then the record and index, unlike getRecord(record,
            // index).
            CanvasState.setValue(save[i], 0, i);
        }
        // setValue alone only changes memory, as everySavedFieldRoundTrips shows, so flush is
        // needed before the reload reads the restored ints.
        CanvasState.flush();
        restart(gs);
    }

    // What a new start does: the store is read again and GameScreen loads the game from it (title, scene 0)
    static void restart(GameScreen gs) throws Exception
    {
        // Reading the store again drops any setValue changes that were not flushed.
        CanvasState.loadCommon();
        gs.gotoScene(0);
        assertTrue(Harness.until(0, 5));
        menu();
    }

    /**
     * Locks exactly the achievements id1 and id2 and unlocks all the others, so only those can
     * newly unlock; passing the same id twice locks just one.
     */
    static void lockOnly(GameScreen gs, int id1, int id2)
    {
        for (Achievement a : gs.getAchievements())
        {
            a.setUnlocked(a.getId() != id1 && a.getId() != id2);
        }
    }

    // Achievement 7 (money over 5,000,000; reward 200 points at once) unlocks on the results screen
    @Test
    public void job3AchievementUnlocksOnResultsPopupListsItRewardPaid() throws Exception
    {
        GameScreen gs = menu();
        int[] save = snapshot(gs);
        try
        {
            lockOnly(gs, 7, 7);
            // addMoney takes a difference, so subtracting the current money sets the total to
            // exactly 5,000,001, one over the threshold.
            gs.addMoney(5000001 - gs.getMoney());
            // The score starts at zero so that the 200 checked below is exactly the reward.
            gs.setScore(0);
            assertEquals("500/500", gs.formatProgress(7));
            gs.setStageIndex(0);
            // Entering the results screen (98) runs the achievement check and opens the popup
            // within a few frames.
            gs.gotoScene(98);
            assertTrue(Harness.until(98, 5));
            for (int i = 0; i < 5; i++)
            {
                Harness.frame();
            }
            assertTrue("popup of new achievements", MessageDialog.isActive());
            assertEquals(13, MessageDialog.getResult());
            assertEquals(1, SceneMain.unlockCount);
            assertEquals(7, gs.getUnlockedIds()[0]);
            assertTrue(gs.getAchievements()[6].isUnlocked());
            assertEquals("reward", 200, gs.getScore());
            settle();
            assertEquals(0, SceneMain.unlockCount);
            // Achievement 7 sits at array position 6, and its flag is written only once the popup
            // has been closed.
            assertEquals("saved when the popup closes", 1, CanvasState.getRecord(161, 6));
            assertEquals(105, key(-6));
            // the achievement page of the options screen shows each one's progress
            menu();
            assertEquals(97, item(2));
            Harness.press(-2);
            Harness.press(-2);
            key(-6);
            // Every id from 1 to Achievement.count must give some progress text.
            for (int id = 1; id <= Achievement.count; id++)
            {
                assertFalse("progress of " + id, gs.formatProgress(id).length() == 0);
            }
        }
        finally
        {
            restore(gs, save);
        }
    }

    // An achievement unlocks once, its reward is paid once; a type-2 reward raises getBonusCost by its amount
    @Test
    public void achievementUnlocksOnceRewardAppliedOnce() throws Exception
    {
        GameScreen gs = menu();
        int[] save = snapshot(gs);
        try
        {
            // Money unlocks 7 at once, while 9 boss kills keep 8 at 9/10, one short.
            lockOnly(gs, 7, 8);
            gs.setScore(0);
            gs.addMoney(5000001 - gs.getMoney());
            Entity.bossKills = 9;
            assertTrue(gs.unlockAchievements());
            settle();
            assertEquals(200, gs.getScore());
            assertEquals("9/10", gs.formatProgress(8));
            assertFalse(gs.getAchievements()[7].isUnlocked());
            // The cost is taken before 8 unlocks; its type-2 reward should then raise it by
            // exactly 10.
            int cost = gs.getBonusCost(0);
            Entity.bossKills = 10;
            assertTrue(gs.unlockAchievements());
            settle();
            assertEquals(8, gs.getUnlockedIds()[0]);
            // The unlocked-id list ends with a 0 after the new entries, so after this second call
            // it holds only 8.
            assertEquals(0, gs.getUnlockedIds()[1]);
            assertEquals(cost + 10, gs.getBonusCost(0));
            assertEquals(200, gs.getScore());
            // A third call with nothing new returns false and opens no popup, and the cost and
            // score stay unchanged, so no reward is paid twice.
            assertFalse("nothing new", gs.unlockAchievements());
            assertFalse(MessageDialog.isActive());
            assertEquals(cost + 10, gs.getBonusCost(0));
            assertEquals(200, gs.getScore());
        }
        finally
        {
            restore(gs, save);
        }
    }

    // Progress made in play (a stage cleared, an upgrade bought) is there after the game is started again
    @Test
    public void job4PlayedProgressRestoredAfterRestart() throws Exception
    {
        GameScreen gs = menu();
        int[] save = snapshot(gs);
        try
        {
            gs.setStageIndex(0);
            // Zero hits on the results screen of stage 0 is what gives the three stars checked
            // after the restart.
            Entity.hitCount = 0;
            gs.gotoScene(98);
            assertTrue(Harness.until(98, 5));
            settle();
            menu();
            int level = 2;
            gs.setUpgradeLevel(0, level);
            // The score is set to exactly the price, so the purchase goes through and is saved.
            gs.setScore(gs.getItemPrice(0));
            item(1);
            key(-6);
            settle();
            assertEquals(level + 1, gs.getUpgradeLevel(0));
            int points = gs.getScore();
            int mission = gs.getMission().getId();
            boolean[] unlocked = unlocked(gs);
            // These changes are made in memory only after the save, so the checks after the
            // restart can pass only if the values come from the store.
            gs.setScore(points + 99);
            gs.setUpgradeLevel(0, 0);
            SceneMain.slotValues[0] = 0;
            restart(gs);
            Medal[] medals = gs.getStages();
            assertTrue(medals[0].isCleared());
            assertTrue(medals[1].isOpened());
            assertEquals("three stars", 3, SceneMain.slotValues[0]);
            assertTrue(gs.getTasks()[0].isDone());
            assertEquals(points, gs.getScore());
            assertEquals(level + 1, gs.getUpgradeLevel(0));
            assertEquals(mission, gs.getMission().getId());
            assertArrayEquals(unlocked, unlocked(gs));
        }
        finally
        {
            restore(gs, save);
        }
    }

    /**
     * Copies the flags into a new array, so the values taken before a restart can be compared with
     * those read after it.
     */
    static boolean[] unlocked(GameScreen gs)
    {
        Achievement[] list = gs.getAchievements();
        boolean[] flags = new boolean[list.length];
        for (int i = 0; i < list.length; i++)
        {
            flags[i] = list[i].isUnlocked();
        }
        return flags;
    }

    // Every field saveData writes comes back from the store, not from memory
    @Test
    public void everySavedFieldRoundTrips() throws Exception
    {
        GameScreen gs = menu();
        int[] save = snapshot(gs);
        try
        {
            SceneMain.soundOn = false;
            BattleScreen.weaponIndex = 2;
            SceneMain.guideFlags[5] = true;
            SceneMain.guideFlags[6] = false;
            for (Achievement a : gs.getAchievements())
            {
                // Ids divisible by 3 (3, 6, 9, …) are unlocked, a pattern that a mix-up of indexes
                // would break.
                a.setUnlocked(a.getId() % 3 == 0);
            }
            Medal[] medals = gs.getStages();
            for (int i = 0; i < medals.length; i++)
            {
                // Opened, cleared and done use different patterns (the first four, only 2, only
                // 3), so a swap between the three saved arrays is caught. The same loop indexes
                // getTasks, so it must be at least as long as the stage list.
                medals[i].setOpened(i < 4);
                medals[i].setCleared(i == 2);
                gs.getTasks()[i].setDone(i == 3);
            }
            gs.upgradeMission();
            int mission = gs.getMission().getId();
            gs.addMoney(1234567 - gs.getMoney());
            GameScreen.rewardScore = 4321;
            gs.countClear(1);
            gs.setScore(777);
            gs.setSelection(0, 2);
            gs.setSelection(1, 1);
            gs.markWeaponOwned(1, 3, true);
            gs.setUpgradeLevel(0, 3);
            gs.setUpgradeLevel(1, 5);
            gs.setBonusSlot(0, 2);
            gs.setCellState(1, 2, (byte) 2);
            gs.setAltCellState(0, 1, (byte) 2);
            gs.setSelectedSide(1);
            // The side and the stage-1 lock are derived values, so they are read here and compared
            // after the restart rather than given fixed numbers.
            int side = gs.getPlayerSide();
            boolean stage1 = gs.isStageUnlocked(1);
            SceneMain.slotValues[3] = 2;
            SceneMain.slotIndex = 4;
            Entity.retryCount = 3;
            Entity.bossKills = 6;
            Entity.comboRecord = 17;
            // Progress of achievement 9 is captured after boss kills and combo record are set,
            // since it may depend on them.
            String progress = gs.formatProgress(9);
            gs.saveData();
            // in memory only: gone once the store is read again
            CanvasState.setValue(-1, 1588, 0);
            // Resets the fields in memory, so each check below can pass only if the value comes
            // back from the store.
            gs.setScore(0);
            SceneMain.soundOn = true;
            BattleScreen.weaponIndex = 0;
            GameScreen.rewardScore = 0;
            SceneMain.slotIndex = 0;
            Entity.bossKills = 0;
            Entity.comboRecord = 0;
            restart(gs);
            assertFalse(SceneMain.soundOn);
            assertEquals(2, BattleScreen.weaponIndex);
            assertTrue(SceneMain.guideFlags[5]);
            assertFalse(SceneMain.guideFlags[6]);
            for (Achievement a : gs.getAchievements())
            {
                assertEquals("achievement " + a.getId(), a.getId() % 3 == 0, a.isUnlocked());
            }
            medals = gs.getStages();
            for (int i = 0; i < medals.length; i++)
            {
                assertEquals(i < 4, medals[i].isOpened());
                assertEquals(i == 2, medals[i].isCleared());
                assertEquals(i == 3, gs.getTasks()[i].isDone());
            }
            assertEquals(mission, gs.getMission().getId());
            assertEquals(1234567, gs.getMoney());
            assertEquals(4321, GameScreen.rewardScore);
            assertEquals(progress, gs.formatProgress(9));
            assertEquals(777, gs.getScore());
            assertEquals(2, gs.getSelection(0));
            assertEquals(1, gs.getSelection(1));
            assertTrue(gs.isWeaponOwned(1, 3));
            assertEquals(3, gs.getUpgradeLevel(0));
            assertEquals(5, gs.getUpgradeLevel(1));
            assertEquals(2, gs.getBonusSlot(0));
            assertEquals(2, gs.getCellState(1, 2));
            assertEquals(2, gs.getAltCellState(0, 1));
            assertEquals(side, gs.getPlayerSide());
            assertEquals(stage1, gs.isStageUnlocked(1));
            assertEquals(2, SceneMain.slotValues[3]);
            assertEquals(4, SceneMain.slotIndex);
            assertEquals(3, Entity.retryCount);
            assertEquals(6, Entity.bossKills);
            assertEquals(17, Entity.comboRecord);
        }
        finally
        {
            restore(gs, save);
        }
    }
}
