/*
 * Models every battle actor in one class, choosing its behaviour from a kind derived from typeId:
 * the player side, an enemy or a boss. Match-wide state (coins, bombs, combo, shop points, the
 * entering and exiting flags, the blink clock) lives in static fields that the actor methods
 * change and other screens read. tick moves an actor, runs its Emitter children and checks ramming
 * against BattleScreen.hud, while tickPhase and tickLabel advance the ship's special and label
 * timers. Drawing is split into passes: drawEffects, drawFrame, draw, drawSegments and drawLabel.
 * Enemies walk copied TileMap waypoint paths, and a boss with more forms comes back to life after
 * each death animation with the attack of its next form.
 */
package app.data;

import javax.microedition.lcdui.Graphics;

import app.groupcache.GroupCache;
import app.groupcache.GroupFrame;
import app.sound.CanvasState;
import game.BattleScreen;
import game.GameScreen;
import game.MathUtil;

// One actor of the battle: the player's ship (BattleScreen.hud, typeId 1 or 2 after setSide), the ally
// (BattleScreen.allyHud), the enemies (typeId 9..49, MonsterSprite rows) and the bosses (typeId 50..73,
// RecordCache keys typeId-50). Every actor is drawn from the composite sprite sheet Entity.sheet.
public class Entity
{
    // ---------- shared state ----------
    public static GroupCache sheet;
    // Sheet frames shared by all actors (the sheet pack "grp", see FrameTable for the per-type frames)
    private static final int FRAME_EXPLOSION = 1;
    /**
     * The ship's own death shows this explosion at one frame per 3 ticks, while every other actor
     * plays its FrameTable death frames at one frame per 2 ticks.
     */
    private static final int FRAME_BIG_EXPLOSION = 9;
    private static final int EXPLOSION_FRAMES = 8;
    private static final int FRAME_FLASH = 17;
    private static final int FRAME_ALERT = 813;
    // Player frame sets: 22 body frames (5 weapons x 4, 2 transformed) and 22 effect frames
    public static final int BODY_SIDE2 = 350;
    public static final int EFFECTS_SIDE2 = 372;
    public static final int BODY_SIDE1 = 394;
    public static final int EFFECTS_SIDE1 = 416;
    /**
     * Offsets into the effect set that starts at effectBase. Each effect takes four frames chosen
     * by a timer modulo 4; the aura uses only two.
     */
    private static final int FX_THRUSTER = 0;
    private static final int FX_SHIELD = 4;
    private static final int FX_CHARGE = 8;
    private static final int FX_BEAM = 12;
    private static final int FX_BOMB = 16;
    private static final int FX_AURA = 20;
    // Cache 6 (grp_p_zj) images 96..99 are the thruster flames inside the ship frames
    private static final int FLAME_CACHE = 6;
    private static final int FLAME_FIRST = 96;
    private static final int FLAME_LAST = 99;
    // Phases of the player: 0..4 weapons, then the specials
    public static final int PHASE_CHARGE = 5;
    public static final int PHASE_BEAM = 6;
    public static final int PHASE_BOMB = 7;
    public static final int PHASE_GUNDAM = 8;
    public static final int PHASE_LEAVE = 9;
    /**
     * Counted in tickPhase calls. The charge and the beam run back to back, so one charge shot
     * lasts 70 ticks.
     */
    private static final int CHARGE_TICKS = 20;
    private static final int BEAM_TICKS = 50;
    private static final int BOMB_TICKS = 30;
    private static final int GUNDAM_TICKS = 300;
    // SkillTable rows used by the specials
    private static final int SKILL_BEAM = 5;
    private static final int SKILL_GUNDAM = 6;
    private static final int ALLY_SKILL = 4;
    /**
     * Clamp limits: MAX_COINS caps addCoins, and MAX_LEVEL is the top weapon level and the
     * SkillTable column that every special fires with.
     */
    private static final int CHARGE_COST = 30;
    private static final int MAX_COINS = 300;
    private static final int MAX_LEVEL = 4;
    /**
     * Invincibility lengths in ship ticks: after a hit, and after a revive or revive state.
     */
    private static final int HIT_GRACE = 30;
    private static final int REVIVE_GRACE = 60;
    private static final int ITEM_TICKS = 300;
    /**
     * An actor counts as stuck after more than this many off-screen ticks in a row.
     */
    private static final int OFFSCREEN_LIMIT = 20;

    /**
     * Shop points: one for every 100 score of a kill (integer division) plus one for each item of
     * kind 5.
     */
    public static int points;
    public static int coins;
    public static int kills;
    public static boolean bombKeyEnabled;
    public static boolean chargeKeyEnabled;
    public static boolean switchKeyEnabled;
    public static boolean exiting;
    public static boolean entering;
    public static int scrollY;
    /**
     * Loaded from the last entry of SpriteTable.startX when BattleScreen.bonus is positive, then
     * counted down once per battle tick by the ship.
     */
    public static int countdown;
    public static int baseCountdown;
    /**
     * Half the hud's weapon level: level 3 gives tier 1 and level 4 gives tier 2.
     */
    public static int tier;
    /**
     * The horizontal gap in pixels between neighbouring parallel shots in fireSkill.
     */
    public static int spread = 12;
    /**
     * These trail the ship, closing half of the remaining gap each ship tick; they are snapped to
     * the ship in initLevel.
     */
    public static int targetX = 120;
    public static int targetY = 260;
    /**
     * Set when a boss is constructed and cleared when it reaches its hover line or in initLevel;
     * drawAlert shows its marker while it is set.
     */
    public static boolean bossIncoming;
    public static int hitCount;
    public static int cleanClears;
    /**
     * The shared blink clock runs from 0 to 17 and is advanced by every tickPhase call.
     */
    public static int effectTimer;
    public static int retryCount;
    public static int bossKills;
    public static int comboRecord;
    public static int reviveCount;
    public static boolean revived;
    public static boolean demoMode;
    /**
     * The ship moves moveStep * 2 pixels per tick on each axis it moves along.
     */
    public static int moveStep = 3;
    public static int warmupSteps = 2;
    public static int extraFrameCount = 21;
    public static int extraFrameStart = FRAME_EXPLOSION;
    /**
     * Bombs are shared by the match, not per actor, and the combo ends when comboTimer reaches
     * zero in the hud's tick.
     */
    private static int shakeTimer;
    private static int bombs;
    private static int combo;
    private static int comboTimer;

    // ---------- per actor ----------
    public int typeId;
    /**
     * The hit, on-screen and clamping tests treat posX and posY as the centre of the sprite.
     */
    public int posX;
    public int posY;
    public int health;
    public int maxHealth;
    /**
     * dead starts the death animation. deathHandled is set once it has finished, after which tick
     * and the draw passes skip the actor.
     */
    public boolean dead;
    public boolean deathHandled;
    public boolean flashing;
    // Draw layer: 0 = ground (drawn first), otherwise air
    public int speed;
    public boolean mirrored;
    /**
     * Passed to LevelManager.addBurst when the actor dies.
     */
    public int dropKind;
    public int spawnRow = -1;
    public int[] pathX;
    public int[] pathY;
    public boolean pathFinished;
    /**
     * Ticked each frame by tick. Null means the actor does not shoot; die clears it, except for a
     * boss that still has forms left.
     */
    public Emitter[] children;
    public int phase;
    /**
     * 0 means the ship is still, and 1 to 8 are the eight moveShip directions.
     */
    public int direction;

