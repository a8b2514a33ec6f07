/*
 * Runs a level's scripted enemy waves and owns the live lists of enemies, effects, bursts and
 * panels. startLevel loads the script table through SpriteTable and resets all level state.
 * updateLevel is called once per frame: it moves the script clock, spawns each group whose row is
 * due, sets scroll speed, and fires dialogs and unlock banners. It also ends or re-arms group
 * lifetimes and decides when the level is cleared, then hands off to advanceStage. Each list grows
 * by one through a temp array and shrinks by compaction through the shared removeIndices buffer,
 * while update steps the actors without the script.
 */
package app.data;

import app.groupcache.GroupCache;
import app.sound.CanvasState;
import game.BattleScreen;
import game.GameScreen;
import app.data.NameTable;
import game.scene.PauseManager;
import game.scene.SceneMain;
import javax.microedition.lcdui.Image;

public final class LevelManager {
	public static int stageIndex;
	/**
	 * Per-row countdown in script ticks; when it drops below zero the row is marked not spawned
	 * and, while its time window is still open, spawns again.
	 */
	private static int[] spawnDelays;
	/**
	 * Per-row flag that the row's group is alive; spawning only happens while it is false. All
	 * four per-row arrays are sized to SpriteTable.ids.length in startLevel, after loadTable.
	 */
	private static boolean[] spawned;
	/**
	 * Per-row flag so a row's dialog fires only once per level; the last slot also guards the
	 * closing dialog.
	 */
	private static boolean[] triggered;
	/**
	 * Per-row flag so a row's unlock action and banner run only once per level.
	 */
	private static boolean[] actionDone;
	/**
	 * Sentinel lifetime for rows whose startY is -1: the group is not timed but waits until none
	 * of its enemies are left.
	 */
	private static int timeoutNever = 99999;
	/**
	 * Tick lifetimes picked by startY 2, 1 and 0 respectively.
	 */
	private static int timeoutShort = 30;
	private static int timeoutMedium = 50;
	private static int timeoutLong = 80;
	public static Unit[] effects;
	/**
	 * Scratch array used only while effects grows or shrinks, and nulled again straight after; the
	 * other *Temp arrays follow the same rule.
	 */
	private static Unit[] effectsTemp;
	public static Entity[] enemies;
	private static Entity[] enemiesTemp;
	private static PowerUp[] bursts;
	private static PowerUp[] burstsTemp;
	private static MonsterSprite[] panels;
	private static MonsterSprite[] panelsTemp;
	/**
	 * Makes sure the boss sound plays once per level, even when several boss enemies spawn.
	 */
	private static boolean bossWarned;
	private static boolean bombUnlocked;
	private static boolean chargeUnlocked;
	private static boolean switchUnlocked;
	/**
	 * Slot 1 holds the boss of type 67 and slot 0 any other boss kind. A bar in bossBars exists
	 * only while its matching ref is set, and updateBossBars relies on this.
	 */
	private static Entity[] bossRefs = new Entity[2];
	public static Widget[] bossBars = new Widget[2];
	/**
	 * Start tick of the first boss-kind row, or -1 when there is none; the boss bars are built
	 * five ticks after it.
	 */
	private static int bossStartTick;
	/**
	 * Set by startLevel when a drop row needs a purchase. It stops the level from advancing until
	 * cutsceneActive is set.
	 */
	private static boolean waitingForBoss;
	/**
	 * Script clock, advanced once per updateLevel after the spawn pass; row windows in SpriteTable
	 * are measured in these ticks.
	 */
	private static int tick;
	/**
	 * Lowest due row seen so far. It only moves forward, and the lifetime loop starts from it.
	 */
	private static int currentStageIndex;
	private static boolean stageFinished;
	/**
	 * Position offsets built up while one group is spawned; reset to zero for each row and shifted
	 * by spaceGroupMember for each member.
	 */
	private static int offsetX;
	private static int offsetY;
	/**
	 * True from static init, so the first updateLevel spawns only the intro enemy and returns.
	 * startLevel clears it.
	 */
	public static boolean startPending;
	/**
	 * Added to every spawned enemy id and used as the RecordCache key for the intro enemy.
	 */
	public static int stageOffset;
	public static boolean hasBoss;
	/**
	 * True when the last script row has a negative id. Such a row carries the closing dialog
	 * instead of enemies, so the second-to-last row marks the end of the level.
	 */
	private static boolean finalStageTrigger;
	public static boolean levelCleared;
	/**
	 * Set by advanceStage so that updateLevel does not call it again on the following frames.
	 */
	private static boolean advancing;
	/**
	 * Shared scratch list of the indices to remove, filled in ascending order and padded with -1
	 * by clearRemoveList. Every compaction reads it up to removeCount.
	 */
	private static int[] removeIndices;
	private static int removeCount;
	/**
	 * Frame counter for the pulse banner and for the hold phase of the sliding banner.
	 */
	private static int pulseTimer;
	/**
	 * Slide step from 0 to 4 used to place the sliding banner.
	 */
	private static int slideTimer;
	/**
	 * Script action value (1 to 4) that chose the banner.
	 */
	private static int bannerType;
	private static boolean bannerActive;
	/**
	 * 1 slides in, 2 holds, 3 slides out.
	 */
	private static int bannerState;
	public static boolean cutsceneActive;
	// Persistent currency (save record 1396): every kill adds its score
	public static int money;
	private static boolean fastForward;

	static {
		startPending = true;
		stageOffset = 0;
		removeIndices = new int[150];
	}

	/**
	 * Each key is on from a stage index of at least 1 (bomb, charge) or 2 (switch), or once
	 * unlocked in this level, or always while a scene runs. Call it again after any unlock flag
	 * changes.
	 */
	private static void refreshPowerFlags() {
		Entity.bombKeyEnabled = (BattleScreen.player.getStageIndex() > 0 || bombUnlocked || SceneMain.isActive());
		Entity.chargeKeyEnabled = (BattleScreen.player.getStageIndex() > 0 || chargeUnlocked || SceneMain.isActive());
		Entity.switchKeyEnabled = (BattleScreen.player.getStageIndex() >= 2 || switchUnlocked || SceneMain.isActive());
	}

