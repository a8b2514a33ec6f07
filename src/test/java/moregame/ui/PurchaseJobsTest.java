package moregame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.data.Entity;
import app.data.LevelManager;
import app.sound.CanvasState;
import app.sound.Harness;
import app.sound.MessageDialog;
import game.BattleScreen;
import game.GameScreen;
import game.PayHelper;
import game.scene.SceneMain;
import lib.kit.core.Billing;
import sms.sdk.SmsPay;

// The fee dialog 203 for each item, the trial lock, the activation, the exit page, and their rules; the billing
// stand-ins answer unpaid, a paid answer only through their test switches. The battle tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseJobsTest
{
    /**
     * The fee state (feeIndex, feeType, isPurchased, startPurchase) is read from this screen even
     * when another scene is shown.
     */
    private static ChallengeScreen cs()
    {
        return GameScreen.rankView;
    }

    // the dialog's offer: the item's price and SMS count, shown
    private static void offered(int item) throws Exception
    {
        // Waits up to 5 for the fee dialog. Every later check reads the offer that dialog built.
        assertTrue(Harness.until(203, 5));
        assertEquals(item, cs().feeIndex);
        String text = GameScreen.currentText;
        // The text is passed as the assert's message, so a failure shows what was offered.
        assertTrue(text, text.contains("信息费" + GameConfig.prices[item] + "元") && text.contains("需发送" + GameConfig.smsCounts[item] + "条短信"));
        assertTrue(Play.shows(text.substring(0, 6), 500));
    }

    // confirm, the stand-in's unpaid answer, "重试/返回", and back: where GameScreen leads
    private static void refused(int scene) throws Exception
    {
        Harness.press(-6);
        // Either sending text is accepted. (?s) lets .* match across the line breaks in the frame.
        assertTrue(Play.waitFor(() -> cs().feeType == 5 && Play.frame().matches("(?s).*(正在发送短信|发送中).*"), 500));
        assertTrue(Play.shows("短信发送失败", 3000));
        String f = Play.frame();
        assertTrue(f.contains("重试") && f.contains("返回"));
        Harness.press(-7);
        // Each caller passes the scene that refusing leads back to: 96 for the store, 88 for the
        // side select, 99 after a death, 98 for the stage results.
        assertTrue("refused leads to " + scene, Play.waitFor(() -> GameScreen.sceneId == scene, 1000));
    }

    private static void store() throws Exception
    {
        Play.menu();
        Harness.press(-2);
        Harness.press(-6);
        assertTrue(Harness.until(96, 5));
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-6);
    }

    private static void sideSelect() throws Exception
    {
        Play.menu();
        Harness.press(-6);
        assertTrue(Harness.until(88, 5));
        // what the side select offers for the locked ship once the game is activated
        cs().startPurchase(3);
    }

    @Test
    public void job1FeeDialogEachItemRefused() throws Exception
    {
        // (item 0, the activation, is offered in a trial-locked battle: the trial test)
        // points pack from the store: back to the store
        store();
        offered(1);
        refused(96);
        // the store's next message (no points) is boxed to the screen width, not to the fee dialog's 200
        int points = Entity.points;
        // With no points the store shows its own message instead of a fee offer. The points are
        // restored once that message is up.
        Entity.points = 0;
        Harness.press(-1);
        Harness.press(-1);
        Harness.press(-6);
        // Ten frames let the message box be drawn before the pixel is read.
        for (int i = 0; i < 10; i++)
        {
            Play.frame();
        }
        Entity.points = points;
        assertTrue(MessageDialog.isActive());
        // This pixel is on the box only when the box spans the whole screen width. A box 200 wide
        // would leave the background there.
        assertEquals("left edge of the box", 7317759, Harness.pixel(0, 160));
        MessageDialog.close();
        // stage-2 unlock from the side select: back to it on the locked side
        sideSelect();
        offered(3);
        refused(88);
        // After the refusal, the side select stays on the locked side (index 1).
        assertEquals(1, GameScreen.sceneMain.sideIndex);
        assertFalse(cs().isPurchased(3));
        // revive at the player's death in battle: refused, game over
        Play.menu();
        Play.game().startLevelAt(1);
        assertTrue(Harness.until(6, 50));
        // The damage is applied on every poll until the revive offer appears, not just once.
        assertTrue(Play.waitFor(() ->
        {
            BattleScreen.hud.takeDamage(100000);
            return GameScreen.sceneId == 203;
        }, 5000));
        offered(2);
        refused(99);
    }

    @Test
    public void paidPointsPackAfterRetryShowsDoneAndAddsPointsOnce() throws Exception
    {
        store();
        offered(1);
        int points = Entity.points;
        Harness.press(-6);
        assertTrue(Play.shows("短信发送失败", 3000));
        // "重试" offers the item again
        Harness.press(-6);
        // feeType 1 means the item is offered again after the retry.
        assertTrue(Play.waitFor(() -> cs().feeType == 1, 1000));
        offered(1);
        try
        {
            SmsPay.answerPaidForTest(true);
            Harness.press(-6);
            assertTrue(Play.shows(GameConfig.doneTexts[1], 3000));
        }
        finally
        {
            SmsPay.answerPaidForTest(false);
        }
        // Closing the done message returns to the store.
        Harness.press(-6);
        assertTrue(Play.waitFor(() -> GameScreen.sceneId == 96, 1000));
        for (int i = 0; i < 10; i++)
        {
            Play.frame();
        }
        // The pack is credited once: 10200 over the starting points. Crediting the failed try as
        // well would give points + 20400.
        assertEquals(points + 10200, Entity.points);
    }

    @Test
    public void paidSmsCountsTowardTheItemUntilRefused() throws Exception
    {
        sideSelect();
        offered(3);
        // The count is read first because earlier tests may already have sent SMS for this item.
        int sent = SaveData.read(1, 3);
        try
        {
            SmsPay.answerPaidForTest(true);
            Harness.press(-6);
            // The remaining count is the total less those sent before and this one. For example, 3
            // needed with none sent leaves 2.
            assertTrue(Play.shows("发送成功，还需发送" + (GameConfig.smsCounts[3] - sent - 1) + "条", 3000));
        }
        finally
        {
            SmsPay.answerPaidForTest(false);
        }
        // Reloads from the store, so the check sees the saved count rather than the in-memory one.
        SaveData.load();
        assertEquals("the SMS sent is counted and kept", sent + 1, SaveData.read(1, 3));
        // in the module's own store: the game's save flag (its record 1) is no SMS sent for the activation
        assertTrue(CanvasState.getRecord(1, 0) != 0);
        assertEquals(0, SaveData.read(1, 0));
        assertFalse(cs().isPurchased(3));
        refused(88);
        assertFalse(Play.game().isStageUnlocked(1));
    }

    // the offer of the activation (item 0) in a trial-locked battle: the battle waits while it is unpaid
    private static void battleWaits() throws Exception
    {
        offered(0);
        int ticks = GameScreen.levelTicks;
        for (int i = 0; i < 30; i++)
        {
            Play.frame();
        }
        // levelTicks unchanged over 30 frames shows that the battle is paused behind the offer.
        assertEquals("the battle waits", ticks, GameScreen.levelTicks);
        assertEquals(203, GameScreen.sceneId);
    }

    // the stage the map's cursor (on the last stage chosen) is moved to, as a player starts it
    private static void mapStage(int moves) throws Exception
    {
        // from the results: a key closes the list of new achievements, then the next goes to the map
        for (int i = 0; i < 5 && GameScreen.sceneId == 98; i++)
        {
            Play.frame();
            Harness.press(-6);
        }
        assertTrue(Harness.until(105, 5));
        for (int i = 0; i < moves; i++)
        {
            Harness.press(-2);
        }
        Harness.press(-6);
        assertTrue(Harness.until(6, 50));
    }

    // an invincible ship firing plays the stage until it ends or stops for an offer
    private static void playThrough() throws Exception
    {
        // The 20000-frame cap ends the loop if a stage never finishes.
        for (int i = 0; i < 20000 && GameScreen.sceneId == 6; i++)
        {
            BattleScreen.hud.setInvincible(true);
            if (i % 60 == 0)
            {
                Harness.press(-5);
            }
            Harness.frame();
        }
    }

    @Test
    public void job2TrialOffersActivationAfterTheFirstStageAt300FramesAndAtTheEnd() throws Exception
    {
        // stage 1 played to its results, then stage 2 from the map: still the trial's mission, now locked
        Play.menu();
        assertFalse(cs().isPurchased(0));
        SceneMain.slotIndex = 0;
        Play.game().gotoScene(105);
        mapStage(0);
        // Only stage 2 is trial-locked, so stage 1 plays through with no offer.
        assertFalse(Play.game().isTrialLocked());
        playThrough();
        assertEquals(98, GameScreen.sceneId);
        mapStage(1);
        assertEquals(1, Play.game().getMission().getId());
        assertTrue(Play.game().isTrialLocked());
        assertTrue(Harness.until(203, 400));
        // The offer comes about 300 frames into the locked stage, so 301 ± 1 is accepted (300 to
        // 302).
        assertEquals(301, GameScreen.levelTicks, 1);
        battleWaits();
        // refused: the stage ends where GameScreen says, still unpaid
        refused(98);
        assertFalse(cs().isPurchased(0));
        // the next stage from the map; no offer at frame 300 (the demo flag): its end brings the offer
        try
        {
            // The demo flag is set in try and cleared in finally, so later tests run without it.
            Entity.demoMode = true;
            mapStage(1);
            assertTrue(Play.game().isTrialLocked());
            playThrough();
            assertTrue(LevelManager.levelCleared);
            battleWaits();
        }
        finally
        {
            Entity.demoMode = false;
        }
    }

    @Test
    public void job3ActivationAnswersUnpaid() throws Exception
    {
        Play.menu();
        Play.game().gotoScene(122);
        assertTrue(Play.shows("试玩结束", 500));
        Harness.press(-6);
        assertTrue(Play.shows("尊敬的客户", 500));
        Harness.press(-6);
        assertTrue(Play.shows("激活中", 500));
        assertTrue(Play.waitFor(() -> GameScreen.sceneId == 120, 3000));
        assertFalse(Billing.activated);
        String f = Play.frame();
        assertTrue(f, f.contains(Billing.getMessage().substring(0, 4)) && f.contains("重试") && f.contains("返回"));
        Harness.press(-6);
        assertTrue(Play.shows("试玩结束", 500));
        Harness.press(-7);
        assertTrue(Harness.until(2, 5));
    }

    @Test
    public void job4ExitPageOffersMoreGamesOnlyWhenPaid() throws Exception
    {
        Play.menu();
        Harness.press(-1);
        Harness.press(-6);
        assertTrue(Play.shows("确认退出", 500));
        Harness.press(-6);
        assertTrue(Play.shows("更多精彩游戏", 500));
        // Unpaid, the page shows no confirm option.
        assertFalse(Play.frame().contains("确认"));
        Harness.press(-6);
        assertTrue(Harness.until(123, 5));
        int exits = Play.exits;
        try
        {
            // This is set while page 123 is already shown. The next frame must show the confirm
            // option, so the page reads paid on every frame.
            PayHelper.paid = true;
            assertTrue(Play.frame().contains("确认"));
            Harness.press(-6);
            assertTrue(Harness.until(125, 5));
            assertEquals("http://games.example/go/more", Play.urls.lastElement());
            // The count is taken against its value before the link, since earlier tests may
            // already have quit.
            assertEquals("opening the link quits the game", exits + 1, Play.exits);
        }
        finally
        {
            PayHelper.paid = false;
            // The test returns to the menu even after a failure, so the next test starts from the
            // menu.
            Play.menu();
        }
    }
}
