/*
 * Runs the menu scenes of GameScreen.sceneId that this class owns. Each frame render draws the
 * current scene and, unless a MessageDialog is up, reads CanvasState.keyCode to move the cursor or
 * change scene through the SceneHost. onSceneEnter resets the per-scene state and runs entry work
 * such as the stage-clear bookkeeping. onSceneExit saves or restores what the scene left behind.
 * The host sits in a static field that the static price and store helpers also read, so a
 * SceneMain has to be built, or setHost called, before they run. The public static helpers draw
 * the backgrounds, panels, soft-key labels, two-tone outlined text and bars that the other screens
 * share.
 */
package game.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.data.Entity;
import app.engine.io.BinLoader;
import app.graphics.ImageUtil;
import app.sound.CanvasState;
import app.sound.MessageDialog;
import app.sound.SoundManager;
import app.ui.TextUtil;
import game.BattleScreen;
import game.GameScreen;
import game.LoadingScreen;
import moregame.ui.ChallengeScreen;
import st.data.TextData;
import st.scene.Achievement;
import st.scene.Medal;
import st.scene.Mission;
import st.scene.SceneHost;

// The menu scenes that have no handler in GameScreen (2/85, 4, 80, 88, 91, 96, 97, 98, 99, 105),
// the popup callbacks, and the drawing helpers the other screens share.
public final class SceneMain
{
    // Rows of the menu-text table (raw stream 7)
    private static final int ROW_MENU = 0;
    private static final int ROW_PAUSE = 1;
    private static final int ROW_STORY = 2;
    private static final int ROW_SOUND = 3;
    private static final int ROW_SIDES = 4;
    private static final int ROW_STORE = 5;
    private static final int ROW_RESULT = 6;
    private static final int ROW_OVER = 7;
    /**
     * Soft-key and switch labels: columns 0, 2 and 3 go in the left label, 1 and 7 in the right, 4
     * on the battle menu key, and 5/6 show an option as on/off.
     */
    private static final int ROW_SOFT = 8;
    /**
     * Popup texts: 0 too few points, 1 nothing left to buy, 2 bought, 3 stage locked, 4 heading of
     * the unlock list, 5 mark of an unlocked achievement.
     */
    private static final int ROW_MSG = 9;
    private static final int ROW_TITLE = 10;
    private static final int ROW_CREDITS = 11;
    private static final int ROW_HUB = 12;
    private static final int ROW_HELP = 13;
    // Store rows of the hangar: weapon, cell and slot labels, then the price of a weapon and of a cell
    private static final int ROW_HANGAR = 14;

    // Title ids of ROW_TITLE used by these screens (14-18 are the ranking titles GameScreen asks for)
    private static final int TITLE_SIDE = 0;
    private static final int TITLE_STORE = 1;
    private static final int TITLE_OPTION = 2;
    private static final int TITLE_HUB = 3;
    private static final int TITLE_PAUSE = 4;
    private static final int TITLE_CLEAR = 5;
    private static final int TITLE_OVER = 6;
    private static final int TITLE_ACHIEVE = 7;
    private static final int TITLE_LOADING = 8;
    private static final int TITLE_HELP = 9;
    private static final int TITLE_GAME = 10;

    // Sound on (saved at RMS 2449)
    public static boolean soundOn = true;
    // Tips already shown (saved inverted at RMS 81)
    public static boolean[] guideFlags;
    // Best stars of each stage (RMS 2177) and the last stage chosen on the map (RMS 2241)
    public static byte[] slotValues;
    /**
     * Set when a stage is started from the map; the map cursor starts here whenever scene 105 is
     * not entered from scene 6.
     */
    public static byte slotIndex;
    // State of the popup that lists newly unlocked achievements (id 13)
    public static int unlockCount;
    /**
     * First row of the unlock list drawn by drawPopupBody.
     */
    public static int unlockScroll;
    /**
     * Row of the unlock list drawn in the selection colour.
     */
    public static int unlockCursor;
    public static boolean showStory = true;
    // true: the QQ login screen draws a full background (menus), false: a panel over the battle
    public static boolean framed;
    // 1 = eight-way movement (keys 1/3/7/9 in battle), an option
    public static int eightWayMove;

    /**
     * Static so the static helpers can reach it; each constructor call or setHost replaces it for
     * every instance.
     */
    private static SceneHost host;
    /**
     * When set, drawCaption shades a strip along the bottom edge first.
     */
    private static boolean captionShade;
    /**
     * Column of ROW_CREDITS drawn as the tip on the loading screen.
     */
    private static int creditIndex;

    // Cursor of the stage/side select (scene 88)
    public int sideIndex;
    /**
     * Cursor shared by all owned scenes; onSceneEnter zeroes it except for the re-entries it
     * skips.
     */
    private int cursor;
    /**
     * Frames since the scene was entered; loadLevel uses it as its step counter and story as its
     * scroll position.
     */
    private int ticks;
    /**
     * Only scene 97 uses it: 0 options, 1 achievements, 2 help.
     */
    private int page;
    /**
     * Ship chosen before scene 88 was entered, put back by onSceneExit unless the player confirmed
     * a new one.
     */
    private int savedSide;
    /**
     * Mode of scene 105: true for the pause menu over the battle, false for the stage map.
     */
    private boolean paused;
    /**
     * Rating from enterResults, drawn by results on the following frames.
     */
    private int stars;

    public SceneMain(SceneHost sceneHost)
    {
        host = sceneHost;
    }

    public void setHost(SceneHost sceneHost)
    {
        host = sceneHost;
    }

    /**
     * Sizes the tip flags (80) and per-stage stars (64); showTip and enterResults index these, so
     * this must run first, and calling it again clears them.
     */
    public static void init()
    {
        guideFlags = new boolean[80];
        slotValues = new byte[64];
    }

    // ---------------------------------------------------------------- scenes