    /**
     * Fixed at construction by getKind (1 player side, 2 enemy, 3 boss) and never changed by
     * setSide.
     */
    private int kind;
    private int moveSpeed;
    private int attack;
    private int defense;
    private int score;
    private int frameBase;
    private int frameCount = 1;
    private int deathBase = FRAME_EXPLOSION;
    private int deathFrames = EXPLOSION_FRAMES;
    private int effectBase = EFFECTS_SIDE2;
    private int animFrame;
    /**
     * Ticks since spawning, counted in tick; isWaiting and the boss's figure-eight pattern read
     * it.
     */
    private int age;
    private int flashTimer;
    private int deathTimer;
    private int offscreenTicks;
    /**
     * Index of the waypoint the actor is heading for.
     */
    private int pathStep;
    /**
     * The last path step. It is reused after the path ends, and the default lastDy of 1 makes an
     * actor without a path drift down 1 pixel per tick.
     */
    private int lastDx;
    private int lastDy = 1;
    private boolean hover;
    private int muzzleTimer;
    private int muzzleX;
    private int muzzleY;
    // Boss data (RecordCache key typeId-50)
    private int bossKey = -1;
    private int form;
    /**
     * A boss dies for good only in its last form, form formCount - 1.
     */
    private int formCount = 1;
    private int attackDelay;
    private int hitWidth;
    private int hitHeight;
    private int hitOffsetY;
    /**
     * The boss descends until posY reaches this line.
     */
    private int hoverY;
    private int swayDir = 1;
    private boolean arrived;
    // Player data
    private int weapon;
    private int level;
    /**
     * Reset by setPhase and raised by tickPhase; the special timeouts and the effect animations
     * read it.
     */
    private int phaseTimer;
    /**
     * Ticks left before fireSkill may fire the next volley.
     */
    private int fireTimer;
    private int invincibleTimer;
    private int shieldTimer;
    private int pierceTimer;
    private boolean invincible;
    private int stageMode;
    private int defenseMode;
    private boolean visible = true;
    private String label;
    private int labelTimer;
    private int labelY;

    public Entity(int typeId)
    {
        this.typeId = typeId;
        this.kind = getKind(typeId);
        switch (this.kind)
        {
            case 1:
                // setSide overwrites typeId with the side number, so the next line puts the given
                // id back; typeId 0, for instance, gets side 2's frames and keeps id 0.
                setSide(typeId == 1 ? 1 : 2);
                this.typeId = typeId;
                this.speed = 1;
                // the hud is created before the save is loaded; setState(0) and initLevel set its health
                this.maxHealth = typeId < 0 ? 1 : playerMaxHealth();
                break;
            case 2:
            {
                // MonsterSprite rows start at typeId 9, so typeId 9 reads row 0 and typeId 49
                // reads row 40.
                int row = typeId - 9;
                this.maxHealth = MonsterSprite.hps[row];
                this.moveSpeed = MonsterSprite.speeds[row];
                this.attack = MonsterSprite.attacks[row];
                this.defense = MonsterSprite.defenses[row];
                this.score = MonsterSprite.scores[row];
                // For enemies the public speed copies moveSpeed; the ship and bosses use 1.
                this.speed = this.moveSpeed;
                loadFrames(typeId);
                break;
            }
            default:
            {
                // Every boss value comes from RecordCache under this key, so typeId 53 reads key
                // 3; formCount is at least 1.
                this.bossKey = typeId - 50;
                this.formCount = Math.max(1, RecordCache.getLevel(this.bossKey));
                this.maxHealth = RecordCache.getFlag(this.bossKey, 0);
                this.score = RecordCache.getFlag(this.bossKey, 1);
                this.attack = RecordCache.getFlag(this.bossKey, 2);
                this.hitOffsetY = Math.max(0, RecordCache.getFlag(this.bossKey, 3));
                this.moveSpeed = Math.max(1, RecordCache.getSpeed(this.bossKey));
                this.attackDelay = RecordCache.getDelay(this.bossKey);
                this.hitWidth = RecordCache.getWidth(this.bossKey);
                this.hitHeight = RecordCache.getHeight(this.bossKey);
                // The second value of the boss bounds is the y line where the boss stops
                // descending.
                this.hoverY = RecordCache.getBounds(this.bossKey)[1];
                this.speed = 1;
                loadFrames(typeId);
                loadAttack();
                bossIncoming = true;
                break;
            }
        }
        // Health is filled for every kind after the switch.
        this.health = this.maxHealth;
        this.spawnRow = -1;
    }

    private void loadFrames(int id)
    {
        // When the table is missing or too short, the defaults stay: frameBase 0, one frame, and
        // the eight shared explosion frames for the death.
        if (FrameTable.bases == null || id >= FrameTable.bases.length)
        {
            return;
        }
        this.frameBase = FrameTable.bases[id];
        // Both counts are at least 1, so the modulo in currentFrame never divides by zero.
        this.frameCount = Math.max(1, FrameTable.counts[id]);
        this.deathBase = FrameTable.deathBases[id];
        this.deathFrames = Math.max(1, FrameTable.deathCounts[id]);
    }

    // The boss fires the pattern of its current form: RecordCache grid B row = form
    // (bullet type, count, spread in degrees, interval, speed, aimed, muzzle x, muzzle y)
    private void loadAttack()
    {
        // Forms beyond 6 reuse row 6 of the grid.
        int[] row = RecordCache.getGridB(this.bossKey, Math.min(this.form, 6));
        // A bullet type below 100 means this form does not shoot.
        if (row[0] < 100)
        {
            this.children = null;
            return;
        }
        // chance 100 means every volley fires, because randomInt(1, 100) never exceeds 100. A
        // muzzle column of -999999 is read as offset 0, and the columns go to Emitter as type,
        // offsets, speed (row[4]) and interval (row[3]).
        Emitter emitter = new Emitter(this, row[0], this.attackDelay, 100, row[6] == -999999 ? 0 : row[6], row[7] == -999999 ? 0 : row[7], row[4], row[3]);
        emitter.setFan(row[1], row[2], row[5] == 1);
        // With 999 repeats the emitter never runs out. restart sets its timer to -attackDelay, so
        // the first volley comes attackDelay + interval ticks after loading.
        emitter.setRepeats(999);
        emitter.restart();
        this.children = new Emitter[] { emitter };
    }

    // ---------- statics ----------

    // 1 = player side (ship, ally and their shots), 2 = enemy, 3 = boss
    public static int getKind(int typeId)
    {
        // For example 8 gives 1, 9 and 49 give 2, and 50 gives 3; negative ids also count as the
        // player side.
        if (typeId < 9)
        {
            return 1;
        }
        if (typeId < 50)
        {
            return 2;
        }
        return 3;
    }

    public static void loadTables()
    {
        // The sheet must be loaded before any actor reads a frame size or draws.
        sheet = new GroupCache("grp", 128);
        GroupFrame.loadAll();
    }