	/**
	 * Resets all per-level state for script `level`. loadTable must run before the per-row arrays
	 * are sized from its length, and every list is released both as temp and live.
	 */
	public static void startLevel(final int level) {
		BattleScreen.scrollSpeed = 5;
		LevelManager.stageOffset = 0;
		LevelManager.startPending = false;
		cutsceneActive = false;
		LevelManager.switchUnlocked = false;
		LevelManager.chargeUnlocked = false;
		LevelManager.bombUnlocked = false;
		refreshPowerFlags();
		BattleScreen.hintVisible = true;
		LevelManager.levelCleared = false;
		BattleScreen.deactivate();
		GameScreen.stageScore = 0;
		BattleScreen.directionMask = 0;
		Entity.tier = 0;
		LevelManager.finalStageTrigger = false;
		LevelManager.advancing = false;
		SpriteTable.loadTable(level);
		spawnDelays = new int[SpriteTable.ids.length];
		spawned = new boolean[SpriteTable.ids.length];
		triggered = new boolean[SpriteTable.ids.length];
		actionDone = new boolean[SpriteTable.ids.length];
		LevelManager.currentStageIndex = 0;
		BattleScreen.backgroundId = BattleScreen.player.getStages()[level].getGroup();
		GameScreen.stageTicks = 0;
		GameScreen.levelTicks = 0;
		LevelManager.tick = 0;
		LevelManager.stageFinished = false;
		LevelManager.hasBoss = false;
		clearEffects(true);
		clearEnemies(true);
		clearPanels(true);
		clearBursts(true);
		clearEffects(false);
		clearEnemies(false);
		clearPanels(false);
		clearBursts(false);
		LevelManager.bossWarned = false;
		GameScreen.globalCounter = 0;
		resetStatus();
		Entity.bossIncoming = false;
		LevelManager.waitingForBoss = false;
		// Looks only at the first row whose drop kind is 2, and only while kills are below 6. If
		// item 3 was not bought and no scene runs, the level waits for the boss cutscene;
		// otherwise the drop is turned off by setting endX to 0.
		int j = 0;
		while (j < SpriteTable.ids.length) {
			if (SpriteTable.endX[j] == 2 && Entity.kills < 6) {
				if (!GameScreen.rankView.isPurchased(3) && !SceneMain.isActive()) {
					LevelManager.waitingForBoss = true;
					break;
				}
				SpriteTable.endX[j] = 0;
				break;
			}
			else {
				++j;
			}
		}
		LevelManager.bossStartTick = -1;
		// The `bossStartTick < 0` test keeps the first boss row's start; with no boss row it stays
		// -1 and no boss bars are made.
		for (int k = 0; k < SpriteTable.ids.length; ++k) {
			if (Entity.getKind(SpriteTable.getId(k)) == 3 && LevelManager.bossStartTick < 0) {
				LevelManager.bossStartTick = SpriteTable.durations[k];
			}
		}
		LevelManager.bossRefs[0] = null;
		LevelManager.bossRefs[1] = null;
		LevelManager.bossBars[0] = null;
		LevelManager.bossBars[1] = null;
		GroupCache.clear();
	}

	public static void drawBossBars() {
		for (int i = 0; i < LevelManager.bossBars.length; ++i) {
			if (LevelManager.bossBars[i] != null) {
				LevelManager.bossBars[i].draw();
			}
		}
	}

	/**
	 * Advances each bar's animation. While the boss flashes and the bar is past its intro state 1,
	 * it copies the current health and switches to state 2. A dead boss that is not powered sets
	 * the bar to state 0.
	 */
	public static void updateBossBars() {
		for (int i = 0; i < LevelManager.bossBars.length; ++i) {
			if (LevelManager.bossBars[i] != null) {
				LevelManager.bossBars[i].advance();
				if (LevelManager.bossRefs[i].flashing && LevelManager.bossBars[i].getState() != 1) {
					LevelManager.bossBars[i].setValue(LevelManager.bossRefs[i].health);
					LevelManager.bossBars[i].setState(2);
				}
				if (LevelManager.bossRefs[i].dead && !LevelManager.bossRefs[i].isPowered()) {
					LevelManager.bossBars[i].setState(0);
				}
			}
		}
	}

	public static void resetStatus() {
		GameScreen.statusBar.resetEffects();
		GameScreen.statusBar.resetCombo();
		GameScreen.statusBar.resetTimers();
		GameScreen.statusBar.resetFlags();
		Entity.countdown = 0;
	}

	/**
	 * Drops live lists first, then any leftover temp arrays.
	 */
	public static void refreshAllLayers() {
		clearEffects(false);
		clearEnemies(false);
		clearPanels(false);
		clearBursts(false);
		clearEffects(true);
		clearEnemies(true);
		clearPanels(true);
		clearBursts(true);
	}

	/**
	 * Mission type 2 and type 15 count every kill. Type 11 counts only key 22 by falling through
	 * into case 15, and every other mission type counts nothing.
	 */
	public static void onEnemyKilled(final int key) {
		switch (BattleScreen.player.getMission().getType()) {
			case 2: {
				++GameScreen.globalCounter;
				break;
			}
			case 11: {
				if (key != 22) {
					break;
				}
			}
			case 15: {
				++GameScreen.globalCounter;
				break;
			}
		}
	}

	/**
	 * Shifts the group offset away from the screen edge (240 by 320) beyond which the entity's
	 * path begins, using the entity's width or height times scale/10, or the full size when
	 * `full`. Only the first matching edge applies, and x is tested before y. Example: width 20,
	 * scale 5, path x -30 makes offsetX drop by 20*5/10 = 10.
	 */
	private static void spaceGroupMember(final Entity entity, final boolean full, final int scale) {
		if (entity.pathX[0] < 0) {
			offsetX -= entity.getWidth() * (full ? 10 : scale) / 10;
		}
		else {
			if (entity.pathX[0] > 240) {
				offsetX += entity.getWidth() * (full ? 10 : scale) / 10;
				return;
			}
			if (entity.pathY[0] < 0) {
				offsetY -= entity.getHeight() * (full ? 10 : scale) / 10;
				return;
			}
			if (entity.pathY[0] > 320) {
				offsetY += entity.getHeight() * (full ? 10 : scale) / 10;
			}
		}
	}