    public void onSceneExit()
    {
        // prevSceneId is the scene being left; sceneId already holds the next one.
        switch (GameScreen.prevSceneId)
        {
        case 97:
            host.saveData();
            break;
        case 88:
            // the ship previewed here (GameScreen.startBattleRound) does not shoot; in the battle it does
            BattleScreen.hud.setStageMode(0);
            // After a confirm savedSide already equals the new choice, so this restore only undoes
            // browsing when the player backed out.
            if (GameScreen.sceneId != 203)
            {
                host.setSelectedSide(savedSide);
            }
            break;
        }
    }

    public void onSceneEnter()
    {
        int scene = GameScreen.sceneId;
        ticks = 0;
        // Entering from scene 6 keeps framed false, so the login screen stays a panel over the
        // battle.
        if (GameScreen.prevSceneId != 6)
        {
            framed = true;
        }
        // ticks is reset even for scenes not owned; returning to 96, 97 or 88 from 203 skips the
        // resets so cursor, page and savedSide stay as they were.
        if (!owns(scene) || (GameScreen.prevSceneId == 203 && (scene == 96 || scene == 97 || scene == 88)))
        {
            return;
        }
        cursor = 0;
        page = 0;
        switch (scene)
        {
        case 2:
        case 85:
            SoundManager.playLoop(0);
            break;
        case 88:
            // A negative side from the host is treated as ship 0.
            savedSide = host.getPlayerSide() < 0 ? 0 : host.getPlayerSide();
            sideIndex = savedSide;
            break;
        case 98:
            enterResults();
            break;
        case 99:
            SoundManager.stopAll();
            break;
        case 105:
            // From scene 6 the scene is the pause menu with its cursor on resume; otherwise it is
            // the map with the cursor on the last stage played.
            paused = GameScreen.prevSceneId == 6;
            cursor = paused ? 0 : slotIndex;
            break;
        }
    }

    private static boolean owns(int scene)
    {
        switch (scene)
        {
        case 2:
        case 4:
        case 80:
        case 85:
        case 88:
        case 91:
        case 96:
        case 97:
        case 98:
        case 99:
        case 105:
            return true;
        }
        return false;
    }

    // Draws and handles the scene; ignores the scenes it does not own
    public void render(Graphics g)
    {
        // While a popup is up the scene is still drawn, so it stays visible behind the popup, but
        // keys are not read.
        boolean keys = !MessageDialog.isActive();
        switch (GameScreen.sceneId)
        {
        case 2:
        case 85:
            mainMenu(g, keys);
            break;
        case 4:
            soundPrompt(g);
            break;
        case 80:
            loadLevel(g);
            break;
        case 88:
            sideSelect(g, keys);
            break;
        case 91:
            story(g);
            break;
        case 96:
            paintStoreLayer(g);
            if (keys)
            {
                storeKeys();
            }
            break;
        case 97:
            paintOptionLayer(g);
            if (keys)
            {
                optionKeys();
            }
            break;
        case 98:
            results(g, keys);
            break;
        case 99:
            gameOver(g, keys);
            break;
        case 105:
            hub(g, keys);
            break;
        // Unowned scenes return here, so ticks only counts frames of owned scenes.
        default:
            return;
        }
        // Incremented after drawing, so the first frame of a scene runs with ticks 0.
        ticks++;
    }

    private void mainMenu(Graphics g, boolean keys)
    {
        String[] items = TextData.getRow(ROW_MENU);
        drawBackground(g);
        drawTitle(g, TITLE_GAME);
        drawMenu(g, items, 80, cursor);
        drawTextPanel(g, t(ROW_SOFT, 0));
        GameScreen.rankView.paintMoreGamesIcon(g);
        if (!keys)
        {
            return;
        }
        cursor = moveCursor(cursor, items.length);
        // Key -7 is tested before the OK keys, so it never also picks a menu item.
        if (CanvasState.keyCode == -7)
        {
            GameScreen.rankView.openMoreGames();
            return;
        }
        if (!isOk())
        {
            return;
        }
        switch (cursor)
        {
        case 0:
            host.gotoScene(88);
            break;
        case 1:
            host.gotoScene(96);
            break;
        case 2:
            host.gotoScene(97);
            break;
        case 3:
            GameScreen.rankView.openRanking(0);
            break;
        case 4:
            GameScreen.rankView.openChallenge();
            break;
        case 5:
            GameScreen.rankView.openMoreGames();
            break;
        // Items from index 6 up go to scene 124.
        default:
            host.gotoScene(124);
            break;
        }
    }

    // Scene 4, after loading: sound on or off, then the block wipe (1) into the title
    private void soundPrompt(Graphics g)
    {
        CanvasState.beginFrame(0);
        drawTextLine(g, t(ROW_SOUND, 0), 120, 150, 17, 16777215, 0, false);
        drawTextPanel(g, t(ROW_SOUND, 1));
        drawRightPanelText(g, t(ROW_SOUND, 2));
        // Key -7 turns sound off and an OK key turns it on; the choice is saved before the wipe to
        // scene 1.
        if (CanvasState.keyCode == -7 || isOk())
        {
            setSound(CanvasState.keyCode != -7);
            host.saveData();
            host.gotoScene(1);
        }
    }

    private static void setSound(boolean on)
    {
        soundOn = on;
        // Channel 0 goes to volume 30 when on and to 0 when off.
        SoundManager.setVolume(0, on ? 30 : 0);
    }

    // Scene 80: the three steps of level loading, one a frame after the screen is shown, then the battle
    private void loadLevel(Graphics g)
    {
        drawBackground(g);
        drawTitle(g, TITLE_LOADING);
        drawTextLine(g, stageName(host.getStageIndex()), 120, 150, 17, 16777215, 0, true);
        // Frame ticks 0 only paints the screen, so it shows before the first slow step; e.g. at
        // ticks 2 the bar is 58 of 116 px and the sprites load.
        drawBar(g, 61, 180, 4, ticks);
        switch (ticks)
        {
        case 1:
            host.prepareBattle();
            break;
        case 2:
            host.loadLevelSprites();
            break;
        case 3:
            host.startLevel();
            break;
        case 4:
            // Step 4 leaves the scene, so the switch never runs again for this load.
            host.enterBattle();
            break;
        }
    }

