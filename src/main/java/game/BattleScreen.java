/*
 * Runs one battle screen as a small state machine over the static field state: 1 is live play, 4
 * is the outro that follows a return, and 2 is a frame-by-frame sequence drawn from Entity.sheet.
 * A state change is staged with requestState and only takes effect when applyState runs, which
 * also performs the leave and enter work. handleInput turns CanvasState keys into firing, weapon
 * cycling, charging and a direction on hud. tick advances timers and the level, and render draws
 * the matching view. The static counters progress, bossProgress, endReached, bossPhase and
 * bossReady are written by tick and handleInput and read by render, so all three must see the same
 * state value within a frame.
 */
package game;

import app.ui.TextUtil;
import app.engine.io.BinLoader;
import app.data.Entity;
import app.data.LevelManager;
import app.graphics.ImageUtil;
import app.groupcache.GroupFrame;
import app.sound.CanvasState;
import app.sound.MessageDialog;
import app.sound.SoundManager;
import game.scene.PauseManager;
import game.scene.ResourceBank;
import game.scene.SceneMain;

import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Pending-transition pair: nextState of -1 means nothing is staged; prevState keeps the state
     * being left so applyState can run its leave actions.
     */
    private int prevState;
    private int nextState;
    /**
     * Static and shared by every instance; the switches use 1 for play, 2 for the sequence and 4
     * for the outro transition.
     */
    public static int state;
    
    public static GameScreen player;
    
    /**
     * When false, the next applyState only swaps the state and skips the leave and enter actions,
     * then sets this back to true.
     */
    private boolean ready;
    /**
     * Cycles 0 to 3 once per play frame; on value 3 the hint arrows shift by one pixel, giving a
     * small bob.
     */
    private static int animFrame;
    private static int frameCount;
    /**
     * Low-coin warning shown after a charge attempt; updateFrame clears it once flashTimer passes
     * 30, and renderPlay shows the text while flashTimer % 7 < 4.
     */
    private static boolean flashing;
    private static int flashTimer;
    /**
     * Set by tick when the second part of the sequence reaches its last frame; handleInput only
     * accepts the closing key press after that.
     */
    private static boolean bossReady;
    public static Entity hud;
    public static Entity allyHud;
    /**
     * Frames shown in the first part of the sequence; endReached is set when it reaches
     * maxProgress - 442.
     */
    private static int progress;
    private static int maxProgress;
    /**
     * Frame offset inside the second part, added to levelThresholds[Entity.kills - 1] to pick the
     * sheet group.
     */
    private static int bossProgress;
    /**
     * Index of the background whose images are held in memory; -1 forces the next drawBackground
     * to load.
     */
    private static int cachedScreen;
    public static int bonus;
    private static int tickCounter;
    /**
     * Half the blink cycle of the bottom key tip, in play frames: the tip alternates every
     * blinkPeriod ticks.
     */
    private static int blinkPeriod;
    public static int frames;
    private static boolean active;
    private static boolean shakeFlip;
    public static int weaponIndex;
    private static boolean bossPhase;
    /**
     * Paired with levelLimits by index Entity.kills - 1: the threshold is the first sheet group of
     * the second part and the limit is the last. For kills 1 that is groups 472 to 490, so the
     * part lasts 490 - 472 = 18 frames.
     */
    private static int[] levelThresholds;
    private static final int[] levelLimits;
    private static boolean endReached;
    /**
     * Grows by scrollSpeed on each play or outro frame; drawing takes it modulo the tile height,
     * so large values only wrap the tiles.
     */
    private static int scrollOffset;
    public static int scrollSpeed;
    private int shakeTick;
    private static int cooldown;
    public static int idleTimer;
    /**
     * panelHidden is recomputed each play frame from the hud position; menuSlide moves one step
     * per frame toward 0 or 4, and callers multiply it by 6 to get a pixel offset of up to 24.
     */
    private static boolean panelHidden;
    private static int menuSlide;
    /**
     * Direction bits are only ever added here by OR, in updateDirection; renderPlay hides each
     * hint arrow whose bit is set. Up uses bit 2, left bit 4, right bit 6, down bit 8, and the
     * digit diagonals bits 1, 3, 7 and 9.
     */
    public static int directionMask;
    private static Image tileBottom;
    private static Image tileTop;
    public static Image background;
    /**
     * Direction chosen from the held key, 1 to 8, or 0 for none; it is the fallback when several
     * keys are down but no diagonal pair matches.
     */
    private static int selectedSlot;
    public static int backgroundId;

    /**
     * Counts up on each play frame; once past 200 the movement hint arrows are hidden.
     */
    public static int hintTimer;
    public static boolean hintVisible;
    public static boolean needsRefresh;

    static{
        idleTimer=3;
        bonus=0;
        cooldown=20;
        // Both arrays have six entries, so Entity.kills must be between 1 and 6 wherever they are
        // indexed.
        levelThresholds=new int[]{472, 491, 499, 507, 515, 523};
        levelLimits=new int[]{490, 498, 506, 514, 522,564};
        // Gives 471, so the first part ends at progress 471 - 442 = 29 and its last six frames
        // loop on groups 465 to 470.
        maxProgress=levelThresholds[0]-1;
        cachedScreen=-1;
        scrollSpeed=5;

        blinkPeriod=50;
    }
    
    /**
     * Resets the static state to 1 and stores gs in the static player field, so creating a second
     * instance replaces the shared player for every static method.
     */
    public BattleScreen(GameScreen gs) {
        this.prevState=-1;
        this.nextState=-1;
        this.blinkPhase=0;
        
        this.ready=true;
        this.shakeTick=0;
        state=1;
        player = gs;
    }

    /**
     * Commits a staged state: it runs the leave actions for prevState and then the enter actions
     * for the new state. Without a pending state it returns at once, so it can be called every
     * frame.
     */
    public final void applyState() {
        if (this.nextState < 0) return;
        
        this.prevState = state;
        state = this.nextState;
        this.nextState = -1;
        
        // A transition staged while ready was false only swaps the state; requestState always sets
        // ready back to true, so its transitions run the full actions.
        if (!this.ready) {
            this.ready = true;
            return;
        }

        switch (this.prevState) {
            case 2: resetControls(); break;
        }

        switch (state) {
            case 1: break;
            // Entering the sequence clears both effect and enemy layers, stops sound and zeroes
            // every sequence counter, so it restarts from frame 442.
            case 2:
                LevelManager.clearEffects(true);
                LevelManager.clearEffects(false);
                LevelManager.clearEnemies(true); 
                LevelManager.clearEnemies(false);
                active = false;
                SoundManager.stopSound();
                bossProgress = 0;
                progress = 0;
                bossPhase = false;
                endReached = false;
                bossReady = false;
                resetControls();
                GroupFrame.fillCache(4, (byte) -1, 100);
                break;
        }
    }
    
    /**
     * Sets needsRefresh when the player's mission is blocked, then clears seven cache groups, each
     * with false.
     */
    private static void resetControls() {
        if(player.isMissionBlocked()) needsRefresh = true;
        GroupFrame.clearCache(4, false);
        GroupFrame.clearCache(6, false);
        GroupFrame.clearCache(0, false);
        GroupFrame.clearCache(2, false);
        GroupFrame.clearCache(8, false);
        GroupFrame.clearCache(7, false);
        GroupFrame.clearCache(5, false);
    }
    
    public final void requestState(int s) {
        this.ready = true;
        this.nextState = s;
    }
    


    /**
     * Reads the single key in CanvasState.keyCode for this frame; in play it also refreshes the
     * movement direction from the held keys.
     */
    public final void handleInput() {
        switch (state) {
            case 1:
                if (Entity.exiting||MessageDialog.isActive()) return;
                // While paused, only '0' is handled, and it unpauses; every other key is dropped.
                if (PauseManager.isPaused()) {
                    switch (CanvasState.keyCode) {
                        case '0':
                            PauseManager.togglePause();
                            break;
                    }
                    return;
                }
                updateDirection();
                switch (CanvasState.keyCode) {
                    // -5 and the digit '5' both fire the special, but only while
                    // Entity.bombKeyEnabled is set.
                    case -5:
                    case '5':
                        if (Entity.bombKeyEnabled) {
                            queueAction(0, true);
                            BattleScreen.hud.fire();
                            LevelManager.finishBanner(1);
                        }
                        return;
                    // The '#' and '*' codes are swallowed so they do nothing in play.
                    case 35:
                    case 42:
                        return;
                    case '0':
                        if (PauseManager.isPaused()) {
                            PauseManager.togglePause();
                        }
                        // With the switch key disabled, '0' acts as a pause toggle instead of
                        // cycling weapons.
                        if (!Entity.switchKeyEnabled) { PauseManager.togglePause(); return; }
                        if(BattleScreen.hud.phase==6||BattleScreen.hud.phase==5||Entity.isSpecialPhase(BattleScreen.hud.phase)) return;
                        // Counts owned weapons by walking probe once round the ring of five until
                        // it returns to weaponIndex. For weaponIndex 2 with weapons 1 and 2 owned,
                        // probe visits 3, 4, 0, 1, 2 and counts 2. On stage 0 before everything is
                        // cleared, all five count as usable.
                        int usableCount=0;
                        int probe=weaponIndex;
                        if(player.getStageIndex()==0&&!SceneMain.isAllCleared()){
                            usableCount=5;
                        }
                        else do{
                            probe=(probe+1)%5;
                            if(player.isWeaponOwned(player.getPlayerSide(), probe)) usableCount++;
                        }
                        while(weaponIndex!=probe);
                        if(usableCount>1){
                            if(player.getStageIndex()==0&&!SceneMain.isAllCleared()){
                                weaponIndex=++weaponIndex%5;
                            }
                            else do{
                                weaponIndex = ++weaponIndex % 5;
                            }
                            while(!player.isWeaponOwned(player.getPlayerSide(), weaponIndex)||weaponIndex==BattleScreen.hud.phase);

                            BattleScreen.hud.setPhase(weaponIndex);
                            LevelManager.finishBanner(2);
                            Entity.startShake();
                            queueAction(2, true);
                        }
                        return;
                    case -7:
                        if (!Entity.chargeKeyEnabled) {
                            return; 
                        }
                        if (hud.phase != 6 && hud.phase != 5) {
                            // The low-coin warning starts only when it is not already running, so
                            // holding the key does not restart its 30-frame timer.
                            if (Entity.hasLowCoins() && !flashing) {
                                flashing = true;
                                flashTimer = 0;
                            }
                            queueAction(1, true);
                            idleTimer = 0;
                            Entity.scrollY++;
                            hud.startCharging();
                            LevelManager.finishBanner(3);
                        }
                        break;
                    // The -6 key leaves the battle for scene 105 and stops all sound.
                    case -6:
                        player.gotoScene(105);
                        SoundManager.stopAll();
                        break;
                }
                break;
            case 2:
                if (MessageDialog.isActive()) return;
                // During the first part, any key after endReached moves to the second part; tick
                // then starts counting bossProgress.
                if (endReached && CanvasState.keyCode != CanvasState.NO_KEY) {
                    bossPhase = true;
                }
                // Once the second part has finished, a key code other than 268435455 closes the
                // sequence. It either starts the purchase flow for rank item 0 or returns to play
                // through requestState(1).
                if (bossPhase && bossReady && CanvasState.keyCode != 268435455) {
                    if (GameScreen.rankView.isPurchased(0)) {
                        active = false;
                        LevelManager.clearEnemies(true);
                        LevelManager.clearEnemies(false);
                        LevelManager.clearBursts(true);
                        LevelManager.clearBursts(false);
                        LevelManager.clearEffects(false);
                        SoundManager.hideNotify();
                        GameScreen.rankView.startPurchase(GameScreen.rankTarget);
                        // A trial lock stops here with promptActive set, so the hud is not placed
                        // and the special does not start.
                        if (player.isTrialLocked()) {
                            GameScreen.promptActive = true;
                            return;
                        }
                        hud.setPosition(120, 220);
                        hud.setDirection(0);
                        hud.startSpecial();
                        LevelManager.cutsceneActive = false;
                        return;
                    }
                    LevelManager.cutsceneActive = true;
                    requestState(1);
                }
                break;
        }
    }
    
    /**
     * Each direction counts as held through either its soft-key code or its digit key, here -3 or
     * '4'.
     */
    private static boolean isLeftHeld() {
        if(!player.isKeyPressed(-3)&&!player.isKeyPressed(52)) return false;
        return true;
    }

    private static boolean isRightHeld() {
        if(!player.isKeyPressed(-4)&&!player.isKeyPressed(54)) return false;
        return true;
    }
    
    private static boolean isUpHeld() {
        if(!player.isKeyPressed(-1)&&!player.isKeyPressed(50)) return false;
        return true;
    }
    
    private static boolean isDownHeld() {
        if(!player.isKeyPressed(-2)&&!player.isKeyPressed(56)) return false;
        return true;
    }
    
    private static void clearDirection() {
        selectedSlot=0;
        hud.setDirection(0);
    }
    
    public static void clearKeys() {
        CanvasState.keyHeld=CanvasState.NO_KEY;
        CanvasState.keyBits=0;
    }

    /**
     * Takes the last held key into directionMask and selectedSlot, then sets the hud direction
     * from the keys that are actually pressed. A diagonal from two keys takes priority over a
     * single key. Digit diagonals apply only when SceneMain.eightWayMove is 1. It does nothing
     * while Entity.isBlocked().
     */
    public final void updateDirection() {
        if (Entity.isBlocked()) return;
        switch (CanvasState.keyHeld) {
            case -3:
            case 52:
                directionMask|=16;
                selectedSlot=3;
                break;
            case -4:
            case 54:
                directionMask|=64;
                selectedSlot=4;
                break;
            case -1:
            case 50:
                directionMask|=4;
                selectedSlot=1;
                break;
            case -2:
            case 56:
                directionMask|=256;
                selectedSlot=2;
                break;
            case 55:
                if (SceneMain.eightWayMove == 1) {
                    directionMask|=128;
                    selectedSlot=7;
                }
                break;
            case 49:
                if (SceneMain.eightWayMove == 1) {
                    directionMask|=2;
                    selectedSlot=5;
                }
                break;
            case 57:
                if (SceneMain.eightWayMove == 1) {
                    directionMask|=512;
                    selectedSlot=8;
                }
                break;
            case 51:
                if (SceneMain.eightWayMove == 1) {
                    directionMask|=8;
                    selectedSlot=6;
                }
                break;
            default:
                clearDirection();
                break;
        }
        // 同时按下多个键时组合出斜向方向
        int multiKey=0;
        int pressedCount=0;
        // Counts the set bits of keyBits to tell whether more than one key is down.
        for(int bit=0;bit<32;bit++){
            if((CanvasState.keyBits>>bit&1)>0) pressedCount++;
        }
        if(pressedCount>1) multiKey=1;
        // With several keys down, a left or right key plus an up or down key gives diagonals 5 to
        // 8. Any other combination falls back to the slot taken from keyHeld.
        if(multiKey!=0){
            if(isLeftHeld()&&isUpHeld()){hud.setDirection(5);return;}
            else if(isLeftHeld()&&isDownHeld()){hud.setDirection(7);return;}
            else if(isRightHeld()&&isUpHeld()){hud.setDirection(6);return;}
            else if(isRightHeld()&&isDownHeld()){hud.setDirection(8);return;}
            else hud.setDirection(selectedSlot);
            return;
        }
        // With at most one key down, the cardinal directions are checked first and the digit
        // diagonals after them; if nothing matches, the hud keeps the direction set above.
        if(isLeftHeld()){hud.setDirection(3);return;}
        else if(isRightHeld()){hud.setDirection(4);return;}
        else if(isUpHeld()){hud.setDirection(1);return;}
        else if(isDownHeld()){hud.setDirection(2);return;}
        if(player.isKeyPressed(49)&&SceneMain.eightWayMove==1){hud.setDirection(5);return;}
        else if(player.isKeyPressed(51)&&SceneMain.eightWayMove==1){hud.setDirection(6);return;}
        else if(player.isKeyPressed(55)&&SceneMain.eightWayMove==1){hud.setDirection(7);return;}
        else if(player.isKeyPressed(57)&&SceneMain.eightWayMove==1){hud.setDirection(8);return;}

    }
    
    /**
     * Draws one arrow cut from image 12, which is split into nine equal-width frames; type n uses
     * frame n - 1. A negative type draws nothing, which renderPlay uses to hide arrows already
     * used. Each case nudges its arrow by its own offset and moves it one extra pixel outward when
     * animFrame is 3.
     */
    private static void drawDirectionArrow(int x, int y, int type) {
        if(type<0) return;
        x-=10;y+=3;
        Image img=GameScreen.imagePack.getImage(12);

        int wh=img.getWidth()/9;
        int ht=img.getHeight();
        int shiftX=animFrame==3?1:0;
        int shiftY=animFrame==3?1:0;
        switch(type){
            case 1:
                ImageUtil.drawAnchored(img, x+(wh>>1)-4-shiftX, y+ht-11-shiftY, wh*(type-1), 0, wh, ht, 33);
                return;
            case 2:
                ImageUtil.drawAnchored(img, x+(wh>>1), y+ht-15-shiftY, wh*(type-1), 0, wh, ht, 33);
                return;
            case 3:
                ImageUtil.drawAnchored(img, x+(wh>>1)+2+shiftX, y+ht-11-shiftY, wh*(type-1), 0, wh, ht, 33);
                return;
            case 8:
                ImageUtil.drawAnchored(img, x+(wh>>1), y+15+shiftY, wh*(type-1), 0, wh, ht, 33);
                return;
            case 7:
                ImageUtil.drawAnchored(img, x+(wh>>1)-3-shiftX, y+10+shiftY, wh*(type-1), 0, wh, ht, 33);
                return;
            case 9:
                ImageUtil.drawAnchored(img, x+(wh>>1)+2+shiftX, y+11+shiftY, wh*(type-1), 0, wh, ht, 33);
                return;
            case 4:
                ImageUtil.drawAnchored(img, x+(ht>>1)-4-shiftX, y+wh-7, wh*(type-1), 0, wh, ht, 40);
                return;
            case 6:
                ImageUtil.drawAnchored(img, x+(ht>>1)+7+shiftX, y+wh-7, wh*(type-1), 0, wh, ht, 36);
                return;
            default:
                return;
        }
    }
    // 知识点：每帧逻辑节拍里统一推进角色与场景计时。
    public final void tick() {
        // Play and outro each have their own update; the sequence state only advances counters
        // here and leaves drawing to render.
        switch (state) {
            case 1:
                updateFrame();
                break;
            case 4:
                updateTransition();
                break;
            case 2:
                // The sequence is frozen while a dialog is open, including frameCount, so the
                // prompt blink pauses too.
                if (MessageDialog.isActive()) break;
                frameCount++;
                if (!bossReady) {
                    // The first part advances without input until endReached; it then waits for
                    // handleInput to set bossPhase.
                    if (!bossPhase) {
                        progress++;
                        if (progress == maxProgress-442) {
                            endReached = true;
                        }
                        break;
                    }
                    
                    // The second part runs for levelLimits minus levelThresholds frames at the
                    // current kill count, for example 564 - 523 = 41 frames when kills is 6.
                    if (++bossProgress == levelLimits[Entity.kills - 1] - levelThresholds[Entity.kills - 1]) {
                        if (Entity.kills >= 6) {
                            MessageDialog.showDialog(20, "“高达战机”已经激活！请回到基地选择！", "确定", null);
                        }
                        bossReady = true;
                    }
                }
                break;
        }
    }

    /**
     * One play frame, skipped entirely while a dialog is open or the game is paused. The hud
     * updates first, then the level and its enemies. Effects are hit-tested before they step, and
     * finished effects, dead enemies, bursts and panels are removed only after everything has
     * ticked.
     */
    public final void updateFrame() {
        if (MessageDialog.isActive()) return;
        if (PauseManager.isPaused()) return;
        tickCounter++;
        if(++BattleScreen.hintTimer>200) hintVisible=false;
        cooldown++;
        scrollOffset += scrollSpeed;
        hud.tick();
        hud.tickPhase();
        hud.tickLabel();
        LevelManager.updateLevel();
        LevelManager.updateBossBars();
        LevelManager.updateBanner();
        updateSprites();
        LevelManager.hitTestEffects();
        LevelManager.stepEffects();
        LevelManager.tickBursts();
        LevelManager.tickPanels();
        LevelManager.removeFinishedEffects();
        LevelManager.removeDeadEnemies();
        LevelManager.removeBursts();
        LevelManager.removePanels();
        updateShake();
        if (flashing && ++flashTimer > 30) {
            flashing = false;
        }
        // Wraps the arrow bob counter into 0 to 3.
        animFrame= ++animFrame % 4;
        frames++;
        idleTimer++;
        // When the hud's centre passes y 296, the bottom panel is shown and menuSlide moves toward
        // 4; otherwise it moves back toward 0 one step per frame.
        if(hud.posY+hud.getHeight()/2>296) panelHidden=false; else panelHidden=true;
        if (panelHidden) {
            if(menuSlide>0) menuSlide--;
        } else if(menuSlide<4) menuSlide++;
    }
    
    /**
     * Outro frame: the same update as play without the pause or dialog checks. While
     * GameScreen.returnLock is set it also runs a timeline on outroTimer.
     */
    public final void updateTransition() {
        cooldown++;
        scrollOffset += scrollSpeed;
        hud.tick();
        hud.tickPhase();
        hud.tickLabel();
        
        if (GameScreen.returnLock) {
            GameScreen.outroTimer++;
            if (allyHud != null) {
                allyHud.tick();
                allyHud.tickPhase();
                // The ally climbs 20 pixels per frame during the first 30 frames, stopping once it
                // is at or above y 160. At frame 30 it switches to phase 9, and at frame 31 every
                // enemy's health is set to 0.
                if (GameScreen.outroTimer < 30 && allyHud.posY > 160) {
                    allyHud.posY -= 20;
                }
                if (GameScreen.outroTimer == 30) {
                    allyHud.setPhase(9);
                }
                if (GameScreen.outroTimer == 31) {
                	for (int i = 0; LevelManager.enemies != null && i < LevelManager.enemies.length; i++) {
                		LevelManager.enemies[i].health = 0;
					}
                }
                // After frame 50 the ally climbs again. At frame 55 its buffers are released and
                // it is dropped, so this block is skipped from then on.
                if (GameScreen.outroTimer > 50) {
                    allyHud.posY -= 20;
                }
                if (GameScreen.outroTimer == 55) {
                    allyHud.releaseBuffers();
                    allyHud = null;
                }
            }
            if (GameScreen.outroTimer == 85) {
                LevelManager.clearEnemies(true);
                LevelManager.clearEnemies(false);
            }
            // After 100 outro frames play resumes: scene 6, state 1 and the next stage, with the
            // hud reset to phase 0. outroTimer is not reset here.
            if (GameScreen.outroTimer > 100) {
                GameScreen.sceneId = 6;
                state = 1;
                active = false;
                LevelManager.advanceStage();
                hud.setPhase(0);
            }
        }
        
        LevelManager.updateLevel();
        LevelManager.updateBanner();
        updateSprites();
        LevelManager.hitTestEffects();
        LevelManager.stepEffects();
        LevelManager.tickBursts();
        LevelManager.tickPanels();
        LevelManager.removeFinishedEffects();
        LevelManager.removeDeadEnemies();
        LevelManager.removeBursts();
        LevelManager.removePanels();
        updateShake();
    }
    
    /**
     * Ticks every enemy slot; the null check covers a level with no enemy array.
     */
    private static void updateSprites() {
        if (LevelManager.enemies == null) return;
        for (int i = 0; i < LevelManager.enemies.length; i++) {
            LevelManager.enemies[i].tick();
        }
    }
    
    /**
     * Play and outro share one renderer. The sequence draws its current sheet group centred at
     * 120, 160 over the background.
     */
    public final void render() {
        switch (state) {
            case 1:
            case 4:
                renderPlay();
                break;
            case 2:
                drawBackground(backgroundId, false);
                if (bossPhase) {
                    // The group is the threshold for the kill count plus bossProgress. For kills 1
                    // this runs from group 472 to group 490, matching levelLimits[0].
                    Entity.sheet.getGroup(levelThresholds[Entity.kills - 1] + bossProgress);
                    Entity.sheet.drawFrame(120, 160, 3, 0, -1, 100);
                    if (Entity.kills < 6) {
                        CanvasState.graphics.drawImage(GameScreen.imagePack.getImage(11), 120, 246, 17);
                        // frameCount % 8 > 4 shows the prompt on 3 of every 8 frames.
                        if (bossReady && frameCount % 8 > 4) {
                            SceneMain.drawPrompt(319);
                        }
                    }
                    break;
                }
                int frame = 442 + progress;
                // After the first part ends, the last six groups loop. For progress 30, frame is
                // 465 + 0 = 465, and for progress 35 it is 470.
                if (progress >= maxProgress-442) {
                    frame = maxProgress-6 + (progress % 6);
                }
                
                Entity.sheet.getGroup(frame);
                Entity.sheet.drawFrame(120, 160, 3, 0, -1, 100);
                if (endReached && frameCount % 8 > 4) {
                    SceneMain.drawPrompt(319);
                }
                break;
        }
    }
    
    /**
     * Resets kills only on a restart. It marks weapon 3 as owned for the stored side and sets both
     * weaponIndex and the hud phase to the saved selection.
     */
    public static void resetLevel() {
        if (GameScreen.restarting) Entity.kills = 0;
        hud.setLevel(0);
        hud.flashing = false;
        active = false;
        player.setSelectedSide(CanvasState.getRecord(2097, 0));
        player.markWeaponOwned(player.getPlayerSide(), 3, true);
        hud.setPhase(weaponIndex = player.getSelection(player.getPlayerSide()));
        clearDirection();
        GameScreen.resetCounters();
    }

    /**
     * Loads images only when screenIndex differs from the cached screen: it opens the pack, takes
     * the images and releases the pack again, so later frames reuse the cached Image fields.
     * Screens 0 to 5 draw only on the non-animated pass; screen 6 also draws a scrolling overlay
     * when animated is true.
     */
    public static void drawBackground(int screenIndex, boolean animated) {
        boolean needsLoad = (screenIndex == cachedScreen && cachedScreen >= 0) ? false : true;
        
        if (needsLoad && GameScreen.itemPack == null) {
            GameScreen.itemPack = BinLoader.open("bg", 3);
        }
        
        switch (screenIndex) {
            case 0: if (!animated) { if (needsLoad) background = GameScreen.itemPack.getImage(1); drawTiledImage(background); } break;
            case 1: if (!animated) { if (needsLoad) background = GameScreen.itemPack.getImage(0); drawTiledImage(background); } break;
            case 2: if (!animated) { if (needsLoad) background = GameScreen.itemPack.getImage(2); drawTiledImage(background); } break;
            case 3: if (!animated) { if (needsLoad) background = GameScreen.itemPack.getImage(3); drawTiledImage(background); } break;
            case 4: if (!animated) { if (needsLoad) background = GameScreen.itemPack.getImage(4); drawTiledImage(background); } break;
            case 5: if (!animated) { if (needsLoad) background = GameScreen.itemPack.getImage(5); drawTiledImage(background); } break;
            case 6:
                if (needsLoad) {
                    tileTop = GameScreen.itemPack.getImage(7);
                    background = GameScreen.itemPack.getImage(6);
                    tileBottom = GameScreen.itemPack.getImage(8);
                }
                
                if (animated) {
                    // Starts the strip one image height above the screen and wraps it after 320 +
                    // height pixels, so it scrolls fully through the 320-pixel screen before it
                    // reappears at the top.
                    CanvasState.graphics.drawImage(tileBottom, 0, -tileBottom.getHeight() + (scrollOffset % (320 + tileBottom.getHeight())), 20);
                    CanvasState.drawSprite(tileBottom, 480/2, -tileBottom.getHeight() + (scrollOffset % (320 + tileBottom.getHeight())), 24);
                } else {
                    // Draws 320 / height + 2 rows, starting one row above the screen, so no gap
                    // shows while the rows scroll. For height 100 that gives five rows from y -100
                    // + offset.
                    for (int i = 0; i < (320 / tileTop.getHeight()) + 2; i++) {
                        CanvasState.graphics.drawImage(tileTop, 0 + (shakeFlip ? -6 : 0),
                               (i - 1) * tileTop.getHeight() + (scrollOffset % tileTop.getHeight()) + (shakeFlip ? 6 : 0), 20);
                        CanvasState.drawSprite(tileTop, 480/2+(shakeFlip?-6:0),(i - 1) * tileTop.getHeight() + (scrollOffset % tileTop.getHeight())+(shakeFlip ? 6 : 0) , 24);
                    }
                    drawTiledImage(background);
                }
                break;
        }
        
        // Runs only after a fresh load: it records the screen, releases the pack and drops the
        // reference, and clears the tile images unless screen 6 needs them.
        if (needsLoad) {
            cachedScreen = screenIndex;
            GameScreen.itemPack.release();
            GameScreen.itemPack.setKeep(true);
            GameScreen.itemPack = null;
            if (cachedScreen != 6) {
                tileTop = null;
                tileBottom = null;
            }
        }
    }
    
    /**
     * Forces the next drawBackground to reload its images.
     */
    public static void clearBackgroundCache() {
        cachedScreen = -1;
        tileTop = null;
        tileBottom = null;
        background = null;
    }
    
    /**
     * Stacks copies of bg centred at x 120, starting one tile above the screen. While shakeFlip is
     * set, each copy shifts 6 pixels left and 6 down.
     */
    private static void drawTiledImage(Image bg) {
        for (int y = 0; y < (320 / bg.getHeight()) + 2; y++) {
            CanvasState.graphics.drawImage(bg, 120 + (shakeFlip ? -6 : 0),
                   (y - 1) * bg.getHeight() + (scrollOffset % bg.getHeight()) + (shakeFlip ? 6 : 0), 17);
        }
    }
    
    private static int actionId;
    private static boolean actionQueued;
    private static boolean actionReady;
    /**
     * Ignores a repeat of the action already queued while it is queued and ready; any other index
     * replaces it.
     */
    private static void queueAction(int actionIndex, boolean isReplace) {
        if (actionId == actionIndex && actionQueued && actionReady) return;
        actionQueued = true;
        actionId = actionIndex;
        actionReady = true;
    }
    
    /**
     * Leaves actionReady as it is, so only the queued flag and the id are reset.
     */
    public static void clearQueuedAction() {
        actionQueued = false;
        actionId = -1;
    }

    /**
     * Draws back to front: background, the lower enemy and panel layers, the hud with its effects
     * and hint arrows, then bursts, top panels and the animated background overlay. After that it
     * draws the status, banners and the bottom tips. The order decides what covers what.
     */
    public final void renderPlay() {
        drawBackground(backgroundId, false);
        SceneMain.clearPreview();
        LevelManager.drawEnemies(false);
        LevelManager.drawPanels(false);
        LevelManager.drawEnemies(true);
        LevelManager.drawEffects(true);
        
        if (!GameScreen.isInRankScene()) hud.drawEffects(false);
        

        hud.drawFrame((byte) -1, 100, true);

        if (allyHud != null) {
            allyHud.drawEffects(false);
            allyHud.drawSparks();
        }
        
        // Movement hints appear only on the first stage before everything is cleared, and only
        // while hintVisible is true. Each arrow disappears once its direction bit is set in
        // directionMask.
        if(player.getStageIndex()<=0&&!SceneMain.isAllCleared()&&hintVisible){
	        drawDirectionArrow(hud.posX,hud.posY-33, (directionMask>>2&1)==0?2:-1);
	        drawDirectionArrow(hud.posX-33,hud.posY, (directionMask>>4&1)==0?4:-1);
	        drawDirectionArrow(hud.posX+33,hud.posY, (directionMask>>6&1)==0?6:-1);
	        drawDirectionArrow(hud.posX,hud.posY+33, (directionMask>>8&1)==0?8:-1);
	        if (SceneMain.eightWayMove == 1) {
	        	drawDirectionArrow(hud.posX-33,hud.posY-33, (directionMask>>1&1)==0?1:-1);
	            drawDirectionArrow(hud.posX+33,hud.posY-33, (directionMask>>3&1)==0?3:-1);
	            drawDirectionArrow(hud.posX-33,hud.posY+33, (directionMask>>7&1)==0?7:-1);
	            drawDirectionArrow(hud.posX+33,hud.posY+33, (directionMask>>9&1)==0?9:-1);
	        }
        }
        
        if (!GameScreen.isInRankScene()) hud.drawEffects(true);
        hud.draw();
        hud.drawSegments();
        hud.drawLabel();
        if (allyHud != null) allyHud.drawEffects(true);
        LevelManager.drawBursts();
        LevelManager.drawEffects(false);
        LevelManager.drawPanels(true);
        drawBackground(backgroundId, true);
        
        boolean drawClearInfo = false;
        
        if (!Entity.exiting) {
            Entity.drawAlert(hud.posX, (hud.posY - hud.getHeight() / 2) - 5);
            GameScreen.statusBar.drawStatus(CanvasState.graphics);
            LevelManager.drawBanner();
            
            // The countdown bar takes the bottom line, and drawClearInfo then suppresses the key
            // tip drawn below.
            if (Entity.countdown > 0 && (bonus > 0 || SceneMain.isAllCleared())) {
                drawClearInfo = true;
                SceneMain.drawBar(CanvasState.graphics, 61, 304, Entity.baseCountdown, Entity.countdown);
            }
            
            if (GameScreen.sceneId == 6 && state == 1) {
                SceneMain.drawBanner(CanvasState.keyCode == -6, menuSlide * 6);
            } else if (GameScreen.isInRankScene() && !GameScreen.promptActive && player.getStageIndex() == 0 && GameScreen.failCount > 0) {
                // Sprite 33 holds two frames stacked vertically. blinkPhase cycles 0 to 3 and
                // shows the lower frame for two draws, then the upper frame for two.
                Image spr = ResourceBank.sprites.getImage(33);
                int frameW = spr.getWidth();
                int frameH = spr.getHeight() / 2;
                ImageUtil.drawAnchored(spr, 0, 320, 0, blinkPhase < 2 ? frameH : 0, frameW, frameH, 36);
                blinkPhase = (blinkPhase + 1) % 4;
            }
            
            if (GameScreen.sceneId == 6 && state == 1) {
                GameScreen.statusBar.setOffset(menuSlide * 6);
            }
            
            LevelManager.drawBossBars();
        }
        
        boolean phaseChanged = false;
        
        // The low-coin warning is drawn only when the hud is neither in a special phase nor
        // leaving; drawing it sets phaseChanged, which hides the key tip.
        if (flashing) {
        	if(Entity.isSpecialPhase(BattleScreen.hud.phase)){
        		
        	} else if(Entity.isLeaving(BattleScreen.hud.phase)){
        		
        	} else {
        		phaseChanged = true;
	            if (flashTimer % 7 < 4) {
	                SceneMain.drawTextLine(CanvasState.graphics, "必杀不足，无法使用",
	                        120, 319, 0x21, 0xFFFFFF, 0xFF, false);
	            }
        	}
            
        }
        
        if (!phaseChanged && !drawClearInfo) {
            // 底部显示按键提示
            if (GameScreen.sceneId == 6 && state == 1 && !Entity.exiting && !Entity.entering && player.getStageIndex()!=0) {
            	String tip="";
            	// When task 1 is done, the tip alternates every blinkPeriod ticks: the first half
            	// shows the weapon-switch hint if '0' could change weapon, and the second half
            	// shows the special-attack hint. When task 0 is done but task 1 is not, only the
            	// special-attack hint is shown.
            	if(!player.getTasks()[0].isDone()||player.getTasks()[1].isDone()){
            		if(player.getTasks()[1].isDone()){
	            	    if((tickCounter % (blinkPeriod<<1)) < blinkPeriod){
	            	        boolean canSwitch = false;
		            	    if(!PauseManager.isPaused()){
		        	            if(!Entity.switchKeyEnabled) canSwitch=false;
		        	            else if(BattleScreen.hud.phase==6||BattleScreen.hud.phase==5||Entity.isSpecialPhase(BattleScreen.hud.phase)) canSwitch=false;
			        	        else{
			        	        	// Repeats the owned-weapon count from handleInput, so the
			        	        	// switch hint appears only when '0' would change weapon.
			        	        	int t=0;
			        	        	int probe=weaponIndex;
			        	        	if(player.getStageIndex()==0 && !SceneMain.isAllCleared()){
			        	        		t=5;
			        	        	} else do {
			        	        		probe=(probe+1)%5;
			        	        		if(player.isWeaponOwned(player.getPlayerSide(), probe)) t++;
			        	        	} while(weaponIndex!=probe);
			        	        	if(t>1) canSwitch=true;
			        	        	else canSwitch=false;
			        	        }
		        	        }
		        	        if(canSwitch){
		        	        	tip="0键更换武器";
		        	        } else tip="5键必杀";
		            	    	
	            	    } else tip="5键必杀";
            		}
            	} else tip="5键必杀";
                
                // The tip sits one text line above the bottom edge and moves down by menuSlide * 6
                // pixels as the panel slides.
                SceneMain.drawOutlinedText(CanvasState.graphics, tip,
                        120, 320 - TextUtil.getLineHeight(true, 0) - 1 + menuSlide * 6, 17, 0xFFFFFF, 0xFFF544, 0x390000, true);
            }
        }
    }
    
    /**
     * Sets shakeFlip only on odd ticks while active, so the background jitters on every other
     * frame. shakeTick stops advancing while inactive.
     */
    private void updateShake() {
        shakeFlip = false;
        if (active) {
            if (this.shakeTick % 2 == 1) {
                shakeFlip = true;
            }
            this.shakeTick++;
        }
    }
    
    public static void activate() {
        active = true;
    }
    
    public static void deactivate() {
        active = false;
    }
    
    /**
     * Resets cooldown to 0 only when it has reached at least 20; cooldown starts at 20 and rises
     * by one on each play or outro frame.
     */
    public static void resetCooldown(int value) {
        if (cooldown < 20) return;
        cooldown = 0;
    }
    /**
     * Counter for the two-frame blink of sprite 33 in renderPlay, kept in 0 to 3.
     */
    private int blinkPhase;
}