	public static void updateLevel() {
		// Trial purchase prompt, shown once at exactly level tick 300 in scene 6.
		if (GameScreen.levelTicks == 300 && GameScreen.sceneId == 6 && BattleScreen.state == 1 && BattleScreen.player.isTrialLocked() && BattleScreen.player.isFeatureAvailable(0)) {
			GameScreen.promptActive = true;
			GameScreen.rankView.startPurchase(GameScreen.cueId);
		}
		++GameScreen.levelTicks;
		if (LevelManager.startPending) {
			clearEnemies(false);
			// The intro enemy is placed at the RecordCache x bound for stageOffset, half its
			// height above the top edge, and this frame does nothing else.
			addEnemy(50 + LevelManager.stageOffset);
			final int i = RecordCache.getBounds(LevelManager.stageOffset)[0];
			LevelManager.enemies[LevelManager.enemies.length - 1].setPosition(i, -LevelManager.enemies[LevelManager.enemies.length - 1].getHeight() / 2);
			LevelManager.startPending = false;
			return;
		}
		if (GameScreen.sceneId == 8) {
			return;
		}
		if (LevelManager.stageFinished) {
			return;
		}
		// Runs once, five ticks after the boss row starts, so the boss enemies are already in the
		// list. Types 56 and 57 get no bar.
		if (LevelManager.bossStartTick > 0 && LevelManager.bossStartTick == LevelManager.tick - 5) {
			for (int j = 0; j < LevelManager.enemies.length; ++j) {
				if (Entity.getKind(LevelManager.enemies[j].typeId) == 3) {
					switch (LevelManager.enemies[j].typeId) {
						case 56:
						case 57: {
							continue;
						}
						case 67: {
							LevelManager.bossRefs[1] = LevelManager.enemies[j];
							continue;
						}
						default: {
							LevelManager.bossRefs[0] = LevelManager.enemies[j];
							continue;
						}
					}
				}
			}
			int k = 0;
			if (LevelManager.bossRefs[1] != null) {
				k = 1;
				LevelManager.bossBars[1] = new Widget(125, 35, 100, LevelManager.bossRefs[1].maxHealth);
				LevelManager.bossBars[1].setValue(LevelManager.bossRefs[1].maxHealth);
				LevelManager.bossBars[1].setState(1);
			}
			if (LevelManager.bossRefs[0] != null) {
				// With two bosses each bar is 100 wide, at x 15 and 125; a single boss gets one
				// 210-wide bar.
				LevelManager.bossBars[0] = new Widget(15, 35, (k != 0) ? 100 : 210, LevelManager.bossRefs[0].maxHealth);
				LevelManager.bossBars[0].setValue(LevelManager.bossRefs[0].maxHealth);
				LevelManager.bossBars[0].setState(1);
			}
		}
		boolean first = true;
		// Scans rows until the first negative duration, which ends the script. A row is due when
		// tick lies between its durations value and its startX value. The last row with a
		// non-positive end stays due for good.
		for (int l = 0; l < SpriteTable.ids.length && SpriteTable.durations[l] >= 0; ++l) {
			if (LevelManager.tick >= SpriteTable.durations[l]) {
				if (LevelManager.tick <= SpriteTable.startX[l] || (SpriteTable.startX[l] <= 0 && l == SpriteTable.ids.length - 1)) {
					if (l >= LevelManager.currentStageIndex && first) {
						LevelManager.currentStageIndex = l;
						first = false;
					}
					if (SpriteTable.phases[l] >= 0 && BattleScreen.scrollSpeed != SpriteTable.phases[l]) {
						BattleScreen.scrollSpeed = SpriteTable.phases[l];
					}
					if (!BattleScreen.player.getStages()[BattleScreen.player.getStageIndex()].isCleared() && SpriteTable.weights[l] >= 0 && !LevelManager.triggered[l] && SpriteTable.getId(l) >= 0) {
						SceneMain.triggerDialog(SpriteTable.weights[l], true);
						LevelManager.triggered[l] = true;
					}
					// While a scene is active only action 4 runs. Actions 1 and 3 also grant the
					// stage reward in coins, and every action value starts a banner of the same
					// type.
					if (SpriteTable.scores[l] >= 0 && !LevelManager.actionDone[l] && (!SceneMain.isActive() || SpriteTable.scores[l] == 4)) {
						final int type;
						final int n = type = SpriteTable.scores[l];
						switch (type) {
							case 1: {
								LevelManager.bombUnlocked = true;
								Entity.addCoins(BattleScreen.player.getReward(BattleScreen.player.getStageIndex()));
								break;
							}
							case 2: {
								LevelManager.switchUnlocked = true;
								break;
							}
							case 3: {
								LevelManager.chargeUnlocked = true;
								Entity.addCoins(BattleScreen.player.getReward(BattleScreen.player.getStageIndex()));
								break;
							}
						}
						refreshPowerFlags();
						LevelManager.bannerType = n;
						LevelManager.bannerActive = true;
						LevelManager.slideTimer = 0;
						LevelManager.pulseTimer = 0;
						LevelManager.bannerState = 1;
						LevelManager.actionDone[l] = true;
					}
					// Spawns the row's whole group of kinds[l] enemies. Timed rows come here again
					// each time their countdown runs out, so a group repeats while its window is
					// open.
					if (!spawned[l]) {
						if (SpriteTable.spans[l] == -1) {
							TileMap.resetMaxX();
							TileMap.resetMaxY();
						}
						else {
							TileMap.setMaxX(SpriteTable.spans[l]);
							TileMap.setMaxY(SpriteTable.spans[l]);
						}
						offsetX = 0;
						offsetY = 0;
						int dropIndex = -1;
						// Chooses the one group member that will carry the drop kind endX.
						if (SpriteTable.endX[l] != 0) {
							dropIndex = CanvasState.randomInt(0, SpriteTable.kinds[l] - 1);
						}
						for (int m = 0; m < SpriteTable.kinds[l]; ++m) {
							if (Entity.getKind(SpriteTable.getId(l)) == 3) {
								offsetY = -70;
							}
							if (l == SpriteTable.ids.length) {
								LevelManager.stageFinished = true;
							}
							// New enemies are always appended, so enemies[length-1] below is the
							// one just added.
							addEnemy(SpriteTable.ids[l] + LevelManager.stageOffset);
							if (Entity.getKind(SpriteTable.ids[l]) == 3) {
								if (!LevelManager.bossWarned) {
									GameScreen.playStageSfx(BattleScreen.bonus);
									LevelManager.bossWarned = true;
								}
								LevelManager.hasBoss = true;
								final int p = RecordCache.getBounds(SpriteTable.getId(l) - 50)[0];
								LevelManager.enemies[LevelManager.enemies.length - 1].setPosition(p, -LevelManager.enemies[LevelManager.enemies.length - 1].getHeight() / 2);
							}
							else {
								if (SpriteTable.spans[l] == -1) {
									TileMap.resetMaxX();
									TileMap.resetMaxY();
								}
								// The path is set, the offset is shifted by the full size, and the
								// path is set again; then the offset is shifted by the scaled size
								// for the next member. Example: width 20, scale 5, left edge:
								// members get offsets -20, -50, -80.
								LevelManager.enemies[LevelManager.enemies.length - 1].setPath(SpriteTable.endY[l], offsetX, offsetY);
								spaceGroupMember(LevelManager.enemies[LevelManager.enemies.length - 1], true, SpriteTable.sizes[l]);
								LevelManager.enemies[LevelManager.enemies.length - 1].setPath(SpriteTable.endY[l], offsetX, offsetY);
								spaceGroupMember(LevelManager.enemies[LevelManager.enemies.length - 1], false, SpriteTable.sizes[l]);
								if (SpriteTable.gapY[l] != -1) {
									// Emitter settings come from the MonsterSprite tables indexed
									// by typeId - 9; on a flagged type a mirrored enemy flips the
									// sign of the second offset.
									final int p = MonsterSprite.dropItems[LevelManager.enemies[LevelManager.enemies.length - 1].typeId - 9][0];
									final int q = (MonsterSprite.flags[LevelManager.enemies[LevelManager.enemies.length - 1].typeId - 9] && LevelManager.enemies[LevelManager.enemies.length - 1].mirrored) ? (-MonsterSprite.dropItems[LevelManager.enemies[LevelManager.enemies.length - 1].typeId - 9][1]) : MonsterSprite.dropItems[LevelManager.enemies[LevelManager.enemies.length - 1].typeId - 9][1];
									LevelManager.enemies[LevelManager.enemies.length - 1].addEmitter(SpriteTable.gapY[l], 0, 100, p, q, MonsterSprite.sizes[LevelManager.enemies[LevelManager.enemies.length - 1].typeId - 9], SpriteTable.gapX[l]);
									LevelManager.enemies[LevelManager.enemies.length - 1].children[0].setRepeats(999);
									LevelManager.enemies[LevelManager.enemies.length - 1].children[0].restart();
								}
							}
							if (m == dropIndex) {
								LevelManager.enemies[LevelManager.enemies.length - 1].dropKind = SpriteTable.endX[l];
							}
						}
						spawned[l] = true;
						// startY -1 tags the last kinds[l] enemies (this group) with the row, so
						// clearing checks can find them. Example: startY 2 gives 30; the count
						// then drops once per frame starting with the spawn frame, reaches -1
						// after 31 frames, and the group spawns again on the next frame.
						switch (SpriteTable.startY[l]) {
							case -1: {
								LevelManager.spawnDelays[l] = LevelManager.timeoutNever;
								for (int m = 1; m <= SpriteTable.kinds[l]; ++m) {
									LevelManager.enemies[LevelManager.enemies.length - m].spawnRow = l;
								}
								break;
							}
							case 0: {
								LevelManager.spawnDelays[l] = LevelManager.timeoutLong;
								break;
							}
							case 1: {
								LevelManager.spawnDelays[l] = LevelManager.timeoutMedium;
								break;
							}
							case 2: {
								LevelManager.spawnDelays[l] = LevelManager.timeoutShort;
								break;
							}
						}
					}
				}
			}
		}
		++LevelManager.tick;
		for (int l = LevelManager.currentStageIndex; l < SpriteTable.ids.length; ++l) {
			if (spawned[l]) {
				// Groups without a timeout stay active until none of their enemies is left alive on screen.
				if (spawnDelays[l] == LevelManager.timeoutNever) {
					boolean allGone = true;
					if (LevelManager.enemies != null) {
						for (int m = 0; m < LevelManager.enemies.length; ++m) {
							if (LevelManager.enemies[m].spawnRow == l && !LevelManager.enemies[m].deathHandled && !LevelManager.enemies[m].isStuckOffscreen()) {
								allGone = false;
								break;
							}
						}
					}
					if (allGone) {
						spawned[l] = false;
					}
				}
				else {
					--spawnDelays[l];
					if (spawnDelays[l] < 0) {
						spawned[l] = false;
					}
				}
			}
		}
		// Clearing is only checked more than 10 ticks after the end of the last row, or of the
		// second-to-last row when the last row has no positive end.
		if (SpriteTable.startX[SpriteTable.ids.length - 1] > 0) {
			if (LevelManager.tick <= SpriteTable.startX[SpriteTable.ids.length - 1] + 10) {
				return;
			}
		}
		else if (LevelManager.tick <= SpriteTable.startX[SpriteTable.ids.length - 2] + 10) {
			return;
		}
		LevelManager.finalStageTrigger = (SpriteTable.ids[SpriteTable.ids.length - 1] < 0);
		if (LevelManager.tick >= SpriteTable.startX[SpriteTable.ids.length - (LevelManager.finalStageTrigger ? 2 : 1)]) {
			for (int l = 0; l < SpriteTable.ids.length; ++l) {
				if (Entity.getKind(SpriteTable.getId(l)) == 3) {
					LevelManager.hasBoss = true;
				}
			}
			LevelManager.levelCleared = true;
			// With a boss, every boss-kind enemy must have its death handled. Without one, every
			// enemy tagged with the final enemy row must have it, and only startY -1 rows tag
			// enemies.
			if (LevelManager.enemies != null && LevelManager.enemies.length > 0) {
				if (LevelManager.hasBoss) {
					for (int l = 0; l < LevelManager.enemies.length; ++l) {
						if (Entity.getKind(LevelManager.enemies[l].typeId) == 3 && !LevelManager.enemies[l].deathHandled) {
							LevelManager.levelCleared = false;
						}
					}
				}
				else {
					for (int l = 0; l < LevelManager.enemies.length; ++l) {
						if (LevelManager.enemies[l].spawnRow == (LevelManager.finalStageTrigger ? (SpriteTable.ids.length - 2) : (SpriteTable.ids.length - 1)) && !LevelManager.enemies[l].deathHandled) {
							LevelManager.levelCleared = false;
						}
					}
				}
			}
			if (LevelManager.levelCleared) {
				// The closing dialog fires first and returns, so the stage advances on a later
				// frame once the checks below pass.
				if (LevelManager.finalStageTrigger && !LevelManager.triggered[SpriteTable.ids.length - 1] && !BattleScreen.player.getStages()[BattleScreen.player.getStageIndex()].isCleared()) {
					LevelManager.triggered[SpriteTable.ids.length - 1] = true;
					SceneMain.triggerDialog(SpriteTable.weights[SpriteTable.ids.length - 1], true);
					return;
				}
				if ((LevelManager.waitingForBoss && !LevelManager.cutsceneActive) || LevelManager.advancing) {
					return;
				}
				if (PauseManager.isPaused()) {
					return;
				}
				// A trial-locked player gets the purchase prompt instead of advancing, unless the
				// result was already shown.
				if (BattleScreen.player.isTrialLocked() && !GameScreen.resultShown) {
					if (!GameScreen.isInRankScene()) {
						GameScreen.promptActive = true;
						GameScreen.rankView.startPurchase(0);
					}
				}
				else {
					advanceStage();
				}
			}
		}
	}