    // Scene 88: choose the ship; side 1 must be unlocked (fee item 3)
    private void sideSelect(Graphics g, boolean keys)
    {
        drawBackground(g);
        drawTitle(g, TITLE_SIDE);
        for (int i = 0; i < 2; i++)
        {
            // Two panels 110 px apart, at x 20 and 130, each with text centred 45 px in.
            int x = 20 + i * 110;
            drawPanel(g, x, 60, 90, 150, i == sideIndex ? 1 : 0);
            drawTextLine(g, t(ROW_SIDES, i), x + 45, 70, 17, 16777215, 0, true);
            drawTextLine(g, host.getName(i), x + 45, 150, 17, 16777215, 0, true);
            drawTextLine(g, new StringBuffer("Lv.").append(host.getUpgradeLevel(i)).toString(), x + 45, 180, 17, 16776960, 0, true);
            // Ship 1 shows the lock text until stage 1 is unlocked.
            if (i == 1 && !host.isStageUnlocked(1))
            {
                drawTextLine(g, t(ROW_SIDES, 2), x + 45, 120, 17, 16711680, 0, true);
            }
        }
        // Redraws the preview ship at the bottom every frame with the weapon currently chosen for
        // it.
        host.startBattleRound(120, 250, sideIndex, host.getUpgradeLevel(sideIndex), false, false, host.getSelection(sideIndex));
        drawTextPanel(g, t(ROW_SOFT, 0));
        drawRightPanelText(g, t(ROW_SOFT, 1));
        if (!keys)
        {
            return;
        }
        switch (CanvasState.keyCode)
        {
        case -3:
        case 52:
        case -4:
        case 54:
            // Left and right both toggle between ship 0 and ship 1.
            sideIndex = 1 - sideIndex;
            return;
        case -1:
        case 50:
        case -2:
        case 56:
            // the weapon the ship starts with: the previous or next one it owns
            int w = host.getSelection(sideIndex);
            // moveCursor reads the same key on each pass, so the search keeps one direction and
            // skips weapons the ship does not own.
            do
            {
                w = moveCursor(w, 5);
            }
            while (!host.isWeaponOwned(sideIndex, w));
            host.setSelection(sideIndex, w);
            return;
        case -7:
            host.gotoMainMenu();
            return;
        }
        if (!isOk())
        {
            return;
        }
        // Confirming the locked ship starts fee item 3 when available, else shows a hint; the
        // selection does not change either way.
        if (sideIndex == 1 && !host.isStageUnlocked(1))
        {
            if (host.isFeatureAvailable(3))
            {
                GameScreen.rankView.startPurchase(3);
            }
            else
            {
                host.showActivateHint();
            }
            return;
        }
        // Updating savedSide makes the restore in onSceneExit keep this choice.
        savedSide = sideIndex;
        host.setSelectedSide(sideIndex);
        host.saveData();
        host.continueFromStory();
    }

    // Scene 91: the story scrolls up once; a key shows all of it, the next goes on to the map
    private void story(Graphics g)
    {
        CanvasState.beginFrame(0);
        String[] lines = TextData.getRow(ROW_STORY);
        // The text rises 2 px a frame from y 320 and stops at 40, which it reaches at ticks 140.
        int y = 320 - ticks * 2;
        if (y < 40)
        {
            y = 40;
        }
        for (int i = 0; i < lines.length; i++)
        {
            drawTextLine(g, lines[i], 120, y + i * 24, 17, 16777215, 0, false);
        }
        drawRightPanelText(g, t(ROW_SOFT, 7));
        if (CanvasState.keyCode == CanvasState.NO_KEY)
        {
            return;
        }
        // A key while still scrolling jumps to the end (ticks 140 gives y 40); a key at rest goes
        // on to scene 105.
        if (y > 40)
        {
            ticks = 140;
            return;
        }
        host.gotoScene(105);
    }

    // Scene 96 without its keys (also drawn behind the purchase popup); rows 0/1 upgrade ship 0/1, row 2 the points
    // pack, rows 3-8 ship (row - 3) / 3's weapon, cell and slot; three rows are shown at a time
    public void paintStoreLayer(Graphics g)
    {
        drawBackground(g);
        drawTitle(g, TITLE_STORE);
        drawTextLine(g, new StringBuffer(t(ROW_STORE, 0)).append(host.getScore()).toString(), 20, 44, 20, 16776960, 0, true);
        // Three-row window: cursor 0-2 shows rows 0-2; cursor 5 gives top 3, with the cursor on
        // the last row shown.
        int top = cursor < 3 ? 0 : cursor - 2;
        for (int i = top; i < top + 3; i++)
        {
            int y = 70 + (i - top) * 66;
            drawPanel(g, 15, y, 210, 58, i == cursor ? 1 : 0);
            if (i == 2)
            {
                drawTextLine(g, t(ROW_STORE, 4), 120, y + 20, 17, 16777215, 0, true);
                continue;
            }
            // Rows 0 and 1 are ships 0 and 1; rows 3-5 belong to ship 0 and rows 6-8 to ship 1.
            int side = i < 3 ? i : (i - 3) / 3;
            int price = price(i);
            // Row label is the ship name followed by the upgrade label or, from row 3 on, the
            // weapon, cell or slot label chosen by (i - 3) % 3.
            drawTextLine(g, new StringBuffer(t(ROW_SIDES, side)).append(i < 3 ? t(ROW_STORE, 1) : t(ROW_HANGAR, (i - 3) % 3)).toString(), 25, y + 6, 20, 16777215, 0, true);
            drawTextLine(g, owned(i), 215, y + 6, 24, 16776960, 0, true);
            // A negative price shows the sold-out text in place of the price.
            drawTextLine(g, price < 0 ? t(ROW_STORE, 3) : new StringBuffer(t(ROW_STORE, 2)).append(price).toString(), 25, y + 32, 20, 16777215, 0, false);
        }
        drawScrollArrow(g, 120, 264, 17, 1);
        drawTextPanel(g, t(ROW_SOFT, 3));
        drawRightPanelText(g, t(ROW_SOFT, 1));
    }

