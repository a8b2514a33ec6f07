package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.data.Entity;
import app.data.LevelManager;
import app.data.MonsterSprite;
import app.data.SpriteTable;
import app.data.Unit;
import app.groupcache.GroupFrame;
import app.sound.CanvasState;
import app.sound.Harness;
import app.sound.MessageDialog;
import game.scene.PauseManager;
import game.scene.SceneMain;
import moregame.ui.Play;

// A level played through to the boss, the results, game over, the battle keys, the assembly and
// the ally's outro, the boss showcase; and the rules they rest on. Level 1 (table txt/3) is never trial-locked.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest
{
    /**
     * The record store of the save, read in keep() and written back whole in restore().
     */
    private static final String STORE = "plane_CH_ID=7v1.7";
    private int[] save;
    private int kills;
    private int diagonals;
    private GameScreen gs;

    @Before
    public void keep() throws Exception
    {
        gs = Play.menu();
        gs.saveData();
        CanvasState.flush();
        // Read after saveData and flush, so restore() puts back exactly the save the test found.
        save = CanvasState.readStore(STORE, 2500);
        kills = Entity.kills;
        diagonals = SceneMain.eightWayMove;
    }

    // the save as before (reloaded by the title, which goes on to the menu), and the flags a test changed
    @After
    public void restore() throws Exception
    {
        // Keys, invincibility, pause and dialog are undone before the save is written back.
        // Otherwise a test's leftover state would reach the next test's level.
        BattleScreen.clearKeys();
        BattleScreen.hud.setInvincible(false);
        if (PauseManager.isPaused())
        {
            PauseManager.togglePause();
        }
        MessageDialog.close();
        Entity.kills = kills;
        SceneMain.eightWayMove = diagonals;
        CanvasState.writeStore(STORE, save);
        CanvasState.loadCommon();
        gs.gotoScene(0);
        // At most 5 frames to the title.
        assertTrue(Harness.until(0, 5));
        Play.menu();
    }

    // Level n as the hub starts it (scenes 80 then 6); the ship has flown in
    private void level(int n) throws Exception
    {
        // 1-based: level 1 is stageIndex 0.
        gs.startLevelAt(n);
        assertTrue(Harness.until(80, 2));
        assertTrue(Harness.until(6, 20));
        // Up to 100 frames of the ship flying in.
        for (int i = 0; i < 100 && Entity.entering; i++)
        {
            Harness.frame();
        }
        assertFalse(Entity.entering);
    }

    // Frames until the level's clock reaches tick (a key through the assembly screens); false if the battle left scene 6
    private static boolean playTo(int tick) throws Exception
    {
        // Capped at 3000 frames. Stops early when the battle leaves scene 6, for results or game
        // over.
        for (int i = 0; i < 3000 && GameScreen.levelTicks < tick && GameScreen.sceneId == 6; i++)
        {
            // State 2 is the assembly, which moves on with fire; pressed every 10th frame.
            if (BattleScreen.state == 2 && i % 10 == 0)
            {
                Harness.press(-5);
            }
            Harness.frame();
        }
        return GameScreen.sceneId == 6;
    }

    // The key held down for some frames, the key fields as keyPressed sets them, then released
    private static void hold(int key, int frames)
    {
        CanvasState.keyHeld = key;
        CanvasState.keyBits |= 1 << GameScreen.keyToIndex(key);
        for (int i = 0; i < frames; i++)
        {
            Harness.frame();
        }
        BattleScreen.clearKeys();
    }

    // Shots in flight of owner, or (owner null) of all actors of that kind
    private static int count(Entity owner, int kind)
    {
        int n = 0;
        for (int i = 0; LevelManager.effects != null && i < LevelManager.effects.length; i++)
        {
            Entity w = LevelManager.effects[i].world;
            // Kind 0 counts player shots and kind 2 enemy shots, as the asserts below use them.
            n += owner != null ? (w == owner ? 1 : 0) : (Entity.getKind(w.typeId) == kind ? 1 : 0);
        }
        return n;
    }

    // A living actor of the type
    private static Entity enemy(int typeId)
    {
        for (int i = 0; LevelManager.enemies != null && i < LevelManager.enemies.length; i++)
        {
            if (LevelManager.enemies[i].typeId == typeId && !LevelManager.enemies[i].dead)
            {
                return LevelManager.enemies[i];
            }
        }
        return null;
    }

    @Test
    public void job1LevelLoadsShipMovesFiresEnemiesEnterOnPathsShootAndHit() throws Exception
    {
        level(1);
        Entity ship = BattleScreen.hud;
        assertEquals(0, LevelManager.stageIndex);
        assertEquals("the level table txt/3", 10, SpriteTable.ids.length);
        assertEquals(ship.maxHealth, ship.health);
        assertEquals(120, ship.posX);
        // Two moveSteps per frame: 5 frames of left (-3) move 10 steps.
        int step = 2 * Entity.moveStep;
        hold(-3, 5);
        assertEquals(120 - 5 * step, ship.posX);
        // 54 (key 6) moves right for 3 frames, a net 2 frames left.
        hold(54, 3);
        assertEquals(120 - 2 * step, ship.posX);
        // Up (-1) from the start height 260.
        hold(-1, 2);
        assertEquals(260 - 2 * step, ship.posY);
        assertTrue("the ship fires", count(ship, 0) > 0);

        // the first group (3 x enemy 9 on path 0 from (60,-20) through (60,100)) enters at tick 20 and shoots
        assertTrue(playTo(60));
        Entity first = enemy(9);
        assertNotNull(first);
        assertEquals(60, first.pathX[1]);
        assertTrue(first.isOnScreen());
        int health = ship.health;
        boolean shot = false;
        // Up to 600 frames until the first hit lands.
        for (int i = 0; i < 600 && ship.health == health; i++)
        {
            shot |= count(null, 2) > 0;
            Harness.frame();
        }
        assertTrue("enemy shots", shot);
        assertTrue("hits cost health", ship.health < health);
        assertTrue(Entity.hitCount > 0);
        assertTrue("kills score", GameScreen.stageScore > 0);
    }

    @Test
    public void job2BossWithHealthBarKilledLevelClearsToResults() throws Exception
    {
        level(1);
        // Invincible, so the ship lives to the boss.
        BattleScreen.hud.setInvincible(true);
        // the boss (50) comes at tick 540, its bar 5 ticks later
        assertTrue(playTo(546));
        Entity boss = enemy(50);
        assertNotNull(boss);
        assertNotNull(LevelManager.bossBars[0]);
        // The bar is in state 1 when shown, 2 or more later, and 0 once the boss is dead.
        assertEquals(1, LevelManager.bossBars[0].getState());
        assertTrue(playTo(565));
        assertTrue(LevelManager.bossBars[0].getState() >= 2);
        // the table ends at 540: the level waits for the boss
        assertFalse(LevelManager.levelCleared);
        int score = GameScreen.stageScore;
        for (int i = 0; i < 3000 && GameScreen.sceneId == 6; i++)
        {
            Harness.frame();
        }
        assertTrue(boss.deathHandled);
        assertEquals(0, LevelManager.bossBars[0].getState());
        assertTrue(LevelManager.levelCleared);
        assertEquals("results", 98, GameScreen.sceneId);
        // The boss kill adds at least 5000.
        assertTrue(GameScreen.stageScore >= score + 5000);
    }

    // The ship at 1 health, finished by the enemies' shots: the revive offer (fee item 2)
    private static void dies() throws Exception
    {
        Entity ship = BattleScreen.hud;
        // Leaves exactly 1 health.
        ship.takeDamage(ship.maxHealth - 1);
        assertEquals(1, ship.health);
        // By tick 40 the first group, in at tick 20, is shooting.
        assertTrue(playTo(40));
        for (int i = 0; i < 800 && !ship.dead; i++)
        {
            Harness.frame();
        }
        assertTrue(ship.dead);
        assertEquals(0, ship.health);
        assertTrue("a dead ship does not move", Entity.isBlocked());
        assertTrue(Harness.until(203, 40));
        assertEquals("the revive offer", 2, GameScreen.rankView.feeIndex);
        assertTrue(shows("返回"));
    }

    private static boolean shows(String text) throws Exception
    {
        return Play.shows(text, 3000L);
    }

    @Test
    public void job3LosingAllHealthOffersReviveRefusedIsGameOver() throws Exception
    {
        level(1);
        dies();
        // The right soft key refuses the offer; 99 is game over.
        Harness.press(-7);
        assertTrue("refused: game over", Harness.until(99, 5));
    }

    // Revive paid (the billing stand-in told to answer paid): the ship is back whole, for a while untouchable
    @Test
    public void ruleRevivePaidRestoresShipWithGrace() throws Exception
    {
        level(1);
        dies();
        int revives = Entity.reviveCount;
        try
        {
            sms.sdk.SmsPay.answerPaidForTest(true);
            Harness.press(-6);
            // The first four characters of the done text of item 2.
            assertTrue(shows(moregame.ui.GameConfig.doneTexts[2].substring(0, 4)));
        }
        finally
        {
            sms.sdk.SmsPay.answerPaidForTest(false);
        }
        Harness.press(-6);
        assertTrue(Harness.until(6, 5));
        Entity ship = BattleScreen.hud;
        assertFalse(ship.dead);
        assertEquals(ship.maxHealth, ship.health);
        assertEquals(revives + 1, Entity.reviveCount);
        ship.takeDamage(10);
        // 10 damage right after the revive is absorbed.
        assertEquals("grace after the revive", ship.maxHealth, ship.health);
        int ticks = GameScreen.levelTicks;
        assertTrue(playTo(ticks + 10));
    }

    @Test
    public void job4BattleKeysPauseWeaponSpecialsAndHub() throws Exception
    {
        level(1);
        Entity ship = BattleScreen.hud;
        BattleScreen.hud.setInvincible(true);
        // no power C yet: 0 pauses and resumes
        Harness.press(48);
        assertTrue(PauseManager.isPaused());
        int ticks = GameScreen.levelTicks;
        assertTrue(Play.frame().contains("暂停"));
        // The level clock stands still while paused.
        assertEquals(ticks, GameScreen.levelTicks);
        Harness.press(48);
        assertFalse(PauseManager.isPaused());
        // powers A (tick 70), B (190) and C (300) unlocked by the level table
        assertTrue(playTo(305));
        assertTrue(Entity.bombKeyEnabled && Entity.chargeKeyEnabled && Entity.switchKeyEnabled);
        int weapon = BattleScreen.weaponIndex;
        Harness.press(48);
        assertFalse("0 switches weapon now", PauseManager.isPaused());
        // Weapons cycle through 5.
        assertEquals((weapon + 1) % 5, BattleScreen.weaponIndex);
        assertEquals(BattleScreen.weaponIndex, ship.phase);
        Harness.press(53);
        assertEquals("5: special A", Entity.PHASE_BOMB, ship.phase);
        // Up to 40 frames for special A to end.
        for (int i = 0; i < 40 && ship.phase != BattleScreen.weaponIndex; i++)
        {
            Harness.frame();
        }
        int coins = Entity.coins;
        assertTrue(coins >= 30);
        Harness.press(-7);
        assertEquals("right soft key: special B", Entity.PHASE_CHARGE, ship.phase);
        // Special B costs 30 coins.
        assertEquals(coins - 30, Entity.coins);
        Harness.press(-6);
        // The left soft key opens the hub, scene 105.
        assertTrue(Harness.until(105, 2));
        Harness.press(-7);
        assertTrue("the hub's back key resumes", Harness.until(6, 2));
    }

    // the in-battle menu's "重新开始" and the game over's "重试" start the level without the parts collected;
    // a start from the stage map keeps them
    @Test
    public void ruleRestartDropsThePartsANewStartKeepsThem() throws Exception
    {
        level(1);
        // Entity.kills holds the parts collected (see job5). Each restart below must reset 3 to 0.
        Entity.kills = 3;
        dies();
        Harness.press(-7);
        assertTrue(Harness.until(99, 5));
        Harness.press(-6);
        assertTrue(Harness.until(6, 20));
        assertEquals(0, Entity.kills);
        Entity.kills = 3;
        Harness.press(-6);
        assertTrue(Harness.until(105, 2));
        // Down one entry, then select: the hub's restart.
        Harness.press(-2);
        Harness.press(-6);
        assertTrue(Harness.until(6, 20));
        assertEquals(0, Entity.kills);
        Entity.kills = 3;
        Play.menu();
        // A start from scene 105 entered from the menu, which keeps the parts.
        SceneMain.slotIndex = 0;
        gs.gotoScene(105);
        assertTrue(Harness.until(105, 2));
        Harness.press(-6);
        assertTrue(Harness.until(6, 20));
        // At least 3, since the level may add parts.
        assertTrue("the parts are kept", Entity.kills >= 3);
    }

    @Test
    public void job5PartsRunTheAssemblyAndTheAllyOutroMovesOn() throws Exception
    {
        level(1);
        BattleScreen.hud.setInvincible(true);
        int parts = Entity.kills;
        // the group at tick 250 waits to be killed and drops a part (item 2)
        for (int i = 0; i < 1000 && BattleScreen.state != 2; i++)
        {
            Harness.frame();
        }
        assertEquals("assembly", 2, BattleScreen.state);
        assertEquals(parts + 1, Entity.kills);
        // The enemies are gone while the assembly runs.
        assertNull("the battle is cleared for it", LevelManager.enemies);
        int ticks = GameScreen.levelTicks;
        for (int i = 0; i < 400 && BattleScreen.state == 2; i++)
        {
            if (i % 10 == 0)
            {
                Harness.press(-5);
            }
            Harness.frame();
        }
        assertEquals("back to the battle", 1, BattleScreen.state);
        assertTrue(LevelManager.cutsceneActive);
        assertTrue(playTo(ticks + 10));

        // the activation paid (the billing stand-in's answer through ChallengeScreen): the ally's outro, then the results
        gs.handleResult(true, 0);
        assertEquals(4, BattleScreen.state);
        Entity ally = BattleScreen.allyHud;
        assertNotNull(ally);
        for (int i = 0; i < 30; i++)
        {
            Harness.frame();
        }
        // After 30 frames the ally is at y 160 or above.
        assertTrue("the ally flies in", ally.posY <= 160);
        assertTrue(count(ally, 0) > 0);
        for (int i = 0; i < 100 && GameScreen.sceneId == 6; i++)
        {
            Harness.frame();
        }
        assertNull(BattleScreen.allyHud);
        assertEquals(98, GameScreen.sceneId);
        assertEquals(1, BattleScreen.state);
    }

    // The sixth part completes the Gundam: the assembly ends with its message, and the battle goes on
    @Test
    public void ruleSixthPartActivatesTheGundamThenBattleGoesOn() throws Exception
    {
        // Five parts before the level, so the next drop is the sixth.
        Entity.kills = 5;
        level(1);
        BattleScreen.hud.setInvincible(true);
        for (int i = 0; i < 1000 && BattleScreen.state != 2; i++)
        {
            Harness.frame();
        }
        assertEquals(6, Entity.kills);
        String drawn = "";
        for (int i = 0; i < 400 && !drawn.contains("“高达战机”已经激活！"); i++)
        {
            if (i % 10 == 0)
            {
                Harness.press(-5);
            }
            drawn = Play.frame();
        }
        assertTrue(drawn, drawn.contains("“高达战机”已经激活！"));
        for (int i = 0; i < 400 && BattleScreen.state == 2; i++)
        {
            if (i % 10 == 0)
            {
                Harness.press(-5);
            }
            Harness.frame();
        }
        assertEquals("back to the battle", 1, BattleScreen.state);
        assertTrue(playTo(GameScreen.levelTicks + 10));
    }

    @Test
    public void job6ShowcaseOfBossesWithTipsReturnsToTitle() throws Exception
    {
        // what the title does after 300 idle frames
        gs.gotoScene(8);
        assertTrue(Harness.until(8, 2));
        // Boss type ids in showcase order, each shown with the tip at the same index.
        int[] bosses = { 58, 68, 64, 71 };
        String[] tips = { "第七使徒：大王花", "第八使徒：黑寡妇", "第十二使徒：虎鲸", "？？？？" };
        for (int t = 0; t < 4; t++)
        {
            String drawn = "";
            for (int i = 0; i < 80 && !drawn.contains(tips[t]); i++)
            {
                drawn = Play.frame();
            }
            assertTrue(drawn, drawn.contains(tips[t]));
            assertEquals("boss " + bosses[t], bosses[t], LevelManager.enemies[0].typeId);
        }
        // The showcase returns to the title within 70 frames.
        assertTrue(Harness.until(0, 70));
    }

    // Damage: a hit is followed by a grace time; an invincible ship takes none. A kill scores and its drop is
    // collected by the ship with its effect (item 3: +20% health)
    @Test
    public void ruleHitsGraceKillScoreAndDropEffect() throws Exception
    {
        level(1);
        Entity ship = BattleScreen.hud;
        ship.takeDamage(50);
        assertEquals(ship.maxHealth - 50, ship.health);
        ship.takeDamage(50);
        assertEquals("grace after a hit", ship.maxHealth - 50, ship.health);
        // 31 frames let the grace time lapse, so the unchanged health below comes from
        // invincibility alone.
        for (int i = 0; i < 31; i++)
        {
            Harness.frame();
        }
        int health = ship.health;
        ship.setInvincible(true);
        ship.takeDamage(50);
        assertEquals(health, ship.health);

        // group 2 (3 x enemy 10) enters at tick 70, one of them carries item 3
        assertTrue(playTo(72));
        Entity carrier = null;
        for (int i = 0; i < LevelManager.enemies.length; i++)
        {
            // Keeps the last carrier found.
            carrier = LevelManager.enemies[i].dropKind == 3 ? LevelManager.enemies[i] : carrier;
        }
        assertNotNull(carrier);
        int score = GameScreen.stageScore;
        int money = LevelManager.money;
        carrier.takeDamage(carrier.health + 100);
        assertTrue(carrier.dead);
        // Scores are indexed by type id minus 9, so enemy 10 uses scores[1]. Score and money both
        // grow by it.
        assertEquals(score + MonsterSprite.scores[10 - 9], GameScreen.stageScore);
        assertEquals(money + MonsterSprite.scores[10 - 9], LevelManager.money);
        health = ship.health;
        for (int i = 0; i < 100 && ship.health == health; i++)
        {
            Harness.frame();
        }
        // Item 3 heals a fifth of max health, capped at max: max 500, health 450 gives 500.
        assertEquals(Math.min(ship.maxHealth, health + ship.maxHealth / 5), ship.health);
    }

    // Before their powers 5 and the right soft key do nothing; special B is refused with a message when the
    // gauge is short; while paused the battle and the other keys stand still; no weapon switch during a special
    @Test
    public void ruleSpecialsGaugePauseAndSwitchLimits() throws Exception
    {
        level(1);
        Entity ship = BattleScreen.hud;
        ship.setInvincible(true);
        // Before tick 70 no power is unlocked.
        assertFalse(Entity.bombKeyEnabled || Entity.chargeKeyEnabled || Entity.switchKeyEnabled);
        Harness.press(53);
        Harness.press(-7);
        assertEquals(0, ship.phase);
        Harness.press(48);
        assertTrue(PauseManager.isPaused());
        int x = ship.posX;
        int ticks = GameScreen.levelTicks;
        Harness.press(-5);
        Harness.press(-7);
        hold(-3, 5);
        assertEquals(x, ship.posX);
        assertEquals(ticks, GameScreen.levelTicks);
        assertEquals(0, ship.phase);
        assertTrue(PauseManager.isPaused());
        Harness.press(48);
        assertFalse(PauseManager.isPaused());

        assertTrue(playTo(305));
        // Empties the gauge.
        Entity.addCoins(-Entity.coins);
        Harness.press(-7);
        assertEquals("refused: gauge short", 0, Entity.coins);
        assertEquals(BattleScreen.weaponIndex, ship.phase);
        String drawn = Play.frame();
        assertTrue(drawn, drawn.contains("必杀不足，无法使用"));
        Entity.addCoins(30);
        Harness.press(-7);
        assertEquals(Entity.PHASE_CHARGE, ship.phase);
        int weapon = BattleScreen.weaponIndex;
        Harness.press(48);
        assertEquals("no switch while charging", weapon, BattleScreen.weaponIndex);
        assertFalse(PauseManager.isPaused());
    }

    // A group without a timeout waits for all its enemies, not only the last one spawned. A bomb removes every
    // enemy shot, side by side too, and no other; one effect removed keeps the others, whatever indices an
    // earlier removal pass left in the shared list
    @Test
    public void ruleGroupWaitsForAllItsEnemiesBombAndRemovalKeepTheRest() throws Exception
    {
        level(1);
        Entity ship = BattleScreen.hud;
        ship.setInvincible(true);
        SpriteTable.startY[0] = -1;
        assertTrue(playTo(25));
        assertEquals(3, LevelManager.enemies.length);
        for (int i = 0; i < 3; i++)
        {
            // All three spawned from the same row.
            assertEquals(0, LevelManager.enemies[i].spawnRow);
        }
        boolean pair = false;
        for (int n = 0; n < 600 && !pair; n++)
        {
            Harness.frame();
            for (int i = 0; LevelManager.effects != null && i < LevelManager.effects.length - 1; i++)
            {
                // Two neighbouring effects that are not the ship's: enemy shots side by side.
                pair |= LevelManager.effects[i].world != ship && LevelManager.effects[i + 1].world != ship;
            }
        }
        assertTrue(pair);
        int mine = count(ship, 0);
        // Removes every enemy shot and none of the ship's.
        ship.fire();
        assertEquals(0, count(null, 2));
        assertEquals(mine, count(ship, 0));

        Unit[] before = LevelManager.effects;
        assertTrue(before.length >= 3);
        // Two dead enemies removed first shift the shared list before the single removal.
        LevelManager.enemies[1].deathHandled = true;
        LevelManager.enemies[2].deathHandled = true;
        LevelManager.removeDeadEnemies();
        LevelManager.removeEffectAt(0);
        assertEquals(before.length - 1, LevelManager.effects.length);
        for (int i = 0; i < LevelManager.effects.length; i++)
        {
            // The rest move down by one, the same objects.
            assertSame(before[i + 1], LevelManager.effects[i]);
        }
    }

    // A homing shot turns the short way round to its target; a shot of types 29..35 is as wide as its image,
    // as it is drawn, and hits only what it overlaps
    @Test
    public void ruleHomingTurnsTheShortWayShotsHitByTheirWidth() throws Exception
    {
        level(1);
        Entity ship = BattleScreen.hud;
        ship.setInvincible(true);
        assertNull("no enemy yet: the homing shot heads straight up", LevelManager.enemies);
        // Starts at 275 degrees. With no target the shot turns to 270, straight up, after one
        // move.
        LevelManager.addEffect(ship, 1, 0, 120, 200, 8, 275, 1);
        Unit homing = LevelManager.effects[LevelManager.effects.length - 1];
        homing.move();
        // angle is private, so it is read through reflection.
        java.lang.reflect.Field angle = Unit.class.getDeclaredField("angle");
        angle.setAccessible(true);
        assertEquals(270, angle.getInt(homing));

        assertTrue(playTo(60));
        Entity e = enemy(9);
        int w = GroupFrame.getCache(8).loadFrame(13 + 58, (byte) -1, 50).getWidth();
        int left = e.posX - e.getHitWidth() / 2;
        int y = e.posY + e.getHitOffsetY();
        // Centred a quarter width left of the hit box's left edge, the shot overlaps. At three
        // quarters it misses. w 40, left 100: 70..110 overlaps, 50..90 does not.
        LevelManager.addEffect(ship, 0, 30, left - w / 4, y, 1, 270, 1);
        assertTrue("overlapping", LevelManager.effects[LevelManager.effects.length - 1].tryAttack());
        LevelManager.addEffect(ship, 0, 30, left - 3 * w / 4, y, 1, 270, 1);
        assertFalse("beside", LevelManager.effects[LevelManager.effects.length - 1].tryAttack());
    }

    // The ship stays on the screen; 1/3/7/9 go diagonally only with the option on, two arrows always do
    @Test
    public void ruleMovementClampedDiagonalsWhereAllowed() throws Exception
    {
        level(1);
        Entity ship = BattleScreen.hud;
        ship.setInvincible(true);
        hold(-3, 60);
        // Clamped to half the ship's size from each edge of the 240x320 screen.
        assertEquals(ship.getWidth() / 2, ship.posX);
        hold(-1, 60);
        assertEquals(ship.getHeight() / 2, ship.posY);
        hold(-4, 60);
        hold(-2, 60);
        assertEquals(240 - ship.getWidth() / 2, ship.posX);
        assertEquals(320 - ship.getHeight() / 2, ship.posY);

        int step = 2 * Entity.moveStep;
        SceneMain.eightWayMove = 0;
        int x = ship.posX;
        int y = ship.posY;
        // 49 is key 1, up-left.
        hold(49, 3);
        assertEquals(x, ship.posX);
        assertEquals(y, ship.posY);
        SceneMain.eightWayMove = 1;
        hold(49, 3);
        assertEquals(x - 3 * step, ship.posX);
        assertEquals(y - 3 * step, ship.posY);
        SceneMain.eightWayMove = 0;
        // The up bit held with left moves diagonally with the option off: 3 more frames, 6 steps
        // in all.
        CanvasState.keyBits |= 1 << GameScreen.keyToIndex(-1);
        hold(-3, 3);
        assertEquals(x - 6 * step, ship.posX);
        assertEquals(y - 6 * step, ship.posY);
    }
}
