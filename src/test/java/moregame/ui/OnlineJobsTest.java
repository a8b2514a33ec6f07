package moregame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tencent.mbox.cp.MBox;
import com.tencent.mbox.cp.ResponseInfo;

import app.data.Entity;
import app.data.LevelManager;
import app.sound.Harness;
import game.GameScreen;

// The ranking, score upload, QQ login and opponent list, challenge, give-up, more games, and their rules.
// The MBox stand-in keeps one server state for the JVM, so the tests run in name order: the uploads before any
// challenge, job 4 leaves a challenge against 王牌机师 that job 5 gives up, job 5b starts from no challenge.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineJobsTest
{
    /**
     * The challenge screen holds the ranking, the opponent list and the upload dialog in all these
     * tests.
     */
    private static ChallengeScreen cs()
    {
        return GameScreen.rankView;
    }

    // main menu item n (0 = start game ... 3 ranking, 4 challenge, 5 more games), chosen with down and the left soft key
    private static void menuItem(int n)
    {
        // Counts downs from item 0, so the menu cursor must be on its first item.
        for (int i = 0; i < n; i++)
        {
            Harness.press(-2);
        }
        Harness.press(-6);
    }

    // the opponent list (60003) loaded in category team, its best player first (null: any)
    private static boolean listed(int team, String first) throws Exception
    {
        return Play.waitFor(() ->
        {
            // With a newline in front, every drawn string sits between newlines, so the 挑战 check
            // matches that string alone, not a longer one containing it.
            String f = "\n" + Play.frame();
            // Team 0 accepts any category; a named first player must be first in the data and also
            // drawn.
            return GameScreen.sceneId == 60003 && (team == 0 || cs().challengeTeam == team) && f.contains("\n挑战\n")
                && (first == null || cs().network.players[0].nickName.equals(first) && f.contains(first));
        }, 3000);
    }

    @Test
    public void job1RankingScrollsAndBack() throws Exception
    {
        Play.menu();
        menuItem(3);
        assertTrue("waiting text", Play.shows("正在获取积分", 500));
        assertTrue("the stand-in's list, best first", Play.shows("雷霆万钧", 3000));
        assertTrue("more rows than fit", cs().rankLines.length > 10);
        Harness.press(-2);
        assertEquals(1, cs().rankOffset);
        assertFalse(Play.frame().contains("雷霆万钧"));
        Harness.press(-1);
        assertTrue(Play.frame().contains("雷霆万钧"));
        Harness.press(-7);
        assertTrue(Harness.until(85, 5));
    }

    @Test
    public void job1EmptyRankingShowsNoData() throws Exception
    {
        Play.menu();
        menuItem(3);
        assertTrue(Play.shows("雷霆万钧", 3000));
        // the server answers the next query with no scores
        cs().network.onNetworkResult(MBox.CMD_RANKING, new ResponseInfo(0, ""));
        // The empty answer goes straight to the network callback, so the next frames draw it
        // without a server round trip.
        assertTrue(Play.shows("无积分数据", 2000));
        assertEquals(0, cs().rankLines.length);
    }

    @Test
    public void job2UploadShowsResultRewardOnce() throws Exception
    {
        Play.menu();
        Entity.points = 23456;
        // what the results screen (98) calls with the level's score
        cs().openShare(Entity.points, "第1关", "分享");
        assertTrue(Play.shows("是否上传积分", 500));
        assertTrue(Play.frame().contains("23456分"));
        Harness.press(-6);
        assertTrue(Play.shows("获得奖励", 3000));
        // Twenty more frames on the reward screen must not add the reward again: 23456 + 10 =
        // 23466.
        for (int i = 0; i < 20; i++)
        {
            Play.frame();
        }
        assertEquals("reward added once", 23466, Entity.points);
        Harness.press(-7);
        assertTrue(Harness.until(105, 5));
        // the stand-in ranks the uploaded score
        Play.menu();
        menuItem(3);
        assertTrue(Play.shows("23456", 3000));
    }

    @Test
    public void job2FailedUploadRetriesRewardOnce() throws Exception
    {
        Play.menu();
        Entity.points = 100;
        try
        {
            // Reset in finally, because the server state is shared across the JVM and a failed
            // assertion must not leave later tests offline.
            MBox.setOfflineForTest(true);
            cs().openShare(Entity.points, "第1关", "分享");
            assertTrue(Play.shows("是否上传积分", 500));
            Harness.press(-6);
            assertTrue(Play.shows("上传失败", 3000));
            assertTrue(Play.frame().contains("重新上传"));
            assertEquals("no reward for a failed upload", 100, Entity.points);
        }
        finally
        {
            MBox.setOfflineForTest(false);
        }
        // The left soft key retries the upload now that the server answers.
        Harness.press(-6);
        assertTrue(Play.shows("获得奖励", 3000));
        Play.frame();
        // 100 + 10: only the successful retry pays; the failed attempt added nothing.
        assertEquals(110, Entity.points);
        Harness.press(-7);
        assertTrue(Harness.until(105, 5));
    }

    @Test
    public void job3LoginThenListInFourCategories() throws Exception
    {
        Play.menu();
        menuItem(4);
        if (!cs().network.mbox.isLogin())
        {
            assertTrue(Play.shows("请先登录QQ", 500));
        }
        // friends first after the login, the best players when already logged in
        assertTrue(listed(0, null));
        // the first of each list (3, the scores nearest mine, depends on my uploads)
        String[] firstOf = { null, "蓝天战鹰", "雷霆万钧", null, "雷霆万钧" };
        // firstOf is indexed by category 1 to 4; index 0 is unused and category 3 is left
        // unchecked.
        int team = cs().challengeTeam;
        // Five checks: four right presses (-4) visit every category and come back to the start;
        // the fifth press is left (-3), and team is not stepped for it.
        for (int i = 0; i < 5; i++)
        {
            assertTrue("category " + team, listed(team, firstOf[team]));
            Harness.press(i < 4 ? -4 : -3);
            // Next category, wrapping 4 to 1: for example 2 becomes 3, and 4 becomes 1.
            team = i < 4 ? team % 4 + 1 : team;
        }
        // left: the category before
        team = (team + 2) % 4 + 1;
        // (team + 2) % 4 + 1 steps back one with wrap: 3 gives 2, and 1 gives 4.
        assertTrue(listed(team, firstOf[team]));
        // down past the visible rows scrolls the list, up comes back
        for (int i = 0; i < 5; i++)
        {
            Harness.press(-2);
        }
        assertEquals(5, cs().rankList.getSelected());
        String f = Play.frame();
        // Selecting index 5 must have scrolled row 0 out of sight.
        assertTrue(f.contains(cs().network.players[5].nickName) && !f.contains(cs().network.players[0].nickName));
        Harness.press(-1);
        assertEquals(4, cs().rankList.getSelected());
        Harness.press(-7);
        assertTrue(Harness.until(85, 5));
    }

    @Test
    public void job3bListErrorRetries() throws Exception
    {
        Play.menu();
        try
        {
            MBox.setOfflineForTest(true);
            cs().openChallenge();
            assertTrue(Play.shows("获取数据异常", 3000));
            assertTrue(Play.frame().contains("重试"));
        }
        finally
        {
            MBox.setOfflineForTest(false);
        }
        Harness.press(-6);
        assertTrue(listed(cs().challengeTeam, null));
        Harness.press(-7);
        assertTrue(Harness.until(85, 5));
    }

    // the opponent list of category 4 (the best players) with the named player selected
    private static void selectBest(String name) throws Exception
    {
        Play.menu();
        cs().openChallenge();
        assertTrue(listed(0, null));
        // When already logged in the list may open on category 4; any other start must reach 4
        // with one left press.
        if (cs().challengeTeam != 4)
        {
            Harness.press(-3);
            assertTrue(listed(4, "雷霆万钧"));
        }
        // At most 12 down presses before the name is taken as not listed.
        for (int i = 0; !cs().network.players[cs().rankList.getSelected()].nickName.equals(name); i++)
        {
            assertTrue(i < 12);
            Harness.press(-2);
        }
    }

    @Test
    public void job4ChallengeBusyThenDeclaredAndStarted() throws Exception
    {
        // 夜猫子 is already challenging someone: state 3, and the only way on is to give up
        selectBest("夜猫子");
        Harness.press(-6);
        assertTrue(Play.shows("正在挑战其他选手，无法继续夜猫子", 3000));
        Harness.press(-7);
        assertTrue(Play.shows("成功放弃对手", 3000));
        Harness.press(-7);
        assertTrue(Harness.until(60003, 5));
        selectBest("王牌机师");
        Harness.press(-6);
        assertTrue(Play.shows("正在连接服务器", 500));
        assertTrue("declared, both players shown", Play.shows("开始挑战", 3000));
        String both = Play.frame();
        assertTrue(both.contains("王牌机师") && both.contains("QQ玩家") && both.contains("16500"));
        Harness.press(-6);
        // the battle on the opponent's challenge level (dataKey byte 0 = 6)
        assertTrue(Harness.until(80, 5));
        assertTrue(Harness.until(6, 50));
        assertEquals(5, LevelManager.stageIndex);
    }

    @Test
    public void job5GiveUpCurrentOpponentBackToList() throws Exception
    {
        // a running challenge against 王牌机师 (declaring it again is accepted)
        selectBest("王牌机师");
        Harness.press(-6);
        assertTrue(Play.shows("开始挑战", 3000));
        Harness.press(-7);
        selectBest("飞翔的鱼");
        Harness.press(-6);
        assertTrue("my current opponent holds me", Play.shows("无法继续王牌机师", 3000));
        Harness.press(-7);
        assertTrue(Play.shows("正在连接服务器", 500));
        assertTrue(Play.shows("成功放弃对手", 3000));
        Harness.press(-7);
        assertTrue(Harness.until(60003, 5));
        // free again (my info is fetched anew with the list)
        selectBest("飞翔的鱼");
        assertEquals(0, cs().network.myInfo.status);
    }

    @Test
    public void job5bUploadAfterChallengeShowsItThenPlain() throws Exception
    {
        // free again (the give-up test), a challenge declared against 王牌机师
        selectBest("王牌机师");
        // Relies on job 5 running first, in name order, to have freed me.
        assertEquals(0, cs().network.myInfo.status);
        Harness.press(-6);
        assertTrue(Play.shows("开始挑战", 3000));
        // the challenge battle won: its upload settles the challenge against the opponent's score
        Entity.points = 20000;
        cs().openShare(Entity.points, "第6关", "分享");
        Harness.press(-6);
        assertTrue(Play.shows("获得奖励", 3000));
        String f = Play.frame();
        assertTrue(f, f.contains("对手成绩") && f.contains("16500"));
        // 20000 + 20: the challenge upload pays 20, and the plain one after it 10 (20020 + 10 =
        // 20030).
        assertEquals("challenge reward", 20020, Entity.points);
        Harness.press(-7);
        // the next upload is a plain one again
        cs().openShare(Entity.points, "第1关", "分享");
        Harness.press(-6);
        assertTrue(Play.shows("获得奖励", 3000));
        assertFalse(Play.frame().contains("对手成绩"));
        assertEquals(20030, Entity.points);
        Harness.press(-7);
    }

    @Test
    public void job6MoreGamesChooseOpenAndReturn() throws Exception
    {
        Play.menu();
        // The exit counter is static for the whole run, so only its increase is checked.
        int exits = Play.exits;
        // the main menu's right soft key, where its more-games sign is drawn
        Harness.press(-7);
        assertTrue(Harness.until(200, 5));
        Play.frame();
        String first = Play.frame();
        Harness.press(-4);
        String second = Play.frame();
        assertFalse("right shows the next game", first.equals(second));
        Harness.press(-3);
        assertEquals(first, Play.frame());
        // the banner scrolls, the light runs around the picture
        HashSet<Integer> looks = new HashSet<Integer>();
        // The capture assumes a 240 by 320 harness screen; a scan length of 240 matches that
        // width.
        int[] rgb = new int[240 * 320];
        for (int i = 0; i < 8; i++)
        {
            Play.frame();
            Harness.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            // Distinct hashes of the pixels across 8 frames prove that the screen moves.
            looks.add(Arrays.hashCode(rgb));
        }
        assertTrue(looks.size() > 1);
        Harness.press(-4);
        int chosen = 0;
        // Whichever of the three titles the second page shows picks the Tj<n>Url property; with no
        // match n stays 0.
        for (int n = 1; n <= 3; n++)
        {
            chosen = second.contains(GameConfig.titles[n - 1][0]) ? n : chosen;
        }
        // Cleared so that lastElement is the URL of this request.
        Play.urls.clear();
        Harness.press(-5);
        assertTrue(Play.shows("下载游戏可能会退出游戏", 500));
        Harness.press(-6);
        assertTrue(Harness.until(204, 10));
        Play.frame();
        assertEquals(game.STA.midlet.getAppProperty("Tj" + chosen + "Url"), Play.urls.lastElement());
        // The exit request is only counted, so the game keeps running and can reach the menu
        // again.
        assertEquals("the request ends the game", exits + 1, Play.exits);
        Play.menu();
        // in-game (202) the right soft key goes back to the menu; 201 opens the game center
        Play.game().gotoScene(202);
        assertTrue(Harness.until(202, 5));
        Play.frame();
        Harness.press(-7);
        assertTrue(Harness.until(85, 5));
        Play.game().gotoScene(201);
        assertTrue(Harness.until(201, 5));
        assertEquals(game.STA.midlet.getAppProperty("GameCenterUrl"), Play.urls.lastElement());
        assertEquals(exits + 2, Play.exits);
    }
}