	/**
	 * Records a clean clear when no hits were taken. A first clear goes to scene 98 when there is
	 * no bonus or no hits, else to 99, and with a bonus it may raise the grade to 2. A replay sets
	 * the grade the same way and always goes to 98.
	 */
	public static void advanceStage() {
		if (PauseManager.isPaused()) {
			return;
		}
		if (Entity.hitCount <= 0) {
			++Entity.cleanClears;
		}
		clearEffects(false);
		LevelManager.advancing = true;
		if (!BattleScreen.player.getStages()[BattleScreen.player.getStageIndex()].isCleared()) {
			BattleScreen.player.getStages()[BattleScreen.player.getStageIndex()].setCleared(true);
			if (BattleScreen.bonus == 0) {
				BattleScreen.player.gotoScene(98);
			}
			else {
				BattleScreen.player.getMission().setGrade((Entity.hitCount <= 0) ? 2 : BattleScreen.player.getMission().getGrade());
				if ((Entity.hitCount <= 0)) {
					BattleScreen.player.gotoScene(98);
				}
				else {
					BattleScreen.player.gotoScene(99);
				}
			}
		}
		else {
			BattleScreen.player.getMission().setGrade((Entity.hitCount <= 0) ? 2 : BattleScreen.player.getMission().getGrade());
			BattleScreen.player.gotoScene(98);
		}
	}