    private void storeKeys()
    {
        cursor = moveCursor(cursor, 9);
        if (CanvasState.keyCode == -7)
        {
            host.gotoMainMenu();
            return;
        }
        if (!isOk())
        {
            return;
        }
        // Row 2 buys points through the fee flow and never goes to buy.
        if (cursor == 2)
        {
            GameScreen.rankView.startPurchase(1);
            return;
        }
        buy(cursor);
    }

    // Buys store row `kind` (an upgrade level, weapon, cell or slot) with points (the store currency, topped up by
    // fee item 1) at its price
    private void buy(int kind)
    {
        int price = price(kind);
        // A negative price means nothing is left in this row.
        if (price < 0)
        {
            MessageDialog.showText(t(ROW_MSG, 1), -1);
            return;
        }
        if (host.getScore() < price)
        {
            MessageDialog.showText(t(ROW_MSG, 0), -1);
            return;
        }
        // Points are taken before the item is granted, and both are saved together below.
        host.setScore(host.getScore() - price);
        // side only means something for rows 3-8; the upgrade rows use kind itself as the ship.
        int side = (kind - 3) / 3;
        switch (kind < 3 ? -1 : (kind - 3) % 3)
        {
        case -1:
            host.setUpgradeLevel(kind, host.getUpgradeLevel(kind) + 1);
            break;
        case 0:
            // nextWeapon is below 5 here, since a full set would have priced -1 above.
            host.markWeaponOwned(side, nextWeapon(side), true);
            break;
        case 1:
            int c = nextCell(side);
            // Cells 0-2 are in the cell state and 3-5 in the second row, hence c - 3.
            if (c < 3)
            {
                host.setCellState(side, c, (byte) 2);
            }
            else
            {
                host.setAltCellState(side, c - 3, (byte) 2);
            }
            break;
        default:
            host.setBonusSlot(side, host.getBonusSlot(side) + 1);
            break;
        }
        host.saveData();
        MessageDialog.showText(t(ROW_MSG, 2), -1);
    }

    // Price of store row i (see paintStoreLayer); -1 when the ship has all of it
    private static int price(int i)
    {
        int side = (i - 3) / 3;
        switch (i < 3 ? -1 : (i - 3) % 3)
        {
        case -1:
            // Upgrade rows are sold out once the ship is at its maximum level.
            return host.getUpgradeLevel(i) >= host.getMaxUpgradeLevel(i) ? -1 : host.getItemPrice(i);
        case 0:
            // Weapon and cell prices are parsed from text columns 3 and 4 of ROW_HANGAR and are
            // the same for both ships; Integer.parseInt throws if the text is not a number.
            return nextWeapon(side) < 5 ? Integer.parseInt(t(ROW_HANGAR, 3)) : -1;
        case 1:
            return nextCell(side) < 6 ? Integer.parseInt(t(ROW_HANGAR, 4)) : -1;
        default:
            // The slot price comes straight from the host with no sold-out test here.
            return host.getBonusCost(side);
        }
    }

    // What the ship has of store row i: its upgrade level, the weapon on sale, its cells at 2, its slots
    private static String owned(int i)
    {
        int side = (i - 3) / 3;
        switch (i < 3 ? -1 : (i - 3) % 3)
        {
        case -1:
            return new StringBuffer("Lv.").append(host.getUpgradeLevel(i)).append('/').append(host.getMaxUpgradeLevel(i)).toString();
        case 0:
            return nextWeapon(side) < 5 ? ResourceBank.labelNames[nextWeapon(side)] : "";
        case 1:
            // E.g. cells 0 and 1 at state 2 give "2/6".
            return new StringBuffer().append(nextCell(side)).append("/6").toString();
        default:
            return String.valueOf(host.getBonusSlotsFor(side));
        }
    }

    // The first of the ship's five weapons it does not own; 5 when it owns them all
    private static int nextWeapon(int side)
    {
        int w = 0;
        while (w < 5 && host.isWeaponOwned(side, w))
        {
            w++;
        }
        return w;
    }

    // The ship's first cell still at 1: 0-2 its cells, 3-5 its second row (getAltCellState); 6 when all are at 2
    private static int nextCell(int side)
    {
        int c = 0;
        while (c < 6 && (c < 3 ? host.getCellState(side, c) : host.getAltCellState(side, c - 3)) == 2)
        {
            c++;
        }
        return c;
    }