    public static void addCoins(int amount)
    {
        // Clamped to 0..MAX_COINS: 290 + 20 gives 300, and 10 - 30 gives 0.
        coins += amount;
        if (coins > MAX_COINS)
        {
            coins = MAX_COINS;
        }
        if (coins < 0)
        {
            coins = 0;
        }
    }

    // The right-soft-key special costs CHARGE_COST coins
    public static boolean hasLowCoins()
    {
        return coins < CHARGE_COST;
    }

    public static boolean isBlocked()
    {
        // True while the ship flies in or out, and when it is absent, dead or leaving.
        if (entering || exiting)
        {
            return true;
        }
        Entity hud = BattleScreen.hud;
        return hud == null || hud.dead || hud.phase == PHASE_LEAVE;
    }

    public static boolean isSpecialPhase(int phase)
    {
        return phase == PHASE_BOMB || phase == PHASE_GUNDAM;
    }

    public static boolean isLeaving(int phase)
    {
        return phase == PHASE_LEAVE;
    }

    // Weapon switch feedback: the screen shakes for a few frames
    public static void startShake()
    {
        // takeDamage sets the same timer to 4. Only the hud's tickPhase counts it down and calls
        // BattleScreen.deactivate at zero.
        shakeTimer = 6;
        BattleScreen.activate();
    }

    // Thruster flames of the ship frames; GroupFrame draws them only while GameScreen.forceDraw is set
    public static boolean matchesPart(int cacheId, int frameIdx)
    {
        return cacheId == FLAME_CACHE && frameIdx >= FLAME_FIRST && frameIdx <= FLAME_LAST;
    }

    // Blinking marker above the ship: a boss is coming in, or the ship is nearly destroyed
    public static void drawAlert(int x, int y)
    {
        Entity hud = BattleScreen.hud;
        if (hud == null || hud.dead)
        {
            return;
        }
        // The marker shows while a boss is coming, or at a quarter of health or below: with
        // maxHealth 150, health 38 gives 152 and shows nothing, while 37 gives 148 and shows it.
        if (!bossIncoming && hud.health * 4 > hud.maxHealth)
        {
            return;
        }
        // effectTimer cycles through 0..17, so the marker is drawn while effectTimer % 6 is 3 to
        // 5: three ticks on, three ticks off.
        if (effectTimer % 6 < 3)
        {
            return;
        }
        // FRAME_ALERT is used for an incoming boss and the next frame for low health.
        sheet.getGroup(FRAME_ALERT + (bossIncoming ? 0 : 1));
        sheet.drawFrame(x, y, 33, 0);
    }

    // Level start: the ship flies in from below the screen
    public static void initLevel()
    {
        Entity hud = BattleScreen.hud;
        entering = true;
        exiting = false;
        bossIncoming = false;
        hitCount = 0;
        tier = 0;
        // Each level starts with exactly one bomb, whatever was left over.
        bombs = 1;
        combo = 0;
        comboTimer = 0;
        shakeTimer = 0;
        if (BattleScreen.bonus > 0 && SpriteTable.startX != null)
        {
            // The level countdown is the last value of SpriteTable.startX, and only in bonus
            // levels.
            baseCountdown = SpriteTable.startX[SpriteTable.startX.length - 1];
            countdown = baseCountdown;
        }
        // The static state above is reset even when there is no ship yet.
        if (hud == null)
        {
            return;
        }
        hud.maxHealth = hud.playerMaxHealth();
        hud.health = hud.maxHealth;
        hud.dead = false;
        hud.deathHandled = false;
        hud.setDirection(0);
        hud.invincibleTimer = 0;
        hud.shieldTimer = 0;
        hud.pierceTimer = 0;
        hud.phaseTimer = 0;
        // The ship starts half its height below y 320, just under the bottom edge. tickShip raises
        // it 6 pixels per tick to y 260: a 40-pixel ship starts at 340 and arrives after 14 ticks.
        hud.setPosition(120, 320 + hud.getHeight() / 2);
        // The trailing target is snapped to the ship, so it does not glide in from the previous
        // level's position.
        targetX = hud.posX;
        targetY = hud.posY;
    }

    // Off-screen warm-up: decodes the frames of every actor at (x, y), outside the visible area
    public static void warmUpFrames(int x, int y)
    {
        // Each frame is drawn once at the caller's coordinates so the sheet prepares it before the
        // battle needs it.
        if (BattleScreen.hud != null)
        {
            sheet.getGroup(BattleScreen.hud.currentFrame());
            sheet.drawFrame(x, y, 3, 0);
        }
        if (LevelManager.enemies == null)
        {
            return;
        }
        for (int i = 0; i < LevelManager.enemies.length; i++)
        {
            sheet.getGroup(LevelManager.enemies[i].currentFrame());
            sheet.drawFrame(x, y, 3, 0);
        }
    }

    private static boolean inBattle()
    {
        // Scene 6 counts as the battle for rewards, targeting and the countdown; canShoot also
        // lets actors fire in scene 8.
        return GameScreen.sceneId == 6;
    }

    private static boolean canShoot()
    {
        return GameScreen.sceneId == 6 || GameScreen.sceneId == 8;
    }

    // ---------- player setup ----------

    private int playerMaxHealth()
    {
        // Without a player object the ship gets 150. Otherwise the value is getItemPrice, with
        // index 1 for typeId 1 and 0 for any other id.
        if (BattleScreen.player == null)
        {
            return 150;
        }
        return BattleScreen.player.getItemPrice(this.typeId == 1 ? 1 : 0);
    }

    // Side 1 or 2: the two player ships, each with its own frame sets
    public final void setSide(int side)
    {
        // The side becomes the typeId, so playerMaxHealth then reads index 1 for side 1 and 0 for
        // side 2.
        this.typeId = side;
        this.frameBase = side == 1 ? BODY_SIDE1 : BODY_SIDE2;
        this.effectBase = side == 1 ? EFFECTS_SIDE1 : EFFECTS_SIDE2;
        this.frameCount = 4;
    }

    // 0 = new game, 4 = revived (blinking, invulnerable for a while)
    public final void setState(int state)
    {
        switch (state)
        {
            case 0:
                this.maxHealth = playerMaxHealth();
                this.health = this.maxHealth;
                this.dead = false;
                this.deathHandled = false;
                this.level = 0;
                this.weapon = 0;
                this.phase = 0;
                this.phaseTimer = 0;
                this.invincibleTimer = 0;
                this.shieldTimer = 0;
                this.pierceTimer = 0;
                // A new game also empties the shared coins. Any state other than 0 and 4 is
                // ignored.
                coins = 0;
                break;
            case 4:
                this.invincibleTimer = REVIVE_GRACE;
                break;
        }
    }

    public final void setLevel(int level)
    {
        // Clamped to 0..MAX_LEVEL. Only the hud updates tier, so collecting an upgrade with the
        // ally leaves tier alone.
        this.level = Math.max(0, Math.min(MAX_LEVEL, level));
        if (this.kind == 1 && this == BattleScreen.hud)
        {
            tier = this.level / 2;
        }
    }

    public final void setPhase(int phase)
    {
        // Weapon phases also store the weapon, so a special can later fall back to it.
        if (phase < PHASE_CHARGE)
        {
            this.weapon = phase;
        }
        this.phase = phase;
        this.phaseTimer = 0;
    }

    public final void setDirection(int direction)
    {
        this.direction = direction;
    }