	public static void drawPanels(final boolean layer) {
		if (LevelManager.panels == null) {
			return;
		}
		if (LevelManager.panels.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.panels.length; ++i) {
			if (layer ? MonsterSprite.isRangedType(0) : !MonsterSprite.isRangedType(0)) {
				LevelManager.panels[i].draw();
			}
		}
	}

	public static void drawBursts() {
		if (BattleScreen.needsRefresh) {
			return;
		}
		if (LevelManager.bursts == null) {
			return;
		}
		if (LevelManager.bursts.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.bursts.length; ++i) {
			LevelManager.bursts[i].draw();
		}
	}

	/**
	 * `layer` true draws moving enemies (speed not 0), false draws ground ones. Segments are drawn
	 * in a second pass so they lie above every body of that layer.
	 */
	public static void drawEnemies(final boolean layer) {
		if (BattleScreen.needsRefresh) {
			return;
		}
		if (LevelManager.enemies == null) {
			return;
		}
		if (LevelManager.enemies.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.enemies.length; ++i) {
			if (layer ? (LevelManager.enemies[i].speed != 0) : (LevelManager.enemies[i].speed == 0)) {
				LevelManager.enemies[i].drawFrame((byte) (-1), 100, true);
				LevelManager.enemies[i].draw();
			}
		}
		for (int i = 0; i < LevelManager.enemies.length; ++i) {
			if (layer ? (LevelManager.enemies[i].speed != 0) : (LevelManager.enemies[i].speed == 0)) {
				LevelManager.enemies[i].drawSegments();
			}
		}
	}

	/**
	 * Grows the list by one through enemiesTemp. The new Entity always goes last, which spawn code
	 * depends on.
	 */
	public static void addEnemy(final int id) {
		final int kind = Entity.getKind(id);
		final int typeId = id;
		final int n = typeId;
		if (LevelManager.enemies == null) {
			(LevelManager.enemies = new Entity[1])[0] = new Entity(n);
			return;
		}
		LevelManager.enemiesTemp = new Entity[LevelManager.enemies.length + 1];
		for (int i = 0; i < LevelManager.enemies.length; ++i) {
			LevelManager.enemiesTemp[i] = LevelManager.enemies[i];
		}
		LevelManager.enemiesTemp[LevelManager.enemiesTemp.length - 1] = new Entity(n);
		LevelManager.enemies = new Entity[LevelManager.enemiesTemp.length];
		for (int i = 0; i < LevelManager.enemiesTemp.length; ++i) {
			LevelManager.enemies[i] = LevelManager.enemiesTemp[i];
		}
		clearEnemies(true);
	}

	/**
	 * Marks enemies that are off screen with a finished path and stuck there, or whose death was
	 * handled. If every one is marked, both lists are released.
	 */
	public static void removeDeadEnemies() {
		clearRemoveList();
		if (LevelManager.enemies != null && LevelManager.enemies.length > 1) {
			for (int i = 0; i < LevelManager.enemies.length; ++i) {
				if ((!LevelManager.enemies[i].isOnScreen() && LevelManager.enemies[i].pathFinished && LevelManager.enemies[i].isStuckOffscreen()) || LevelManager.enemies[i].deathHandled) {
					LevelManager.removeIndices[LevelManager.removeCount] = i;
					++LevelManager.removeCount;
				}
			}
		}
		if (LevelManager.removeCount <= 0) {
			return;
		}
		if (LevelManager.removeCount >= LevelManager.enemies.length) {
			clearEnemies(true);
			clearEnemies(false);
			return;
		}
		LevelManager.enemiesTemp = new Entity[LevelManager.enemies.length - LevelManager.removeCount];
		int j = 0;
		int k = 0;
		// Works because removeIndices is ascending: j moves to the next index only on a match.
		// Example: length 5 with indices 1 and 3 keeps 0, 2 and 4.
		for (int l = 0; l < LevelManager.enemies.length; ++l) {
			if (l == LevelManager.removeIndices[j]) {
				++j;
			}
			else {
				LevelManager.enemiesTemp[k] = LevelManager.enemies[l];
				++k;
			}
		}
		LevelManager.enemies = new Entity[LevelManager.enemiesTemp.length];
		for (int l = 0; l < LevelManager.enemiesTemp.length; ++l) {
			LevelManager.enemies[l] = LevelManager.enemiesTemp[l];
		}
		clearEnemies(true);
	}