    // Scene 97 without its keys: options (page 0), achievements (1), help (2)
    public void paintOptionLayer(Graphics g)
    {
        drawBackground(g);
        switch (page)
        {
        case 0:
            drawTitle(g, TITLE_OPTION);
            // A null name table gives an empty list.
            int n = TextData.optionNames == null ? 0 : TextData.optionNames.length;
            for (int i = 0; i < n; i++)
            {
                int y = 60 + i * 36;
                drawPanel(g, 30, y, 180, 30, i == cursor ? 1 : 0);
                drawTextLine(g, TextData.optionNames[i], 40, y + 6, 20, 16777215, 0, true);
                int kind = TextData.optionKinds[i];
                // Kinds 0 (sound) and 1 (eight-way move) show an on/off label; higher kinds open a
                // page.
                if (kind < 2)
                {
                    boolean on = kind == 0 ? soundOn : eightWayMove == 1;
                    drawTextLine(g, t(ROW_SOFT, on ? 5 : 6), 200, y + 6, 24, 16776960, 0, true);
                }
            }
            drawTextPanel(g, t(ROW_SOFT, 0));
            break;
        case 1:
            drawTitle(g, TITLE_ACHIEVE);
            Achievement[] list = host.getAchievements();
            // cursor is the first achievement shown, so each step scrolls the five-row list by
            // one.
            for (int i = 0; i < 5 && cursor + i < list.length; i++)
            {
                Achievement a = list[cursor + i];
                // A negative row leaves the name and description blank.
                int row = Achievement.indexOf(a.getId());
                int y = 50 + i * 50;
                drawPanel(g, 10, y, 220, 46, a.isUnlocked() ? 1 : 0);
                drawTextLine(g, row < 0 ? "" : TextData.mainNames[row], 18, y + 4, 20, 16777215, 0, true);
                drawTextLine(g, a.isUnlocked() ? t(ROW_MSG, 5) : host.formatProgress(a.getId()), 222, y + 4, 24, 16776960, 0, true);
                drawTextLine(g, row < 0 ? "" : TextData.mainDescs[row], 18, y + 25, 20, 13421772, 0, false);
            }
            drawScrollArrow(g, 120, 48, 33, 0);
            drawScrollArrow(g, 120, 300, 17, 1);
            break;
        default:
            drawTitle(g, TITLE_HELP);
            String[] help = TextData.getRow(ROW_HELP);
            for (int i = 0; i < help.length; i++)
            {
                drawTextLine(g, help[i], 15, 50 + i * 24, 20, 16777215, 0, false);
            }
            break;
        }
        drawRightPanelText(g, t(ROW_SOFT, 1));
    }

    private void optionKeys()
    {
        // Key -7 on a subpage returns to the options; on the options page it goes to the main
        // menu. The cursor resets in both cases.
        if (CanvasState.keyCode == -7)
        {
            if (page == 0)
            {
                host.gotoMainMenu();
            }
            page = 0;
            cursor = 0;
            return;
        }
        switch (page)
        {
        case 0:
            cursor = moveCursor(cursor, TextData.optionKinds == null ? 0 : TextData.optionKinds.length);
            if (!isOk() || TextData.optionKinds == null)
            {
                return;
            }
            switch (TextData.optionKinds[cursor])
            {
            case 0:
                setSound(!soundOn);
                // Turning sound back on restarts the menu loop.
                if (soundOn)
                {
                    SoundManager.playLoop(0);
                }
                break;
            case 1:
                eightWayMove = 1 - eightWayMove;
                break;
            default:
                // Kind 2 opens page 1 (achievements) and kind 3 page 2 (help); the help page only
                // answers key -7.
                page = TextData.optionKinds[cursor] - 1;
                cursor = 0;
                break;
            }
            break;
        case 1:
            cursor = moveCursor(cursor, host.getAchievements().length);
            break;
        }
    }

    // Scene 98 on entry: open the next stage, keep the best stars, advance the mission, count the clear, unlock achievements, save
    private void enterResults()
    {
        int level = host.getStageIndex();
        Medal[] medals = host.getStages();
        SoundManager.stopAll();
        // The stage index must be inside the medal array.
        medals[level].setCleared(true);
        if (level + 1 < medals.length)
        {
            medals[level + 1].setOpened(true);
        }
        // Stars from the hits taken: 0 or fewer give 3, 1-3 give 2, more give 1.
        stars = Entity.hitCount <= 0 ? 3 : Entity.hitCount <= 3 ? 2 : 1;
        // Only a better rating is stored; slotValues starts at 0 after init.
        if (stars > slotValues[level])
        {
            slotValues[level] = (byte) stars;
        }
        if (stars == 3)
        {
            host.getTasks()[level].setDone(true);
        }
        // Counting every cleared medal after this one is marked means replaying a stage does not
        // raise the mission progress.
        int cleared = 0;
        for (int i = 0; i < medals.length; i++)
        {
            cleared += medals[i].isCleared() ? 1 : 0;
        }
        Mission mission = host.getMission();
        mission.setProgress(cleared);
        if (cleared >= mission.getGoal())
        {
            host.upgradeMission();
        }
        host.countClear(1);
        host.unlockAchievements();
        host.saveData();
    }

    private void results(Graphics g, boolean keys)
    {
        int level = host.getStageIndex();
        drawBackground(g);
        drawTitle(g, TITLE_CLEAR);
        drawTextLine(g, stageName(level), 120, 60, 17, 16777215, 0, true);
        StringBuffer sb = new StringBuffer(t(ROW_RESULT, 0));
        for (int i = 0; i < stars; i++)
        {
            sb.append('★');
        }
        drawTextLine(g, sb.toString(), 120, 100, 17, 16776960, 0, true);
        drawTextLine(g, new StringBuffer(t(ROW_RESULT, 1)).append(host.getScore()).toString(), 120, 130, 17, 16777215, 0, true);
        drawTextPanel(g, t(ROW_RESULT, 2));
        drawRightPanelText(g, t(ROW_RESULT, 3));
        if (!keys)
        {
            return;
        }
        if (CanvasState.keyCode == -7)
        {
            // Key -7 opens the share screen with the score and stage name.
            GameScreen.rankView.openShare(host.getScore(), stageName(level), t(ROW_RESULT, 4));
        }
        else if (isOk())
        {
            host.gotoScene(105);
        }
    }

    private void gameOver(Graphics g, boolean keys)
    {
        drawBackground(g);
        drawTitle(g, TITLE_OVER);
        drawTextLine(g, stageName(host.getStageIndex()), 120, 120, 17, 16777215, 0, true);
        drawTextLine(g, t(ROW_OVER, 0), 120, 160, 17, 16777215, 0, false);
        drawTextPanel(g, t(ROW_OVER, 1));
        drawRightPanelText(g, t(ROW_OVER, 2));
        if (!keys)
        {
            return;
        }
        if (CanvasState.keyCode == -7)
        {
            host.gotoScene(105);
        }
        else if (isOk())
        {
            // Retry of the same stage; startLevelAt takes the 1-based stage number.
            GameScreen.restarting = true;
            host.startLevelAt(host.getStageIndex() + 1);
        }
    }