    public final void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public final void resetFrame()
    {
        this.animFrame = 0;
    }

    public final void setInvincible(boolean invincible)
    {
        this.invincible = invincible;
    }

    // 1 = the ship is shown in a menu (no shooting)
    public final void setStageMode(int mode)
    {
        this.stageMode = mode;
    }

    // 1 = the ship is shown with its shield
    public final void setDefenseMode(int mode)
    {
        this.defenseMode = mode;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final void revive()
    {
        this.maxHealth = playerMaxHealth();
        this.health = this.maxHealth;
        this.dead = false;
        this.deathHandled = false;
        this.deathTimer = 0;
        this.invincibleTimer = REVIVE_GRACE;
        // A revived ship keeps its bombs but always has at least one.
        bombs = Math.max(bombs, 1);
    }

    public final void clearEffects()
    {
        this.shieldTimer = 0;
        this.pierceTimer = 0;
        this.flashing = false;
        this.flashTimer = 0;
        this.labelTimer = 0;
        // Any phase from PHASE_CHARGE upwards, PHASE_LEAVE included, falls back to the stored
        // weapon.
        if (this.phase >= PHASE_CHARGE)
        {
            setPhase(this.weapon);
        }
    }

    public final void resetPosition()
    {
        setPosition(120, 220);
        setDirection(0);
    }

    // ---------- specials ----------

    // Key 5: a bomb that hits every enemy on screen and clears their shots
    public final void fire()
    {
        // No bomb while dead or during the charge, the beam, a running bomb or the transformed
        // phase.
        if (this.dead || isSpecialPhase(this.phase) || this.phase == PHASE_CHARGE || this.phase == PHASE_BEAM)
        {
            return;
        }
        if (bombs <= 0)
        {
            return;
        }
        --bombs;
        // The label shows the bombs left after this one: 1 bomb shows "x0".
        showLabel(new StringBuffer().append("x").append(bombs).toString());
        setPhase(PHASE_BOMB);
        // The ship stays invulnerable for exactly the 30 ticks of the bomb phase.
        this.invincibleTimer = BOMB_TICKS;
        LevelManager.removeNonPersistentEffects();
    }

    // Right soft key: charge, then a piercing beam; costs CHARGE_COST coins
    public final void startCharging()
    {
        if (this.dead || hasLowCoins() || isSpecialPhase(this.phase))
        {
            return;
        }
        // The coins are paid up front; tickPhase turns the charge into the beam after
        // CHARGE_TICKS.
        addCoins(-CHARGE_COST);
        setPhase(PHASE_CHARGE);
    }

    // After the Gundam assembly: the transformed ship, invulnerable with the strongest shots
    public final void startSpecial()
    {
        entering = false;
        exiting = false;
        setPhase(PHASE_GUNDAM);
        this.invincibleTimer = GUNDAM_TICKS;
        this.dead = false;
        // Health is refilled, but maxHealth is not recomputed here.
        this.health = this.maxHealth;
    }

    // Item pickup (PowerUp kinds 2..9)
    public final void collect(int itemKind)
    {
        switch (itemKind)
        {
            case 2:
                // kills stops rising at 6, but the stage state request is sent on every pickup.
                if (kills < 6)
                {
                    ++kills;
                }
                GameScreen.stage.requestState(2);
                break;
            case 3:
                // Heals a fifth of maxHealth, capped at the maximum: with maxHealth 150 the ship
                // gains 30, and kind 4 gains 75.
                this.health = Math.min(this.maxHealth, this.health + this.maxHealth * 20 / 100);
                break;
            case 4:
                this.health = Math.min(this.maxHealth, this.health + this.maxHealth * 50 / 100);
                break;
            case 5:
                ++points;
                break;
            case 6:
                ++bombs;
                break;
            case 7:
                // The label is one-based: going from level 1 to 2 shows "LV3". At MAX_LEVEL the
                // level stays 4 and the label still appears.
                setLevel(this.level + 1);
                showLabel(new StringBuffer().append("LV").append(this.level + 1).toString());
                break;
            case 8:
                // The status bar gets the same duration: effect 0 for the shield, effect 1 for
                // piercing shots.
                this.shieldTimer = ITEM_TICKS;
                GameScreen.statusBar.addEffect(0, ITEM_TICKS);
                break;
            case 9:
                this.pierceTimer = ITEM_TICKS;
                GameScreen.statusBar.addEffect(1, ITEM_TICKS);
                break;
        }
    }

    // ---------- damage ----------

    public final boolean isTargetable()
    {
        if (this.dead || !this.visible || !isOnScreen())
        {
            return false;
        }
        if (this.kind == 1)
        {
            // The ship can be hit only in scene 6, and never while a flag, a grace timer, the
            // shield or the fly-in or fly-out protects it.
            return inBattle() && !this.invincible && this.invincibleTimer <= 0 && this.shieldTimer <= 0 && !entering && !exiting;
        }
        return true;
    }

    // Not collidable yet: just spawned, or dying
    public final boolean isWaiting()
    {
        // age rises in tick, so a new actor cannot be hit until tick has run twice.
        return this.dead || this.age < 2;
    }

    public final void takeDamage(int dmg)
    {
        if (this.dead)
        {
            return;
        }
        if (this.kind == 1)
        {
            // A hit the ship cannot take is dropped entirely: no grace timer, shake or flash.
            if (!isTargetable())
            {
                return;
            }
            ++hitCount;
            // The ship ignores defense and loses at least 1 health per hit.
            this.health -= Math.max(1, dmg);
            // After a hit the ship gets HIT_GRACE ticks of invulnerability, and the screen shakes
            // for 4 ticks.
            this.invincibleTimer = HIT_GRACE;
            BattleScreen.activate();
            shakeTimer = 4;
        }
        else
        {
            // Enemies subtract defense, with a floor of 1: 10 damage against defense 4 costs 6,
            // and 3 against defense 5 still costs 1.
            this.health -= Math.max(1, dmg - this.defense);
        }
        this.flashing = true;
        // tick clears the flash after two ticks.
        this.flashTimer = 2;
        if (this.health <= 0)
        {
            this.health = 0;
            die();
        }
    }

    private void die()
    {
        this.dead = true;
        this.deathTimer = 0;
        // The ship earns nothing; tickShip plays its explosion and opens the revive offer.
        if (this.kind == 1)
        {
            setDirection(0);
            return;
        }
        // A boss with forms left keeps its emitters and gives no reward yet; tickDying brings it
        // back with the next form.
        if (this.kind == 3 && isPowered())
        {
            return;
        }
        this.children = null;
        if (inBattle())
        {
            // score of the stage and the saved total; every 100 score points is one shop point
            GameScreen.stageScore += this.score;
            LevelManager.money += this.score;
            // Shop points use integer division: a kill worth 250 adds 250 to the scores and 2
            // points.
            points += this.score / 100;
            // A boss gives 20 coins and an enemy gives 1, both capped by addCoins.
            addCoins(this.kind == 3 ? 20 : 1);
            if (this.kind == 3)
            {
                ++bossKills;
            }
            // A kill within 30 ship ticks of the last one extends the combo; otherwise a new combo
            // of 1 starts.
            if (comboTimer > 0)
            {
                ++combo;
            }
            else
            {
                combo = 1;
            }
            comboTimer = 30;
            if (combo > comboRecord)
            {
                comboRecord = combo;
            }
            GameScreen.statusBar.setCombo(combo);
            LevelManager.onEnemyKilled(this.typeId);
        }
        // The burst is spawned in any scene, not only in battle.
        LevelManager.addBurst(this.dropKind, this.posX, this.posY);
    }

    // A boss that still has another form to come
    public final boolean isPowered()
    {
        // With formCount 3, forms 0 and 1 are powered and form 2 is final.
        return this.kind == 3 && this.form + 1 < this.formCount;
    }

    // ---------- geometry ----------

    private int currentFrame()
    {
        if (this.kind == 1)
        {
            if (this.phase == PHASE_GUNDAM)
            {
                // In the transformed phase the ship alternates between frames 20 and 21 of its
                // set.
                return this.frameBase + 20 + this.animFrame % 2;
            }
            // For example, weapon 2 at animFrame 7 gives frameBase + 8 + 3.
            return this.frameBase + this.weapon * 4 + this.animFrame % 4;
        }
        if (this.dead)
        {
            // Death frames advance every 2 ticks and stop on the last one: deathTimer 5 gives
            // deathBase + 2.
            return this.deathBase + Math.min(this.deathFrames - 1, this.deathTimer / 2);
        }
        return this.frameBase + this.animFrame % this.frameCount;
    }

    public final int getWidth()
    {
        // getGroup makes the current frame the sheet's active frame before its size is read.
        sheet.getGroup(currentFrame());
        return sheet.getWidth();
    }

    public final int getHeight()
    {
        sheet.getGroup(currentFrame());
        return sheet.getHeight();
    }

    // Hit box: small for the ship, most of the sprite for enemies, from the boss table for bosses
    public final int getHitWidth()
    {
        if (this.kind == 1)
        {
            // The ship's box is a third of its sprite, at least 4 pixels: a 30-pixel ship gets 10.
            // An enemy gets three quarters, so 40 pixels give 30.
            return Math.max(4, getWidth() / 3);
        }
        if (this.kind == 3 && this.hitWidth > 0)
        {
            return this.hitWidth;
        }
        return getWidth() * 3 / 4;
    }

    public final int getHitHeight()
    {
        if (this.kind == 1)
        {
            return Math.max(4, getHeight() / 3);
        }
        if (this.kind == 3 && this.hitHeight > 0)
        {
            return this.hitHeight;
        }
        return getHeight() * 3 / 4;
    }

    // Vertical offset of the hit box (and aim point) from posY
    public final int getHitOffsetY()
    {
        return this.hitOffsetY;
    }

    public final boolean isOnScreen()
    {
        int w = getWidth();
        int h = getHeight();
        // The screen is 240 x 320; any overlap with the centred sprite box counts as on screen.
        return MathUtil.intersects(0, 0, 240, 320, this.posX - w / 2, this.posY - h / 2, w, h);
    }

    public final boolean isStuckOffscreen()
    {
        // tick resets offscreenTicks whenever the actor is seen, so only a continuous absence
        // counts.
        return this.offscreenTicks > OFFSCREEN_LIMIT;
    }

    // ---------- paths ----------

    public final void setPath(int pathId, int offX, int offY)
    {
        // The waypoints are copied, so resolving and offsetting them never change TileMap's own
        // tables.
        int[] xs = copy(pathXs(pathId));
        int[] ys = copy(pathYs(pathId));
        TileMap.resolveX(xs);
        TileMap.resolveY(ys);
        for (int i = 0; i < xs.length; i++)
        {
            xs[i] += offX;
            ys[i] += offY;
        }
        this.pathX = xs;
        this.pathY = ys;
        // The actor is placed on waypoint 0 below, so it heads for waypoint 1 first.
        this.pathStep = 1;
        this.pathFinished = false;
        // The mirror and hover flags are read with the raw pathId.
        this.mirrored = TileMap.mirrorFlags[pathId];
        this.hover = TileMap.hoverFlags[pathId];
        setPosition(xs[0], ys[0]);
    }

    private static int[] copy(int[] src)
    {
        int[] dst = new int[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    // Moves one step towards the next waypoint; after the last one the actor keeps its heading
    private void followPath()
    {
        // An actor without speed just drifts down with the scroll.
        if (this.moveSpeed <= 0)
        {
            this.posY += BattleScreen.scrollSpeed;
            return;
        }
        if (this.pathX == null || this.pathFinished)
        {
            // After the path, a hovering actor stays put and the others keep their last step.
            if (!this.hover)
            {
                this.posX += this.lastDx;
                this.posY += this.lastDy;
            }
            return;
        }
        int tx = this.pathX[this.pathStep];
        int ty = this.pathY[this.pathStep];
        int dist = MathUtil.distanceBetween(this.posX, this.posY, tx, ty);
        // The actor snaps onto a waypoint once it is within one step, so it never overshoots; it
        // does not move any further in that tick.
        if (dist <= this.moveSpeed)
        {
            this.posX = tx;
            this.posY = ty;
            ++this.pathStep;
            if (this.pathStep >= this.pathX.length)
            {
                this.pathFinished = true;
            }
            return;
        }
        int angle = MathUtil.angleBetween(this.posX, this.posY, tx, ty);
        // The step is moveSpeed times sin and cos of the angle, read as fixed-point values divided
        // by 1024.
        this.lastDx = this.moveSpeed * CanvasState.sin(angle) / 1024;
        this.lastDy = this.moveSpeed * CanvasState.cos(angle) / 1024;
        this.posX += this.lastDx;
        this.posY += this.lastDy;
    }

    // Boss: comes down to its hover line, then moves by its pattern (RecordCache sub type)
    private void moveBoss()
    {
        if (!this.arrived)
        {
            // The boss descends moveSpeed pixels per tick, stops on hoverY, and then clears the
            // alert.
            this.posY += this.moveSpeed;
            if (this.posY >= this.hoverY)
            {
                this.posY = this.hoverY;
                this.arrived = true;
                bossIncoming = false;
            }
            return;
        }
        switch (RecordCache.getSubType(this.bossKey))
        {
            case 0:
                // Sub type 0 sways sideways and turns around after a step takes it beyond x 50 or
                // 190.
                this.posX += this.swayDir * this.moveSpeed;
                if (this.posX < 50 || this.posX > 190)
                {
                    this.swayDir = -this.swayDir;
                }
                break;
            case 1:
                // Sub type 1 tracks the ship's x and stands still once it is within one step of
                // it.
                if (BattleScreen.hud != null && Math.abs(BattleScreen.hud.posX - this.posX) > this.moveSpeed)
                {
                    this.posX += BattleScreen.hud.posX > this.posX ? this.moveSpeed : -this.moveSpeed;
                }
                break;
            default:
                // Other sub types loop around the point (120, hoverY), 70 pixels sideways and 20
                // pixels vertically, with y cycling twice as fast as x.
                this.posX = 120 + 70 * CanvasState.sin(this.age * 3) / 1024;
                this.posY = this.hoverY + 20 * CanvasState.cos(this.age * 6) / 1024;
                break;
        }
    }

    // ---------- per frame ----------

    public final void addEmitter(int type, int delay, int chance, int muzzleY, int muzzleX, int bulletSpeed, int interval)
    {
        // Note the parameter order: muzzleY comes before muzzleX here, and Emitter receives them
        // as x, then y.
        Emitter emitter = new Emitter(this, type, delay, chance, muzzleX, muzzleY, bulletSpeed, interval);
        if (this.children == null)
        {
            this.children = new Emitter[] { emitter };
            return;
        }
        // The array grows by one each time, and existing emitters keep their order.
        Emitter[] list = new Emitter[this.children.length + 1];
        System.arraycopy(this.children, 0, list, 0, this.children.length);
        list[this.children.length] = emitter;
        this.children = list;
    }

    // Called by an emitter when it fires: remembers where, for the muzzle flash
    final void onFired(int x, int y)
    {
        this.muzzleX = x;
        this.muzzleY = y;
        // The flash lasts two ticks, and drawSegments draws it at the shot's origin.
        this.muzzleTimer = 2;
    }

    public final void tick()
    {
        // The flash and muzzle timers count down for every kind, before the kind-specific update.
        if (this.flashTimer > 0 && --this.flashTimer == 0)
        {
            this.flashing = false;
        }
        if (this.muzzleTimer > 0)
        {
            --this.muzzleTimer;
        }
        if (this.kind == 1)
        {
            tickShip();
            return;
        }
        // A finished actor does nothing more until it is released.
        if (this.deathHandled)
        {
            return;
        }
        if (this.dead)
        {
            tickDying();
            return;
        }
        // The existing comment covers the cause; the rewards go through die exactly as for a
        // normal kill.
        if (this.health <= 0)
        {
            // killed from outside (the ally's outro sets every enemy's health to 0)
            this.health = 0;
            die();
            return;
        }
        ++this.age;
        ++this.animFrame;
        if (this.kind == 3)
        {
            moveBoss();
        }
        else
        {
            followPath();
        }
        // Counts consecutive off-screen ticks for isStuckOffscreen.
        if (isOnScreen())
        {
            this.offscreenTicks = 0;
        }
        else
        {
            ++this.offscreenTicks;
        }
        // Emitters run only while the actor is on screen and the scene allows shooting, and a
        // boss's only after it has arrived.
        if (this.children != null && canShoot() && isOnScreen() && (this.kind != 3 || this.arrived))
        {
            for (int i = 0; i < this.children.length; i++)
            {
                this.children[i].tick();
            }
        }
        // Ramming is checked after moving and firing.
        hitShip();
    }

    // Ramming: the ship takes the actor's attack value, a normal enemy is destroyed by it
    private void hitShip()
    {
        Entity hud = BattleScreen.hud;
        if (hud == null || !hud.isTargetable())
        {
            return;
        }
        // This actor's box is centred on posX and on posY shifted down by hitOffsetY; the ship's
        // box is centred on its position.
        if (MathUtil.intersects(this.posX - getHitWidth() / 2, this.posY + this.hitOffsetY - getHitHeight() / 2, getHitWidth(), getHitHeight(),
                hud.posX - hud.getHitWidth() / 2, hud.posY - hud.getHitHeight() / 2, hud.getHitWidth(), hud.getHitHeight()))
        {
            hud.takeDamage(this.attack);
            if (this.kind == 2)
            {
                // Dealing health + defense cancels the defense subtraction in takeDamage, so the
                // enemy dies: with health 12 and defense 3 it loses exactly 12. Bosses survive
                // ramming.
                takeDamage(this.health + this.defense);
            }
        }
    }

    private void tickDying()
    {
        ++this.deathTimer;
        // The death animation lasts two ticks per frame: 8 frames take 16 ticks.
        if (this.deathTimer < this.deathFrames * 2)
        {
            return;
        }
        if (isPowered())
        {
            // next form of the boss
            ++this.form;
            this.dead = false;
            this.health = this.maxHealth;
            this.deathTimer = 0;
            loadAttack();
            return;
        }
        this.deathHandled = true;
    }

    private void tickShip()
    {
        ++this.age;
        // These timers keep counting down while the ship is dead.
        if (this.invincibleTimer > 0)
        {
            --this.invincibleTimer;
        }
        if (this.shieldTimer > 0)
        {
            --this.shieldTimer;
        }
        if (this.pierceTimer > 0)
        {
            --this.pierceTimer;
        }
        if (this.dead)
        {
            ++this.deathTimer;
            // 24 ticks cover the 8 explosion frames at three ticks each; deathHandled makes this
            // fire only once.
            if (this.deathTimer == EXPLOSION_FRAMES * 3 && !this.deathHandled)
            {
                this.deathHandled = true;
                if (this == BattleScreen.hud && inBattle())
                {
                    // the revive offer, or game over when it cannot be shown
                    if (!GameScreen.rankView.startPurchase(2))
                    {
                        BattleScreen.player.gotoScene(99);
                    }
                }
            }
            return;
        }
        // Every ship other than the hud is the ally and only shoots.
        if (this != BattleScreen.hud)
        {
            tickAlly();
            return;
        }
        if (countdown > 0 && inBattle())
        {
            --countdown;
        }
        // The combo ends when 30 ticks pass without a kill.
        if (comboTimer > 0 && --comboTimer == 0)
        {
            combo = 0;
            GameScreen.statusBar.setCombo(0);
        }
        if (entering)
        {
            // Flying in: 6 pixels up per tick until y 260, where control starts.
            this.posY -= 6;
            if (this.posY <= 260)
            {
                this.posY = 260;
                entering = false;
            }
        }
        else if (exiting)
        {
            // Flying out: 10 pixels up per tick, with no stop in this method.
            this.posY -= 10;
        }
        else
        {
            moveShip();
        }
        targetX += (this.posX - targetX) / 2;
        targetY += (this.posY - targetY) / 2;
        // The ship fires only while under player control, outside menu display, and in a scene
        // that allows shooting.
        if (!entering && !exiting && this.stageMode == 0 && canShoot())
        {
            shoot();
        }
        GameScreen.statusBar.tick();
    }

    private void moveShip()
    {
        // Diagonals move a full step on both axes: with moveStep 3 a diagonal move is 6 pixels on
        // x and 6 on y.
        int step = moveStep * 2;
        int dx = 0;
        int dy = 0;
        switch (this.direction)
        {
            case 1: dy = -step; break;
            case 2: dy = step; break;
            case 3: dx = -step; break;
            case 4: dx = step; break;
            case 5: dx = -step; dy = -step; break;
            case 6: dx = step; dy = -step; break;
            case 7: dx = -step; dy = step; break;
            case 8: dx = step; dy = step; break;
        }
        int w = getWidth() / 2;
        int h = getHeight() / 2;
        // Clamped so the sprite stays on screen: a 30-pixel-wide ship keeps x within 15..225.
        this.posX = Math.max(w, Math.min(240 - w, this.posX + dx));
        this.posY = Math.max(h, Math.min(320 - h, this.posY + dy));
    }

    // The ally fires its strongest weapon until it leaves (phase 9)
    private void tickAlly()
    {
        ++this.animFrame;
        if (this.phase != PHASE_LEAVE && canShoot())
        {
            // The ally always fires skill row 4 at the top level, without piercing.
            fireSkill(ALLY_SKILL, MAX_LEVEL, false);
        }
    }

    private void shoot()
    {
        switch (this.phase)
        {
            case PHASE_CHARGE:
                return;
            case PHASE_BEAM:
                fireSkill(SKILL_BEAM, MAX_LEVEL, true);
                return;
            case PHASE_BOMB:
                // Every fifth value of phaseTimer triggers another bomb wave, so a 30-tick bomb
                // phase gives about six waves.
                if (this.phaseTimer % 5 == 0)
                {
                    bombEnemies();
                }
                return;
            case PHASE_GUNDAM:
                fireSkill(SKILL_GUNDAM, MAX_LEVEL, true);
                return;
            case PHASE_LEAVE:
                return;
            default:
                // A running pierce item upgrades the normal weapon's parallel shots.
                fireSkill(this.weapon, this.level, this.pierceTimer > 0);
                return;
        }
    }

    // One volley of SkillTable row `skill` at weapon level `lvl`: cooldowns = frames between volleys,
    // shotModes = 0 parallel, 1 homing, 2 piercing, 3 fan
    private void fireSkill(int skill, int lvl, boolean pierce)
    {
        // Without the table, or with a row that does not exist, nothing fires.
        if (SkillTable.shotCounts == null || skill >= SkillTable.shotCounts.length)
        {
            return;
        }
        // While cooling down, each call only counts down one tick.
        if (this.fireTimer > 0)
        {
            --this.fireTimer;
            return;
        }
        int count = Math.max(1, SkillTable.shotCounts[skill][lvl]);
        int type = SkillTable.shotTypes[skill][lvl];
        int damage = SkillTable.damages[skill][lvl];
        int shotSpeed = SkillTable.shotSpeeds[skill][lvl];
        int mode = SkillTable.shotModes[skill][lvl];
        this.fireTimer = SkillTable.cooldowns[skill][lvl];
        // Piercing turns only parallel shots into piercing ones; homing and fan shots keep their
        // mode.
        if (pierce && mode == 0)
        {
            mode = 2;
        }
        int top = this.posY - getHeight() / 2;
        for (int i = 0; i < count; i++)
        {
            // side is symmetric around 0: 3 shots give -2, 0 and 2.
            int side = 2 * i - (count - 1);
            if (mode == 3)
            {
                // Fan shots leave from the centre 8 degrees apart per side step: 3 shots go at
                // 254, 270 and 286.
                LevelManager.addEffect(this, 0, type, this.posX, top, shotSpeed, 270 + side * 8, damage);
            }
            else
            {
                // Parallel shots are offset by side * spread / 2: with spread 12, 3 shots sit at
                // -12, 0 and +12 pixels.
                LevelManager.addEffect(this, mode, type, this.posX + side * spread / 2, top, shotSpeed, 270, damage);
            }
        }
    }

    // The key-5 bomb: every enemy on screen is hit
    private void bombEnemies()
    {
        LevelManager.removeNonPersistentEffects();
        if (LevelManager.enemies == null)
        {
            return;
        }
        for (int i = 0; i < LevelManager.enemies.length; i++)
        {
            if (!LevelManager.enemies[i].isWaiting() && LevelManager.enemies[i].isTargetable())
            {
                // Bomb damage is the beam row's top-level damage times 5, and takeDamage still
                // subtracts each enemy's defense.
                LevelManager.enemies[i].takeDamage(SkillTable.damages[SKILL_BEAM][MAX_LEVEL] * 5);
            }
        }
    }

    // Special phase timers and the shared blink clock
    public final void tickPhase()
    {
        // Every call advances the shared clock, whichever actor makes it.
        effectTimer = (effectTimer + 1) % 18;
        // Only the hud's call ends the shake.
        if (this == BattleScreen.hud && shakeTimer > 0 && --shakeTimer == 0)
        {
            BattleScreen.deactivate();
        }
        ++this.phaseTimer;
        switch (this.phase)
        {
            case PHASE_CHARGE:
                if (this.phaseTimer >= CHARGE_TICKS)
                {
                    // The charge moves straight into the beam with its timer restarted, so the
                    // beam runs BEAM_TICKS more.
                    this.phase = PHASE_BEAM;
                    this.phaseTimer = 0;
                }
                break;
            case PHASE_BEAM:
                if (this.phaseTimer >= BEAM_TICKS)
                {
                    setPhase(this.weapon);
                }
                break;
            case PHASE_BOMB:
                if (this.phaseTimer >= BOMB_TICKS)
                {
                    setPhase(this.weapon);
                }
                break;
            case PHASE_GUNDAM:
                if (this.phaseTimer >= GUNDAM_TICKS)
                {
                    setPhase(this.weapon);
                }
                break;
        }
    }

    public final void tickLabel()
    {
        if (this.labelTimer > 0)
        {
            --this.labelTimer;
            // The label rises 2 pixels per tick: 40 pixels over its 20 ticks.
            this.labelY -= 2;
        }
    }

    private void showLabel(String text)
    {
        this.label = text;
        this.labelTimer = 20;
        // The label starts at the top edge of the sprite.
        this.labelY = this.posY - getHeight() / 2;
    }

    // ---------- drawing ----------

    public final void drawFrame(byte palette, int partial, boolean animate)
    {
        if (!this.visible || this.deathHandled)
        {
            return;
        }
        if (this.kind == 1 && this.dead)
        {
            // The dead ship shows the big explosion, one frame per 3 ticks, held on the last
            // frame.
            sheet.getGroup(FRAME_BIG_EXPLOSION + Math.min(EXPLOSION_FRAMES - 1, this.deathTimer / 3));
            sheet.drawFrame(this.posX, this.posY, 3, 0);
            return;
        }
        if (animate && this.kind == 1)
        {
            ++this.animFrame;
        }
        // While invincible the ship blinks, hidden two ticks out of four, but not during the bomb
        // or transformed phase.
        if (this.kind == 1 && this.invincibleTimer > 0 && this.invincibleTimer % 4 < 2 && !isSpecialPhase(this.phase))
        {
            return;
        }
        sheet.getGroup(currentFrame());
        // A hit flash replaces the palette with 1, and a mirrored actor passes flag 2.
        sheet.drawFrame(this.posX, this.posY, 3, this.mirrored ? 2 : 0, this.flashing ? 1 : palette, partial);
    }

    // Second pass: the health bar of a damaged enemy; the ship's bomb blasts
    public final void draw()
    {
        if (!this.visible || this.deathHandled)
        {
            return;
        }
        // The bar is as wide as the sprite and filled in proportion: width 30 at 40 of 100 health
        // draws 12 pixels.
        if (this.kind == 2 && !this.dead && this.health < this.maxHealth)
        {
            Graphics g = CanvasState.graphics;
            int w = getWidth();
            int top = this.posY - getHeight() / 2 - 4;
            g.setColor(0x400000);
            g.fillRect(this.posX - w / 2, top, w, 3);
            g.setColor(0xFF3000);
            g.fillRect(this.posX - w / 2, top, w * this.health / this.maxHealth, 3);
            return;
        }
        // Four blasts at x 30, 90, 150 and 210 move through y 60..279, each started 90 pixels
        // apart.
        if (this.kind == 1 && this.phase == PHASE_BOMB)
        {
            for (int i = 0; i < 4; i++)
            {
                sheet.getGroup(this.effectBase + FX_BOMB + (this.phaseTimer + i) % 4);
                sheet.drawFrame(30 + 60 * i, 60 + (this.phaseTimer * 7 + i * 90) % 220, 3, 0);
            }
        }
    }

    // Parts drawn after the whole layer: the charge and the beam of the ship, an enemy's muzzle flash
    public final void drawSegments()
    {
        if (!this.visible || this.dead)
        {
            return;
        }
        // Other actors draw only their muzzle flash here.
        if (this.kind != 1)
        {
            if (this.muzzleTimer > 0)
            {
                sheet.getGroup(FRAME_FLASH);
                sheet.drawFrame(this.muzzleX, this.muzzleY, 3, 0);
            }
            return;
        }
        // The charge and the beam are drawn from the ship's top edge, and the aura at its centre.
        int top = this.posY - getHeight() / 2;
        switch (this.phase)
        {
            case PHASE_CHARGE:
                sheet.getGroup(this.effectBase + FX_CHARGE + this.phaseTimer % 4);
                sheet.drawFrame(this.posX, top, 3, 0);
                break;
            case PHASE_BEAM:
                sheet.getGroup(this.effectBase + FX_BEAM + this.phaseTimer % 4);
                sheet.drawFrame(this.posX, top, 33, 0);
                break;
            case PHASE_GUNDAM:
                sheet.getGroup(this.effectBase + FX_AURA + this.phaseTimer % 2);
                sheet.drawFrame(this.posX, this.posY, 3, 0);
                break;
        }
    }

    public final void drawLabel()
    {
        if (this.labelTimer <= 0 || this.label == null)
        {
            return;
        }
        Graphics g = CanvasState.graphics;
        g.setColor(0xFFFF00);
        // The label is drawn centred on the ship's x, with its bottom on labelY.
        g.drawString(this.label, this.posX, this.labelY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Behind (front = false): the thruster flames (and the ally's body); in front: the shield
    public final void drawEffects(boolean front)
    {
        if (!this.visible || this.dead || this.kind != 1)
        {
            return;
        }
        if (!front)
        {
            // forceDraw is on just for this one draw, so the flame parts appear inside the
            // thruster frame, and it is reset right after.
            GameScreen.forceDraw = true;
            sheet.getGroup(this.effectBase + FX_THRUSTER + effectTimer % 4);
            sheet.drawFrame(this.posX, this.posY, 3, 0);
            GameScreen.forceDraw = false;
            // The ally's body is drawn and animated here, behind its effects.
            if (this != BattleScreen.hud)
            {
                ++this.animFrame;
                sheet.getGroup(currentFrame());
                sheet.drawFrame(this.posX, this.posY, 3, 0);
            }
            return;
        }
        if (this.shieldTimer > 0 || this.defenseMode > 0)
        {
            // The item shield blinks during its last 60 ticks; defenseMode alone shows it
            // steadily.
            if (this.shieldTimer > 0 && this.shieldTimer < 60 && this.shieldTimer % 4 < 2)
            {
                return;
            }
            sheet.getGroup(this.effectBase + FX_SHIELD + effectTimer % 4);
            sheet.drawFrame(this.posX, this.posY, 3, 0);
        }
    }

    // Sparks around the ally while it flies
    public final void drawSparks()
    {
        if (!this.visible || this.phase == PHASE_LEAVE)
        {
            return;
        }
        int w = getWidth() / 2;
        int h = getHeight() / 2;
        // One spark per call, at a random point within half the sprite's size of its centre.
        sheet.getGroup(FRAME_EXPLOSION + this.animFrame % 4);
        sheet.drawFrame(this.posX + CanvasState.randomInt(-w, w), this.posY + CanvasState.randomInt(-h, h), 3, 0);
    }

    public final void releaseBuffers()
    {
        // The actor keeps drawing and ticking but loses its path, emitters and label.
        this.pathX = null;
        this.pathY = null;
        this.children = null;
        this.label = null;
    }

    // ---------- TileMap waypoints by path id ----------

    private static int[] pathXs(int id)
    {
        // 51 tables for ids 0..50, rebuilt on every call.
        int[][] layers = {
            TileMap.layer0X, TileMap.layer1X, TileMap.layer2X, TileMap.layer3X, TileMap.layer4X, TileMap.layer5X,
            TileMap.layer6X, TileMap.layer7X, TileMap.layer8X, TileMap.layer9X, TileMap.layer10X, TileMap.layer11X,
            TileMap.layer12X, TileMap.layer13X, TileMap.layer14X, TileMap.layer15X, TileMap.layer16X, TileMap.layer17X,
            TileMap.layer18X, TileMap.layer19X, TileMap.layer20X, TileMap.layer21X, TileMap.layer22X, TileMap.layer23X,
            TileMap.layer24X, TileMap.layer25X, TileMap.layer26X, TileMap.layer27X, TileMap.layer28X, TileMap.layer29X,
            TileMap.layer30X, TileMap.layer31X, TileMap.layer32X, TileMap.layer33X, TileMap.layer34X, TileMap.layer35X,
            TileMap.layer36X, TileMap.layer37X, TileMap.layer38X, TileMap.layer39X, TileMap.layer40X, TileMap.layer41X,
            TileMap.layer42X, TileMap.layer43X, TileMap.layer44X, TileMap.layer45X, TileMap.layer46X, TileMap.layer47X,
            TileMap.layer48X, TileMap.layer49X, TileMap.layer50X };
        // An id outside 0..50 falls back to path 0.
        return id >= 0 && id < layers.length ? layers[id] : TileMap.layer0X;
    }

    private static int[] pathYs(int id)
    {
        // Same order as pathXs, so the two arrays for an id always belong together.
        int[][] layers = {
            TileMap.layer0Y, TileMap.layer1Y, TileMap.layer2Y, TileMap.layer3Y, TileMap.layer4Y, TileMap.layer5Y,
            TileMap.layer6Y, TileMap.layer7Y, TileMap.layer8Y, TileMap.layer9Y, TileMap.layer10Y, TileMap.layer11Y,
            TileMap.layer12Y, TileMap.layer13Y, TileMap.layer14Y, TileMap.layer15Y, TileMap.layer16Y, TileMap.layer17Y,
            TileMap.layer18Y, TileMap.layer19Y, TileMap.layer20Y, TileMap.layer21Y, TileMap.layer22Y, TileMap.layer23Y,
            TileMap.layer24Y, TileMap.layer25Y, TileMap.layer26Y, TileMap.layer27Y, TileMap.layer28Y, TileMap.layer29Y,
            TileMap.layer30Y, TileMap.layer31Y, TileMap.layer32Y, TileMap.layer33Y, TileMap.layer34Y, TileMap.layer35Y,
            TileMap.layer36Y, TileMap.layer37Y, TileMap.layer38Y, TileMap.layer39Y, TileMap.layer40Y, TileMap.layer41Y,
            TileMap.layer42Y, TileMap.layer43Y, TileMap.layer44Y, TileMap.layer45Y, TileMap.layer46Y, TileMap.layer47Y,
            TileMap.layer48Y, TileMap.layer49Y, TileMap.layer50Y };
        return id >= 0 && id < layers.length ? layers[id] : TileMap.layer0Y;
    }
}