	/**
	 * `tempOnly` drops just the scratch array. Otherwise each live enemy releases its buffers
	 * before the list is dropped; clearEffects, clearBursts and clearPanels follow the same
	 * pattern.
	 */
	public static void clearEnemies(final boolean tempOnly) {
		if (tempOnly) {
			if (LevelManager.enemiesTemp != null) {
				for (int i = 0; i < LevelManager.enemiesTemp.length; ++i) {
					LevelManager.enemiesTemp[i] = null;
				}
				LevelManager.enemiesTemp = null;
			}
		}
		else if (LevelManager.enemies != null) {
			for (int i = 0; i < LevelManager.enemies.length; ++i) {
				LevelManager.enemies[i].releaseBuffers();
				LevelManager.enemies[i] = null;
			}
			LevelManager.enemies = null;
		}
	}

	public static void tickBursts() {
		if (LevelManager.bursts == null) {
			return;
		}
		if (LevelManager.bursts.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.bursts.length; ++i) {
			if (LevelManager.bursts[i] != null) {
				LevelManager.bursts[i].update();
			}
		}
	}

	public static void tickPanels() {
		if (LevelManager.panels == null) {
			return;
		}
		if (LevelManager.panels.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.panels.length; ++i) {
			if (LevelManager.panels[i] != null) {
				LevelManager.panels[i].scroll();
			}
		}
	}

	public static void drawEffects(final boolean layer) {
		if (BattleScreen.needsRefresh) {
			return;
		}
		if (LevelManager.effects == null) {
			return;
		}
		if (LevelManager.effects.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.effects.length; ++i) {
			if (LevelManager.effects[i] != null) {
				final boolean b = Entity.getKind(LevelManager.effects[i].world.typeId) == 1;
				if (layer && b) {
					LevelManager.effects[i].draw();
				}
				if (!layer && !b) {
					LevelManager.effects[i].draw();
				}
			}
		}
	}

	public static void stepEffects() {
		if (LevelManager.effects == null) {
			return;
		}
		if (LevelManager.effects.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.effects.length; ++i) {
			if (LevelManager.effects[i] != null) {
				LevelManager.effects[i].move();
				LevelManager.effects[i].spawnChildren();
			}
		}
	}

	/**
	 * Runs every effect's attack test, then zeroes the shared Unit.scanCount so the next pass
	 * starts from zero.
	 */
	public static void hitTestEffects() {
		if (LevelManager.effects == null) {
			return;
		}
		if (LevelManager.effects.length < 1) {
			return;
		}
		for (int i = 0; i < LevelManager.effects.length; ++i) {
			if (LevelManager.effects[i] != null) {
				LevelManager.effects[i].tryAttack();
			}
		}
		Unit.scanCount = 0;
	}

	/**
	 * The direction is reduced modulo 360; Java keeps the sign, so -30 stays -30.
	 */
	public static void addEffect(final Entity owner, final int mode, final int type, final int x, final int y, final int speed, final int direction, final int damage) {
		final int angle = direction % 360;
		if (LevelManager.effects == null) {
			(LevelManager.effects = new Unit[1])[0] = new Unit(owner, mode, type, x, y, speed, angle, damage);
			return;
		}
		LevelManager.effectsTemp = new Unit[LevelManager.effects.length + 1];
		for (int i = 0; i < LevelManager.effects.length; ++i) {
			LevelManager.effectsTemp[i] = LevelManager.effects[i];
		}
		LevelManager.effectsTemp[LevelManager.effectsTemp.length - 1] = new Unit(owner, mode, type, x, y, speed, angle, damage);
		LevelManager.effects = new Unit[LevelManager.effectsTemp.length];
		for (int i = 0; i < LevelManager.effectsTemp.length; ++i) {
			LevelManager.effects[i] = LevelManager.effectsTemp[i];
		}
		clearEffects(true);
	}

	/**
	 * A kind of zero or less adds nothing.
	 */
	public static void addBurst(final int kind, final int x, final int y) {
		if (kind <= 0) {
			return;
		}
		if (LevelManager.bursts == null) {
			(LevelManager.bursts = new PowerUp[1])[0] = new PowerUp(kind, x, y);
			return;
		}
		LevelManager.burstsTemp = new PowerUp[LevelManager.bursts.length + 1];
		for (int i = 0; i < LevelManager.bursts.length; ++i) {
			LevelManager.burstsTemp[i] = LevelManager.bursts[i];
		}
		LevelManager.burstsTemp[LevelManager.burstsTemp.length - 1] = new PowerUp(kind, x, y);
		LevelManager.bursts = new PowerUp[LevelManager.burstsTemp.length];
		for (int i = 0; i < LevelManager.burstsTemp.length; ++i) {
			LevelManager.bursts[i] = LevelManager.burstsTemp[i];
		}
		clearBursts(true);
	}

	/**
	 * Padding with -1 means the compaction loops never match an index past removeCount.
	 */
	private static void clearRemoveList() {
		LevelManager.removeCount = 0;
		for (int i = 0; i < LevelManager.removeIndices.length; ++i) {
			LevelManager.removeIndices[i] = -1;
		}
	}