    // Scene 105: pause menu when entered from the battle, otherwise the stage map
    private void hub(Graphics g, boolean keys)
    {
        if (paused)
        {
            String[] items = TextData.getRow(ROW_PAUSE);
            // The battle frame is drawn under a 60-alpha shade so the pause menu sits over it.
            host.renderBattle();
            fillShade(g, 0, 0, 240, 320, 0, 60);
            drawTitle(g, TITLE_PAUSE);
            drawMenu(g, items, 110, cursor);
            drawTextPanel(g, t(ROW_SOFT, 0));
            // The right label repeats the first item (resume), which key -7 also triggers.
            drawRightPanelText(g, items.length > 0 ? items[0] : "");
            if (!keys)
            {
                return;
            }
            cursor = moveCursor(cursor, items.length);
            // Key -7 or item 0 resumes, item 1 restarts the stage, and any later item goes to the
            // main menu.
            if (CanvasState.keyCode == -7 || (isOk() && cursor == 0))
            {
                host.enterBattle();
            }
            else if (isOk() && cursor == 1)
            {
                GameScreen.restarting = true;
                host.startLevelAt(host.getStageIndex() + 1);
            }
            else if (isOk())
            {
                host.gotoMainMenu();
            }
            return;
        }
        Medal[] medals = host.getStages();
        drawBackground(g);
        drawTitle(g, TITLE_HUB);
        // Six-row window: with 10 stages, cursor 5 gives top 2 and cursor 8 gives top 4 (rows
        // 4-9); Math.max keeps top at 0 when there are fewer than 6 stages.
        int top = Math.max(0, cursor < 3 ? 0 : cursor > medals.length - 4 ? medals.length - 6 : cursor - 3);
        for (int i = top; i < top + 6 && i < medals.length; i++)
        {
            int y = 48 + (i - top) * 40;
            drawPanel(g, 15, y, 210, 36, i == cursor ? 1 : 0);
            drawTextLine(g, stageName(i), 25, y + 8, 20, medals[i].isOpened() ? 16777215 : 8421504, 0, true);
            StringBuffer mark = new StringBuffer();
            if (!medals[i].isOpened())
            {
                // A locked stage gets the lock text before its stars.
                mark.append(t(ROW_HUB, 2));
            }
            for (int s = 0; s < slotValues[i]; s++)
            {
                mark.append('★');
            }
            drawTextLine(g, mark.toString(), 215, y + 8, 24, 16776960, 0, true);
        }
        drawScrollArrow(g, 120, 46, 33, 0);
        drawScrollArrow(g, 120, 290, 17, 1);
        drawTextPanel(g, t(ROW_SOFT, 2));
        drawRightPanelText(g, t(ROW_SOFT, 1));
        if (!keys)
        {
            return;
        }
        cursor = moveCursor(cursor, medals.length);
        if (CanvasState.keyCode == -7)
        {
            host.gotoMainMenu();
        }
        else if (isOk())
        {
            if (medals[cursor].isOpened())
            {
                // Remembers the stage so the map reopens on it; startLevelAt takes the 1-based
                // number.
                slotIndex = (byte) cursor;
                GameScreen.restarting = false;
                host.startLevelAt(cursor + 1);
            }
            else
            {
                MessageDialog.showText(t(ROW_MSG, 3), -1);
            }
        }
    }

    // After the score upload (60001) is finished or cancelled: back to the map
    public void resetDialog()
    {
        host.gotoScene(105);
    }

    private static String stageName(int level)
    {
        // A missing name table or index gives an empty name.
        String name = TextData.subNames != null && level < TextData.subNames.length ? TextData.subNames[level] : "";
        // E.g. level 0 gives the prefix, "1", the suffix, a space, then the name.
        return new StringBuffer(t(ROW_HUB, 0)).append(level + 1).append(t(ROW_HUB, 1)).append(' ').append(name).toString();
    }

    private static String t(int row, int i)
    {
        return TextData.get(row, i);
    }

    private static boolean isOk()
    {
        int k = CanvasState.keyCode;
        // Keys -6, -5 and 53 (the 5 key) all count as OK.
        return k == -6 || k == -5 || k == 53;
    }

    private static int moveCursor(int index, int n)
    {
        // Up or 2 steps back and down or 8 steps forward through n entries; other keys keep index.
        switch (CanvasState.keyCode)
        {
        case -1:
        case 50:
            return CanvasState.prevIndex(index, n, true);
        case -2:
        case 56:
            return CanvasState.nextIndex(index, n, true);
        }
        return index;
    }

    private static void drawMenu(Graphics g, String[] items, int y, int selected)
    {
        for (int i = 0; i < items.length; i++)
        {
            if (i == selected)
            {
                // The highlight panel starts 3 px above the item and is 26 px tall, within the 30
                // px pitch.
                drawPanel(g, 50, y + i * 30 - 3, 140, 26, 1);
            }
            // The selected item's lower half is drawn in the selection colour; the others use a
            // grey.
            drawOutlinedText(g, items[i], 120, y + i * 30, 17, 16777215, i == selected ? 16774756 : 13421772, 3735552, true);
        }
    }

    // ---------------------------------------------------------------- popup callbacks (MessageDialog)

    // Left key / OK of the popup
    public void onPopupAccept(int dialogId)
    {
        if (dialogId == 18)
        {
            host.onCommitPressed();
        }
    }

    // Right key of the popup
    public void onPopupBack(int dialogId)
    {
        if (dialogId == 18)
        {
            host.onCommitReleased();
        }
    }

    // Popup closed
    public void onPopupClosed(int dialogId)
    {
        if (dialogId == 13)
        {
            // Clearing the count keeps the same unlock list from showing again; the save keeps
            // that.
            unlockCount = 0;
            host.saveData();
        }
    }

    // Body of the popup: id 18 the purchase text, id 13 the achievements just unlocked
    public void drawPopupBody(Graphics g, int dialogId, int x, int y, int h)
    {
        if (dialogId == 18)
        {
            // Purchase text is wrapped to 180 px, with a 2 px gap between lines.
            drawWrappedText(GameScreen.currentText, x + 10, y + 10, 180, CanvasState.fontHeight + 2, 16777215, 16777215, 0, false);
            return;
        }
        if (dialogId != 13)
        {
            return;
        }
        int[] ids = host.getUnlockedIds();
        drawTextLine(g, t(ROW_MSG, 4), 120, y + 10, 17, 16776960, 0, true);
        // Rows are 22 px apart from 40 px below the top; drawing stops at unlockCount, the end of
        // ids, or when a row would fall within 20 px of the popup bottom.
        for (int i = unlockScroll; i < unlockCount && i < ids.length && 40 + (i - unlockScroll) * 22 < h - 20; i++)
        {
            int row = Achievement.indexOf(ids[i]);
            drawTextLine(g, row < 0 ? "" : TextData.mainNames[row], 120, y + 40 + (i - unlockScroll) * 22, 17, i == unlockCursor ? 16774756 : 16777215, 0, true);
        }
    }

    // ---------------------------------------------------------------- static helpers

    public static void showTip(int tipId, boolean once)
    {
        // Does nothing when the tip table is missing, the id is past its end, or a once-only tip
        // was already shown.
        if (TextData.tipTexts == null || tipId >= TextData.tipTexts.length || (once && guideFlags[tipId]))
        {
            return;
        }
        // The tip is marked shown even when once is false, so later once-only calls skip it.
        guideFlags[tipId] = true;
        MessageDialog.showText(TextData.tipTexts[tipId], -1);
    }

    // Battle story dialog of a stage (first play)
    public static void triggerDialog(int tipId, boolean once)
    {
        showTip(tipId, once);
    }

    // The boss showcase (scene 8) runs with every power on
    public static boolean isActive()
    {
        return GameScreen.sceneId == 8;
    }

    public static boolean isAllCleared()
    {
        return host.allStagesCleared();
    }

    // Draws frame `frame` of the sprite sheet as the blinking prompt at the bottom
    public static void drawPrompt(int frame)
    {
        Entity.sheet.getGroup(frame);
        Entity.sheet.drawFrame(120, 300, 3, 0);
    }

    // Called every battle frame: the login screen is then a panel over the battle
    public static void clearPreview()
    {
        framed = false;
    }

    // Picks the loading tip shown while loading
    public static void pickLoadingTip()
    {
        int n = TextData.getRow(ROW_CREDITS).length;
        // With an empty row the index stays 0.
        creditIndex = n > 0 ? CanvasState.randomInt(0, n - 1) : 0;
    }

    // Loading screen (scene 5), step 0..12: "load" pack 0 background, 3 logo, 1 bar frame, 2 bar fill, 4 tip box
    public static void drawLoadingScreen(Graphics g, int step)
    {
        BinLoader pack = LoadingScreen.resource;
        Image bar = pack.getImage(2);
        CanvasState.drawTransformed(pack.getImage(0), 0, 0, 20, 0);
        CanvasState.drawTransformed(pack.getImage(3), 120, 50, 17, 0);
        CanvasState.drawTransformed(pack.getImage(1), 20, 170, 20, 0);
        // The fill is clipped to step/12 of the bar image, e.g. step 6 shows half; steps above 12
        // count as 12.
        CanvasState.drawClipped(bar, 22, 172, 0, 0, bar.getWidth() * Math.min(step, 12) / 12, bar.getHeight());
        CanvasState.drawTransformed(pack.getImage(4), 10, 210, 20, 0);
        drawTextLine(g, t(ROW_TITLE, TITLE_LOADING), 120, 140, 17, 16777215, 0, true);
        drawWrappedText(t(ROW_CREDITS, creditIndex), 16, 214, 208, 20, 16777215, 16777215, 0, false);
    }

    public void drawTitle(Graphics g, int titleId)
    {
        // Title sits on a 30 px shaded strip from y 6.
        fillShade(g, 0, 6, 240, 30, 0, 60);
        drawOutlinedText(g, t(ROW_TITLE, titleId), 120, 12, 17, 16777215, 16774756, 3735552, true);
    }

    public static void drawBackground(Graphics g)
    {
        // 16 bands of 20 px fill the 320 px height, each a little brighter than the one above.
        for (int i = 0; i < 16; i++)
        {
            g.setColor(i * 3, 16 + i * 4, 48 + i * 6);
            g.fillRect(0, i * 20, 240, 20);
        }
    }

    public static void drawTextLine(Graphics g, String s, int x, int y, int anchor, int color, int outline, boolean outlined)
    {
        // Without outlined, the outline colour equals the text colour, so no contrasting edge
        // shows.
        ChallengeScreen.drawOutlinedText(g, s, x, y, anchor, color, outlined ? outline : color);
    }