	public static void removeBursts() {
		clearRemoveList();
		if (LevelManager.bursts != null && LevelManager.bursts.length > 1) {
			for (int i = 0; i < LevelManager.bursts.length; ++i) {
				if (!LevelManager.bursts[i].isInView() || LevelManager.bursts[i].collected) {
					LevelManager.removeIndices[LevelManager.removeCount] = i;
					++LevelManager.removeCount;
				}
			}
		}
		if (LevelManager.removeCount <= 0) {
			return;
		}
		if (LevelManager.removeCount >= LevelManager.bursts.length) {
			clearBursts(true);
			clearBursts(false);
			return;
		}
		LevelManager.burstsTemp = new PowerUp[LevelManager.bursts.length - LevelManager.removeCount];
		int j = 0;
		int k = 0;
		for (int l = 0; l < LevelManager.bursts.length; ++l) {
			if (l == LevelManager.removeIndices[j]) {
				++j;
			}
			else {
				LevelManager.burstsTemp[k] = LevelManager.bursts[l];
				++k;
			}
		}
		LevelManager.bursts = new PowerUp[LevelManager.burstsTemp.length];
		for (int l = 0; l < LevelManager.burstsTemp.length; ++l) {
			LevelManager.bursts[l] = LevelManager.burstsTemp[l];
		}
		clearBursts(true);
	}

	public static void removePanels() {
		clearRemoveList();
		if (LevelManager.panels != null && LevelManager.panels.length > 1) {
			for (int i = 0; i < LevelManager.panels.length; ++i) {
				if (!LevelManager.panels[i].isOnScreen()) {
					LevelManager.removeIndices[LevelManager.removeCount] = i;
					++LevelManager.removeCount;
				}
			}
		}
		if (LevelManager.removeCount <= 0) {
			return;
		}
		if (LevelManager.removeCount >= LevelManager.panels.length) {
			clearPanels(true);
			clearPanels(false);
			return;
		}
		LevelManager.panelsTemp = new MonsterSprite[LevelManager.panels.length - LevelManager.removeCount];
		int j = 0;
		int k = 0;
		for (int l = 0; l < LevelManager.panels.length; ++l) {
			if (l == LevelManager.removeIndices[j]) {
				++j;
			}
			else {
				LevelManager.panelsTemp[k] = LevelManager.panels[l];
				++k;
			}
		}
		LevelManager.panels = new MonsterSprite[LevelManager.panelsTemp.length];
		for (int l = 0; l < LevelManager.panelsTemp.length; ++l) {
			LevelManager.panels[l] = LevelManager.panelsTemp[l];
		}
		clearPanels(true);
	}

	/**
	 * Collects at most removeIndices.length expired effects per call; any others wait for a later
	 * call.
	 */
	public static void removeFinishedEffects() {
		clearRemoveList();
		if (LevelManager.effects != null && LevelManager.effects.length > 1) {
			for (int i = 0; i < LevelManager.effects.length; ++i) {
				if (LevelManager.effects[i] != null && LevelManager.effects[i].isExpired()) {
					if (LevelManager.removeCount > LevelManager.removeIndices.length - 1) {
						break;
					}
					LevelManager.removeIndices[LevelManager.removeCount] = i;
					++LevelManager.removeCount;
				}
			}
		}
		compactEffects();
	}

	/**
	 * Shared by removeFinishedEffects and removeEffectAt, and reads removeIndices and removeCount
	 * as they left it.
	 */
	private static void compactEffects() {
		if (LevelManager.removeCount <= 0) {
			return;
		}
		if (LevelManager.removeCount >= LevelManager.effects.length) {
			clearEffects(true);
			clearEffects(false);
			return;
		}
		LevelManager.effectsTemp = new Unit[LevelManager.effects.length - LevelManager.removeCount];
		int j = 0;
		int k = 0;
		for (int l = 0; l < LevelManager.effects.length; ++l) {
			if (l == LevelManager.removeIndices[j]) {
				++j;
			}
			else {
				LevelManager.effectsTemp[k] = LevelManager.effects[l];
				++k;
			}
		}
		LevelManager.effects = new Unit[LevelManager.effectsTemp.length];
		for (int l = 0; l < LevelManager.effectsTemp.length; ++l) {
			LevelManager.effects[l] = LevelManager.effectsTemp[l];
		}
		clearEffects(true);
	}

	/**
	 * Removes a single effect by building a one-entry remove list and compacting.
	 */
	public static void removeEffectAt(final int index) {
		if (index < 0) {
			return;
		}
		if (LevelManager.removeIndices == null) {
			return;
		}
		clearRemoveList();
		LevelManager.removeIndices[LevelManager.removeCount] = index;
		++LevelManager.removeCount;
		compactEffects();
	}

	/**
	 * Keeps only effects whose owner kind is 1, the same ones drawEffects puts on the `true`
	 * layer.
	 */
	public static void removeNonPersistentEffects() {
		if (LevelManager.effects == null) {
			return;
		}
		if (LevelManager.effects.length <= 1) {
			return;
		}
		// from the end, so that a removal shifts no effect still to be looked at
		for (int i = LevelManager.effects.length - 1; i >= 0; --i) {
			if (LevelManager.effects[i] != null) {
				if (Entity.getKind(LevelManager.effects[i].world.typeId) != 1) {
					removeEffectAt(i);
				}
			}
		}
	}

	public static void clearEffects(final boolean tempOnly) {
		if (tempOnly) {
			if (LevelManager.effectsTemp != null) {
				for (int i = 0; i < LevelManager.effectsTemp.length; ++i) {
					LevelManager.effectsTemp[i] = null;
				}
				LevelManager.effectsTemp = null;
			}
		}
		else if (LevelManager.effects != null) {
			for (int i = 0; i < LevelManager.effects.length; ++i) {
				if (LevelManager.effects[i] != null) {
					LevelManager.effects[i].clearPath();
					LevelManager.effects[i] = null;
				}
			}
			LevelManager.effects = null;
		}
	}

	public static void clearBursts(final boolean tempOnly) {
		if (tempOnly) {
			if (LevelManager.burstsTemp != null) {
				for (int i = 0; i < LevelManager.burstsTemp.length; ++i) {
					LevelManager.burstsTemp[i] = null;
				}
				LevelManager.burstsTemp = null;
			}
		}
		else if (LevelManager.bursts != null) {
			for (int i = 0; i < LevelManager.bursts.length; ++i) {
				LevelManager.bursts[i] = null;
			}
			LevelManager.bursts = null;
		}
	}

	private static void clearPanels(final boolean tempOnly) {
		if (tempOnly) {
			if (LevelManager.panelsTemp != null) {
				for (int i = 0; i < LevelManager.panelsTemp.length; ++i) {
					LevelManager.panelsTemp[i] = null;
				}
				LevelManager.panelsTemp = null;
			}
		}
		else if (LevelManager.panels != null) {
			for (int i = 0; i < LevelManager.panels.length; ++i) {
				LevelManager.panels[i] = null;
			}
			LevelManager.panels = null;
		}
	}

	// Freezes the level script (no more spawns); false lets it run again
	public static void setFrozen(final boolean frozen) {
		LevelManager.stageFinished = frozen;
	}

	// Fast mode of the menu preview: update() runs two steps per call
	public static void setFast(final boolean fast) {
		LevelManager.fastForward = fast;
	}

	// Moves every actor and shot one step (two in fast mode) without the level script; safe when no level is loaded
	public static void update() {
		final int steps = LevelManager.fastForward ? 2 : 1;
		for (int s = 0; s < steps; ++s) {
			if (LevelManager.enemies != null) {
				for (int i = 0; i < LevelManager.enemies.length; ++i) {
					LevelManager.enemies[i].tick();
				}
			}
			hitTestEffects();
			stepEffects();
			tickBursts();
			removeFinishedEffects();
			removeDeadEnemies();
			removeBursts();
		}
	}

	// Orders the enemies by draw layer: ground actors (speed 0) first
	public static void sort() {
		if (LevelManager.enemies == null) {
			return;
		}
		// Insertion sort that only moves a ground enemy ahead of moving ones. The relative order
		// within each group is kept.
		for (int i = 1; i < LevelManager.enemies.length; ++i) {
			final Entity e = LevelManager.enemies[i];
			int j = i - 1;
			while (j >= 0 && LevelManager.enemies[j].speed != 0 && e.speed == 0) {
				LevelManager.enemies[j + 1] = LevelManager.enemies[j];
				--j;
			}
			LevelManager.enemies[j + 1] = e;
		}
	}

	public static void drawBanner() {
		if (!LevelManager.bannerActive) {
			return;
		}
		// Types 1 to 3 draw a sliding bar with an icon; type 4 blinks a frame at the screen
		// centre.
		switch (LevelManager.bannerType) {
			case 1:
			case 2:
			case 3: {
				int x = 0;
				int width = 0;
				int yOffset = -5;
				Image image = null;
				switch (LevelManager.bannerType) {
					case 1: {
						image = GameScreen.imagePack.getImage(3);
						// Bar width is the icon width plus 30, and type 3 draws its icon 14 lower
						// instead of 5 higher.
						width = 30 + image.getWidth();
						break;
					}
					case 2: {
						image = GameScreen.imagePack.getImage(5);
						width = 30 + image.getWidth();
						break;
					}
					case 3: {
						image = GameScreen.imagePack.getImage(4);
						width = 30 + image.getWidth();
						yOffset = 14;
						break;
					}
				}
				// The banner slides in and out horizontally in four steps.
				switch (LevelManager.bannerState) {
					case 1:
					case 3: {
						// Example: width 130 gives a step of 32, so x runs -130, -98, -66, -34, -2
						// for slideTimer 0 to 4.
						x = -width + width / 4 * LevelManager.slideTimer;
						break;
					}
					case 2: {
						x = 0;
						break;
					}
				}
				final int top = 0;
				final int span = width;
				final int left = x;
				// Tiles image 7 across the bar, clipped so the end cap drawn at the right edge is
				// left uncovered. Anchors 36 and 40 are bottom-left and bottom-right at y 200.
				CanvasState.graphics.setClip(left, 0, span - GameScreen.imagePack.getImage(7).getWidth(), 320);
				for (int i = 0; i < span / GameScreen.imagePack.getImage(7).getWidth(); ++i) {
					CanvasState.graphics.drawImage(GameScreen.imagePack.getImage(7), left + GameScreen.imagePack.image.getWidth() * i, 200, 36);
				}
				CanvasState.graphics.setClip(0, 0, 240, 320);
				CanvasState.graphics.drawImage(GameScreen.imagePack.getImage(8), x, 200 - GameScreen.imagePack.getImage(8).getHeight(), 36);
				CanvasState.graphics.drawImage(GameScreen.imagePack.getImage(6), left + span - 2, 200, 40);
				CanvasState.graphics.drawImage(image, x + 15, yOffset + 200, 36);
				break;
			}
			case 4: {
				// Visible on 4 of every 7 frames.
				if (LevelManager.pulseTimer % 7 < 4) {
					CanvasState.graphics.drawImage(GameScreen.imagePack.loadFrame(2, (byte) (-1), 100), 120, 160, 3);
				}
				break;
			}
		}
	}

	public static void updateBanner() {
		if (!LevelManager.bannerActive) {
			return;
		}
		// The pulse banner lasts 30 frames and then clears imagePack. The sliding banner takes 4
		// steps in, holds, then steps back out until slideTimer falls below 0.
		if (LevelManager.bannerType == 4) {
			++LevelManager.pulseTimer;
			if (LevelManager.pulseTimer >= 30) {
				LevelManager.bannerActive = false;
				LevelManager.pulseTimer = 0;
				GameScreen.imagePack.clear();
			}
		}
		else {
			switch (LevelManager.bannerState) {
				case 1: {
					++LevelManager.slideTimer;
					if (LevelManager.slideTimer >= 4) {
						LevelManager.pulseTimer = 0;
						LevelManager.bannerState = 2;
					}
					break;
				}
				case 2: {
					++LevelManager.pulseTimer;
					// Holds until pulseTimer reaches 201. Type 3's 99999 limit keeps it up until
					// finishBanner is called.
					if (LevelManager.pulseTimer > ((LevelManager.bannerType == 3) ? 99999 : 200)) {
						LevelManager.pulseTimer = 0;
						LevelManager.bannerState = 3;
					}
					break;
				}
				case 3: {
					--LevelManager.slideTimer;
					if (LevelManager.slideTimer < 0) {
						LevelManager.bannerActive = false;
						LevelManager.pulseTimer = 0;
					}
					break;
				}
			}
		}
	}

	/**
	 * Starts the slide-out only when the given type matches the active banner; from state 1 it
	 * slides back from its current step.
	 */
	public static void finishBanner(final int type) {
		if (!LevelManager.bannerActive) {
			return;
		}
		if (type != LevelManager.bannerType) {
			return;
		}
		LevelManager.bannerState = 3;
	}

}