    // Text in `top` with its lower half in `bottom`, outlined in `outline`
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int top, int bottom, int outline, boolean outlined)
    {
        drawTextLine(g, s, x, y, anchor, top, outline, outlined);
        int h = CanvasState.fontHeight;
        // Top of the text from the vertical anchor; e.g. BOTTOM at y 318 with font height 16 gives
        // y0 302, so the lower-half clip runs from 310 for 8 px.
        int y0 = (anchor & Graphics.BOTTOM) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects the current clip; the lower half is redrawn in bottom with plain
        // drawString, then the old clip is put back.
        g.clipRect(0, y0 + h / 2, 240, h - h / 2);
        g.setColor(bottom);
        g.drawString(s, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    public static void setCaptionShade(boolean shade)
    {
        captionShade = shade;
    }

    public static void drawCaption(String s, int x, int y, int anchor, int color, boolean outlined)
    {
        Graphics g = CanvasState.graphics;
        if (captionShade)
        {
            // Strip along the screen bottom, fontHeight + 4 px tall.
            fillShade(g, 0, 320 - CanvasState.fontHeight - 4, 240, CanvasState.fontHeight + 4, 0, 60);
        }
        drawTextLine(g, s, x, y, anchor, color, 0, outlined);
    }

    // Left soft-key label
    public static void drawTextPanel(Graphics g, String s)
    {
        // Anchor 36 is BOTTOM|LEFT, so the label sits in the bottom-left corner.
        drawOutlinedText(g, s, 4, 318, 36, 16777215, 16774756, 3735552, true);
    }

    // Right soft-key label
    public static void drawRightPanelText(Graphics g, String s)
    {
        // Anchor 40 is BOTTOM|RIGHT, for the bottom-right corner.
        drawOutlinedText(g, s, 236, 318, 40, 16777215, 16774756, 3735552, true);
    }

    // In-battle menu soft key, `offset` px lower while the HUD slides
    public static void drawBanner(boolean pressed, int offset)
    {
        drawOutlinedText(CanvasState.graphics, t(ROW_SOFT, 4), 4, 318 + offset, 36, pressed ? 16774756 : 16777215, 16774756, 3735552, true);
    }

    // Wraps s to width w and draws it from (x, y), lineH apart; returns the number of lines
    public static int drawWrappedText(String s, int x, int y, int w, int lineH, int top, int bottom, int outline, boolean outlined)
    {
        if (s == null)
        {
            return 0;
        }
        // Splits at line breaks, then wraps each piece to w px.
        String[] lines = TextUtil.split(s, "\n", w, outlined);
        for (int i = 0; i < lines.length; i++)
        {
            drawOutlinedText(CanvasState.graphics, lines[i], x, y + i * lineH, 20, top, bottom, outline, outlined);
        }
        return lines.length;
    }

    public static void fillShade(Graphics g, int x, int y, int w, int h, int color, int alpha)
    {
        ImageUtil.fillTiled(x, y, w, h, color, alpha);
    }

    // Framed panel; style 1 = highlighted
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style)
    {
        // A shaded fill, then two frames 2 px apart; style 1 changes both the fill and the frame
        // colour.
        fillShade(g, x, y, w, h, style == 1 ? 2285562 : 0, 60);
        g.setColor(style == 1 ? 16774756 : 7317759);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    // Triangle of `size` pointing up (0), down (1), left (2) or right (3) at (x, y)
    public static void drawDecoration(Graphics g, int x, int y, int size, int dir)
    {
        g.setColor(16774756);
        switch (dir)
        {
        case 0:
            g.fillTriangle(x, y - size, x - size, y + size, x + size, y + size);
            break;
        case 1:
            g.fillTriangle(x, y + size, x - size, y - size, x + size, y - size);
            break;
        case 2:
            g.fillTriangle(x - size, y, x + size, y - size, x + size, y + size);
            break;
        default:
            g.fillTriangle(x + size, y, x - size, y - size, x - size, y + size);
            break;
        }
    }

    // 8 px scroll arrow (dir 0 up, 1 down) placed by anchor
    public static void drawScrollArrow(Graphics g, int x, int y, int anchor, int dir)
    {
        // Centre of the 8 px arrow from the anchor: HCENTER keeps x, RIGHT moves 4 left, anything
        // else 4 right.
        int cx = (anchor & Graphics.HCENTER) != 0 ? x : (anchor & Graphics.RIGHT) != 0 ? x - 4 : x + 4;
        // Only BOTTOM is tested; every other anchor is treated as top.
        int cy = (anchor & Graphics.BOTTOM) != 0 ? y - 4 : y + 4;
        drawDecoration(g, cx, cy, 4, dir);
    }

    // Time bar: `value` of `max` in a 118 px frame
    public static void drawBar(Graphics g, int x, int y, int max, int value)
    {
        // Fill spans 116 px inside the 118 px frame, e.g. value 2 of max 4 gives 58 px; max 0 or
        // less gives no fill.
        int w = max <= 0 ? 0 : 116 * Math.min(value, max) / max;
        g.setColor(0);
        g.fillRect(x, y, 118, 8);
        g.setColor(16776960);
        g.fillRect(x + 1, y + 1, w, 6);
        g.setColor(16777215);
        g.drawRect(x, y, 117, 7);
    }

    // Gauge of `size` px: shade, fill in `fill`, frame in `border` (`back` = -1: no background colour)
    public static void drawBar(int value, int max, int x, int y, int size, int fill, int border, int back, int alpha)
    {
        Graphics g = CanvasState.graphics;
        fillShade(g, x, y, size, 6, 0, alpha);
        if (back != -1)
        {
            g.setColor(back);
            g.fillRect(x, y, size, 6);
        }
        g.setColor(fill);
        // value is clamped to 0..max before scaling, so the fill never leaves the frame.
        g.fillRect(x, y, max <= 0 ? 0 : size * Math.max(0, Math.min(value, max)) / max, 6);
        g.setColor(border);
        g.drawRect(x, y, size - 1, 5);
    }

    // Frame `index` of `pack` recoloured with palette `palette` at `alpha`%, drawn at the anchor with a Sprite transform
    public static void drawSprite(BinLoader pack, int index, int x, int y, int anchor, int palette, int alpha, int transform)
    {
        CanvasState.drawTransformed(pack.loadFrame(index, (byte) palette, alpha), x, y, anchor, transform);
    }

    // Filled triangle (one piece of a bullet trail)
    public static void drawThickLine(int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        CanvasState.graphics.setColor(color);
        CanvasState.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Image centred at (x, y) with a Sprite transform
    public static void drawImage(Image img, int x, int y, int transform)
    {
        CanvasState.drawTransformed(img, x, y, 3, transform);
    }
}
