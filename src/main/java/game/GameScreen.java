/*
 * Runs the game's scene flow on the MIDP lcdui API. gotoScene only queues a scene id;
 * applyPendingScene later swaps it in, runs the exit and enter work, and each paint call draws and
 * handles keys for the current id. Above the scene it draws the loading overlay, the scene UI, the
 * ranking view and the message dialog. The class also loads the packed text and data tables in
 * numbered steps and restores and writes saved progress through fixed CanvasState record offsets.
 * It also checks achievement conditions and drives the online ranking, challenge, upload and fee
 * screens through callbacks from ChallengeScreen. Most of the shared state is static, so
 * BattleScreen, SceneMain and the dialog code read and change it directly.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.data.LevelManager;
import app.data.NameTable;
import app.data.RecordCache;
import app.data.Entity;
import app.data.FrameTable;
import app.data.SpriteTable;
import app.data.SkillTable;
import app.data.TileMap;
import app.data.MonsterSprite;
import app.groupcache.GroupFrame;
import lib.kit.core.Billing;
import app.sound.CanvasState;
import lib.kit.core.DialogListener;
import lib.kit.core.GameEvents;
import app.sound.RecordFile;
import app.sound.SoundManager;
import app.graphics.ImageUtil;
import lib.kit.lang.TextIndex;
import app.engine.io.BinLoader;
import lib.kit.res.Palette;
import app.ui.ButtonRenderer;
import app.ui.TextPanel;
import app.ui.TextUtil;
import st.data.TextData;
import st.menu.MenuScreen;
import moregame.ui.ChallengeScreen;
import moregame.ui.ListenerIface;
import moregame.ui.RankList;
import st.scene.Achievement;
import st.scene.Medal;
import app.sound.MessageDialog;
import st.scene.Mission;
import game.scene.ResourceBank;
import st.scene.SceneHost;
import game.scene.SceneMain;
import st.scene.Task;

/**
 * The implemented interfaces let MessageDialog, ChallengeScreen, SceneMain and the game core call
 * back into this object; most of those callbacks either forward to sceneMain or rankView or read
 * and write the progress fields below.
 */
public final class GameScreen
  implements DialogListener, GameEvents, SceneHost, ListenerIface
{
  /**
   * Created and started in loading stage 0; paint checks it for null because frames can be painted
   * before that stage runs, but most other methods dereference it without a check.
   */
  public static ChallengeScreen rankView;
  public static BinLoader itemPack;
  /**
   * Opened in loading stage 1; image 13 is the blinking cursor and image 1 is the blinking hint
   * drawn by drawOnline.
   */
  public static BinLoader imagePack;
  /**
   * Set by loadTexts, which must run before loading stage 1 and before any getTextStream call,
   * since both read numbered streams from it.
   */
  private static BinLoader textPack;
  /**
   * Static, so every GameScreen instance replaces it; the dialog callbacks and paint always reach
   * the latest one.
   */
  public static SceneMain sceneMain;
  private MenuScreen menu;
  private LoadingScreen overlay;
  /**
   * Created in loading stage 0; the battle, demo and online scenes all render and tick through it.
   */
  public static BattleScreen stage;
  /**
   * Scene codes used in this class: 0 the title animation, 6 the battle, 7 the menu, 8 the
   * self-running demo, 119 to 125 the purchase and exit screens, and 203 the online scene drawn by
   * drawOnline.
   */
  public static int sceneId;
  /**
   * -1 means no change is queued; gotoScene overwrites it, so when several requests arrive before
   * applyPendingScene runs only the last one takes effect.
   */
  private static int pendingScene = -1;
  /**
   * Set by applyPendingScene; handleResult code 1 returns to it directly, and drawOnline uses it
   * to choose which menu layer to repaint.
   */
  public static int prevSceneId = -1;
  public static int transitionTick;
  private int[] shakeOffsets = { -8, -2, -6, -10, -11, -12, -14 };
  /**
   * gotoScene always sets this to true; when it is false, applyPendingScene switches the ids but
   * skips all exit and enter work and re-arms it for the next change.
   */
  private static boolean transitionReady = true;
  /**
   * Demo scene state: tipIndex picks both the caption and the demo stage, blinkTimer counts frames
   * between flashes, and blinkCount counts frames inside a flash.
   */
  private static int tipIndex;
  private static int blinkTimer;
  private static boolean blinking;
  private static int blinkCount;
  /**
   * Captions drawn under the demo; only indexes 0 to 3 are drawn, and nextDemoStage leaves the
   * demo when the index reaches 4.
   */
  private static final String[] tips = { "第七使徒：大王花", "第八使徒：黑寡妇", "第十二使徒：虎鲸", "？？？？" };

  /**
   * Incremented once per paint; drawCursor shows its image when frameCount % 7 < 4, which is 4
   * frames out of every 7.
   */
  private static int frameCount;
  /**
   * Set when a key is pressed after the first frame of scene 0; from then on introStep advances
   * one step per frame.
   */
  private static boolean skipRequested;
  /**
   * Counts frames in scene 0 until a skip; it stops growing once skipRequested is set, which
   * freezes the blinking prompt.
   */
  private static int introTimer;
  private static int idleTicks;
  /**
   * Ranges 0 to 4 and scales menuStartY in drawIntro: step 0 draws the sprite at y 160, step 2 at
   * 130 and step 4 at 100.
   */
  private static int introStep;
  private static int menuStartY = -60;
  /**
   * Holds the last measured text height; showFee sets it to -1 so that it no longer matches
   * textHeight and drawOnline measures currentText again on its next frame.
   */
  private int cachedTextHeight = -1;
  private int textHeight;
  public static Palette[] palettes = { new Palette(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }), new Palette(16777214), new Palette(47086), new Palette(0), new Palette(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }), new Palette(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }), new Palette(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }) };
  /**
   * Shown by scene 122; buyText below is shown by scene 119. Both are built once per instance with
   * the price appended as a number.
   */
  private String rewardText = 
    new StringBuffer().append("试玩结束。获得《明星拖拉机（升级）2011新版》游戏完整版，只须激活费用").append(12).append("元，一次激活终身使用（需要使用CMWAP 联网，如果您以前成功激活了本游戏，则本次激活不会收费)！").toString();

  private String buyText = 
    new StringBuffer().append("尊敬的客户，您即将购买：\n游戏名称：明星拖拉机（升级）2011新版\n服务提供商：云途互娱\n\n资费说明：").append(12).append("元\n\n点击“确认”按钮确认购买。\n中国移动").toString();

  private Image logoImage;
  /**
   * Read only when scene 120 is confirmed after activation: the value 2 returns to scene 2, and
   * any other value enters the battle scene.
   */
  private static byte buyMode = -1;
  private TextPanel textPanel;
  private ButtonRenderer buttonRenderer;
  /**
   * Cycles through 0 to 29 while scene 121 is painted; dividing it by 5 gives the 0 to 5 progress
   * dots.
   */
  private int activationTick;
  /**
   * Set when the player confirms the exit screen; exitDone then tells scene 125 to stop drawing
   * its prompt.
   */
  private boolean confirmedExit;
  private boolean exitDone;
  /**
   * Built by loadGameData, with ids starting at 1; unlockAchievements chooses each achievement's
   * condition by that id.
   */
  private Achievement[] achievements;
  private int[] unlockedIds;
  private Task[] tasks;
  /**
   * Static because countMedals, countMedalsOfGroup and playStageBgm are static; each medal stands
   * for one stage and carries a group and a cleared flag.
   */
  private static Medal[] medals;
  private Mission mission;
  public static int globalCounter;
  public static int globalValue;
  public static int rewardScore;
  public static int gameMode;
  /**
   * Holds the last side passed to setSelectedSide; the saved side is taken from the hud through
   * getPlayerSide instead.
   */
  private int selectedSide;
  private boolean[] unlockedStages;
  /**
   * Two entries each, one per side or kind index; getSelection, getUpgradeLevel and getBonusSlot
   * index them directly, so only 0 and 1 are valid.
   */
  private int[] selections;
  private int[] upgradeLevels;
  /**
   * Extra slots on top of the base 3 returned by getBonusSlotsFor.
   */
  private int[] bonusSlots;
  public static int sessionCount;
  /**
   * Two rows of 5 flags; new games start with column 0 marked in both rows, and countMarkedCells
   * can reach at most 10.
   */
  private boolean[][] markedCells;
  /**
   * Two rows of 3 cells each, starting at 1; a cell holding 2 counts as special for
   * countSpecialCells and hasEnoughTiers. altCellStates follows the same layout.
   */
  private byte[][] cellStates;
  private byte[][] altCellStates;
  /**
   * Incremented by countClear and compared against 10 and 25 by achievements 9 and 10.
   */
  private int score;
  private int attackCount;
  /**
   * These sums are rebuilt by recalcRewards from the unlocked achievements' rewards, one field per
   * reward type from 1 to 7.
   */
  private int rewardAttack;
  private int rewardPropTime;
  private int rewardGroupTime;
  private int rewardCase5;
  private int rewardCase6;
  private int rewardCase7;
  private boolean[] bonusUnlocked;
  /**
   * Distinct sprite ids gathered by loadLevelSprites; pendingCount is how many of the 20 entries
   * are in use.
   */
  private static int[] pendingIds = new int[20];
  private static int pendingCount;
  /**
   * Set by startBattleRound and read by other battle code.
   */
  public static boolean fastMode;
  private static boolean needsClear;
  public static boolean returnLock;
  /**
   * Public counters shared with other battle and scene code; only some of them are read or written
   * in this class.
   */
  public static int levelTicks;
  public static String currentText;
  /**
   * Frame counter for the scripted events in drawOnline index 0: reaching eventStepA spawns an
   * extra unit, and reaching eventStepB shows tip 4.
   */
  private static int eventCounter;
  private static int eventStepA = 30;

  private static int eventStepB = 70;

  /**
   * Once idleCounter reaches this many frames with no failure, drawOnline shows tip 5; idleLimitB
   * plays the same role after a failure.
   */
  private static int idleLimitA = 100;
  private static boolean textOnly;
  public static boolean promptActive;
  public static int failCount;
  private static int idleCounter;
  private static int idleLimitB = 100;
  private static int blinkTick;
  /**
   * Tells paint to draw the soft-key labels of the fee prompt; paint clears it each frame, and
   * drawOnline or showPrompt set it again.
   */
  private static boolean waitingResult;
  /**
   * When true, saveData returns without writing; handleResult clears it before saving the
   * stage-end state.
   */
  public static boolean saveLocked;
  public static boolean freeRun;
  private static int sendTick;
  private int uploadDots;
  private boolean rewardGiven;
  /**
   * Upload point thresholds; getRankTitle returns the label of the first threshold that is still
   * above the points.
   */
  private final int[] rankThresholds = { 5000, 10000, 20000, 30005, 50000, 70000, 100000, 150000, 200000, 300000 };

  /**
   * Decoration animation frame from 0 to 5 in drawPlayerList; scrollPosX is the marquee offset of
   * the player's own info line.
   */
  private int spinFrame;
  private int scrollPosX;
  public static int lastKeyIndex;
  public static StatusBar statusBar = new StatusBar();
  public static boolean forceDraw;
  public static int stageTicks;
  public static int stageScore;
  public static boolean resultShown;
  public static int cueId;
  public static int rankTarget;
  public static int outroTimer;
  public static boolean restarting;

  static {
    // Measuring a glyph during class initialisation makes CanvasState and its font initialise
    // first; the returned width is discarded.
    CanvasState.font.stringWidth("正");
  }

  public GameScreen(CanvasState canvas)
  {
    String[] ss = { "0", "1", "2", "3", "4", "5", "6", "7", "8", 
      "9", "*", "#", "s1", "s2", "s3", "左", 
      "右", "上", "下" };
    String[] ss1 = { "图片翻转", "键值测试", "Tip测试", "Text测试", 
      "试玩激活", "更多游戏", "退出游戏" };
    int[] is = { 4, 1, 
      8 };
    int[] is1 = { 
      16, 
      2, 
      32 };
    String[] ss2 = { "LEFT", 
      "HCENTER", 
      "RIGHT" };
    String[] ss3 = { "TOP", 
      "VCENTER", 
      "BOTTOM" };
    int[] is2 = { 0, 5, 3, 6, 
      2, 7, 
      1, 4 };
    String[] ss4 = { "NONE", 
      "ROT90", 
      "ROT180", 
      "ROT270", 
      "MIRROR", 
      "MIRROR_90", 
      "MIRROR_180", 
      "MIRROR_270" };
    // Only queues scene 7, so menu.init() runs at the first applyPendingScene, after the menu
    // object below exists.
    gotoScene(7);
    this.menu = new MenuScreen(this);
    this.overlay = new LoadingScreen(this);
    // setHost is called on the new SceneMain right away, so that its later callbacks reach this
    // screen.
    sceneMain = new SceneMain(this);
    sceneMain.setHost(this);
    checkDebugBuild();
  }

  private static void checkDebugBuild()
  {
    if ("plane_CH_ID=7v1.7".equals("gamename_v1"))
      for (int i = 0; i < 50; i++)
        System.out.println("请修改RMS的名字。");
  }

  /**
   * The three dialog callbacks pass MessageDialog's current result to sceneMain, which owns the
   * popup logic; paintDialogContent passes the dialog id and geometry on in the same way.
   */
  public final void onAccept()
  {
    sceneMain.onPopupAccept(MessageDialog.getResult());
  }

  public final void onBack() {
    sceneMain.onPopupBack(MessageDialog.getResult());
  }

  public final void onDialogFinished() {
    sceneMain.onPopupClosed(MessageDialog.getResult());
  }

  public final void paintDialogContent(Graphics g, int dialogId, int x, int y, int w, int h) {
    sceneMain.drawPopupBody(g, dialogId, x, y, h);
  }

  // Loading is done in steps; each group of ten step codes performs one stage.
  public final void loadStep(int sceneCode)
  {
    // Stage = code / 10, so codes 0 to 9 run stage 0, 10 to 19 stage 1, and so on; for example, 25
    // runs stage 2, and codes of 40 or more do nothing. The stages depend on each other in order:
    // stage 1 reads textPack, stage 2 creates the hud, and stage 3 positions it.
    switch (sceneCode / 10) {
    case 0:
      // The battle screen, the ranking view and the dialog host are set up first because every
      // later stage and frame reads them.
      stage = new BattleScreen(this);
      rankView = new ChallengeScreen(this);
      rankView.start();
      Billing.host = this;
      MessageDialog.setup(this);
      MessageDialog.setMargins(15, 20);
      return;
    case 1:
      CanvasState.loadCommon();

      imagePack = BinLoader.open("itm", 60);

      Entity.loadTables();

      // Read straight from textPack, so an exception from this stream is not caught here, unlike
      // the getTextStream calls that follow, which return null.
      CanvasState.loadConfig(textPack.getStream(31));

      NameTable.load(getTextStream(32));

      TileMap.load(getTextStream(1));

      FrameTable.load(getTextStream(29));

      MonsterSprite.load(getTextStream(30));

      SkillTable.load(getTextStream(28));

      RecordCache.clearSlots();

      ResourceBank.loadGroup(1);
      return;
    case 2:
      // The hud must exist before loadGameData, because loadGameData calls setSelectedSide, which
      // applies the side to the hud.
      BattleScreen.hud = new Entity(-1);
      SceneMain.init();
      SoundManager.init();
      loadGameData();
      return;
    case 3:
      BattleScreen.hud.setPosition(120, 160);
      // Record 2097 holds the saved side; the following line maps player side 0 to hud side 2 and
      // every other side to hud side 1.
      setSelectedSide(CanvasState.getRecord(2097, 0));
      BattleScreen.hud.setSide(getPlayerSide() == 0 ? 2 : 1);
      break;
    }
  }

  /**
   * Prints a message and returns null on any exception, so the table loaders receive a null stream
   * rather than an exception.
   */
  public static DataInputStream getTextStream(int index)
  {
    try {
      return textPack.getStream(index);
    } catch (Exception e) {
      System.out.println("get txt data wrong!");
      return null;
    }
  }

  /**
   * Reopens the text pack on every call, but the text index is built only once; the index object
   * is assigned before it is loaded, so a failed load leaves it non-null and later calls do not
   * load it again.
   */
  public static void loadTexts()
  {
    textPack = BinLoader.open("txt", 0);
    try
    {
      DataInputStream localDataInputStream = textPack.getStream(0);
      if (TextUtil.index != null)
        return;
      TextUtil.index = new TextIndex();
      try {
        TextUtil.index.load(localDataInputStream);
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
        return;
      }
    } catch (Exception localException) {
      localException.printStackTrace(); } 
  }

  /**
   * Returns early in scene 4. Otherwise it clears the battle keys so that a key held while paused
   * does not stay pressed, then tells SoundManager the canvas is hidden.
   */
  public static void pauseGame() {
    if (sceneId == 4) {
      return;
    }
    if (stage != null) {
      BattleScreen.clearKeys();
    }
    SoundManager.hideNotify();
  }

  /**
   * Clears keys again on return for the same reason, then notifies SoundManager that the canvas is
   * shown.
   */
  public static void resumeGame()
  {
    if (stage != null) {
      BattleScreen.clearKeys();
    }
    SoundManager.showNotify();
  }

  /**
   * Tests the bit that keyToIndex assigns in CanvasState.keyBits; for example, key '5' (53) maps
   * to index 5, so bit 5 decides. Unmapped keys give false.
   */
  public final boolean isKeyPressed(int key)
  {
    int index;
    if ((index = keyToIndex(key)) > -1) {
      if ((CanvasState.keyBits >> keyToIndex(key) & 1) > 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Digits 48 to 57 map to 0 to 9, '*' to 10 and '#' to 11, and the negative device codes map to
   * 12 to 18. In this class -6 and -7 act as the left and right soft keys, matching the confirm
   * and back labels drawn bottom left and bottom right.
   */
  public static int keyToIndex(int key) {
    if ((key >= 48) && (key <= 57))
      return key - 48;
    switch (key) {
    case -7:
      return 13;
    case -6:
      return 12;
    case -5:
      return 14;
    case -4:
      return 16;
    case -3:
      return 15;
    case -2:
      return 18;
    case -1:
      return 17;
    case 42:
      return 10;
    case 35:
      return 11;
    }
    return -1;
  }

  /**
   * Applies the queued scene in a fixed order: swap the ids, hide the overlay, run sceneMain's
   * exit hook, stop sound when leaving scene 0, set up the new scene in two switches, then show
   * the overlay and run the enter hooks. Does nothing when no scene is queued.
   */
  public final void applyPendingScene()
  {
    if (pendingScene < 0) {
      return;
    }
    // The previous id is kept even when the exit and enter work is skipped, so handleResult and
    // drawOnline still see where the player came from.
    prevSceneId = sceneId;
    sceneId = pendingScene;
    pendingScene = -1;
    if (!transitionReady) {
      transitionReady = true;
      return;
    }
    // Restarts the transition counter on every full change.
    transitionTick = 0;
    GameScreen localGameScreen = this;
    overlay.hide();
    sceneMain.onSceneExit();
    switch (prevSceneId) {
    case 0:
      SoundManager.stopAll();
    }

    localGameScreen = this;
    switch (sceneId) {
    case 2:
      localGameScreen.confirmedExit = false;
      localGameScreen.logoImage = null;
      break;
    // The text panel and button renderer are created lazily and shared by scenes 119, 120 and 122;
    // each scene resets the colour, text, 220x280 size and 8 px line gap, because the previous
    // scene may have changed them.
    case 119:
      if (localGameScreen.textPanel == null)
        localGameScreen.textPanel = new TextPanel();
      if (localGameScreen.buttonRenderer == null) {
        localGameScreen.buttonRenderer = new ButtonRenderer();
      }
      localGameScreen.textPanel.setColor(0);
      localGameScreen.textPanel.setText(localGameScreen.buyText);
      localGameScreen.textPanel.setSize(220, 280);
      localGameScreen.textPanel.setLineGap(8);
      break;
    case 120:
      if (localGameScreen.textPanel == null) {
        localGameScreen.textPanel = new TextPanel();
      }
      localGameScreen.textPanel.setColor(16777215);
      localGameScreen.textPanel.setText(((Billing)null).getMessage());
      localGameScreen.textPanel.setSize(220, 280);
      localGameScreen.textPanel.setLineGap(8);
      break;
    case 121:
      ((Billing)null).reset();
      ((Billing)null).setParam("sender", "202");
      ((Billing)null).setParam("cpId", "CP_ID_PLACEHOLDER");
      ((Billing)null).setParam("cpServiceId", "CP_SERVICE_ID_PLACEHOLDER");
      ((Billing)null).setParam("fid", "1000");
      ((Billing)null).setParam("key", STA.midlet.getAppProperty("key"));
      ((Billing)null).send();
      // Restarts the dot animation that scene 121 draws while activation is in progress.
      localGameScreen.activationTick = 0;
      break;
    case 122:
      SoundManager.stopAll();
      if (localGameScreen.textPanel == null)
        localGameScreen.textPanel = new TextPanel();
      if (localGameScreen.buttonRenderer == null) {
        localGameScreen.buttonRenderer = new ButtonRenderer();
      }
      localGameScreen.textPanel.setColor(16777215);
      localGameScreen.textPanel.setText(localGameScreen.rewardText);
      localGameScreen.textPanel.setSize(220, 280);
      localGameScreen.textPanel.setLineGap(8);
      break;
    case 123:
      SoundManager.stopAll();
      // The logo is loaded once; if loading fails it stays null and paint skips drawing it.
      if (localGameScreen.logoImage == null)
        try {
          localGameScreen.logoImage = Image.createImage("/logo2/last.png");
        }
        catch (Exception localException1)
        {
        }
      break;
    case 124:
      SoundManager.stopAll();
      break;
    // Keys are unlocked before leaving for the external page, so scene 125 can see the key that
    // returns to scene 2.
    case 125:
      CanvasState.setKeyLock(false);
      SoundManager.stopAll();
      localGameScreen.openMoreGames();
      break;
    }

    // Reset on every change; drawOnline sets it again for the online indexes whose dialog paint
    // should still happen in scene 203.
    textOnly = false;
    switch (sceneId) {
    // Entering scene 0 reloads the saved data into fresh arrays, so any progress not written by
    // saveData is discarded. It then reapplies the saved side, resets the hud, and loads cache 3,
    // whose image 18 is the blinking prompt.
    case 0:
      idleTicks = 0;
      loadGameData();
      setSelectedSide(CanvasState.getRecord(2097, 0));
      BattleScreen.hud.setSide(getPlayerSide() == 0 ? 2 : 1);
      BattleScreen.hud.setState(0);
      BattleScreen.hud.setPhase(0);
      SoundManager.playLoop(0);
      GroupFrame.loadCache(3);
      break;
    case 7:
      localGameScreen.menu.init();
      break;
    // The demo starts from tip 0 and the flash counters at zero, always uses side 1 at level 0,
    // and loads its first stage through nextDemoStage.
    case 8:
      tipIndex = 0;
      blinkTimer = 0;
      blinkCount = 0;
      blinking = false;
      SoundManager.playLoop(0);
      setSelectedSide(1);
      BattleScreen.hud.setLevel(0);
      BattleScreen.hud.setPosition(120, 218);
      nextDemoStage();
      break;
    }

    overlay.show();
    sceneMain.onSceneEnter();
    // The ranking view is notified after sceneMain, so it sees the new sceneId.
    if (rankView != null)
      rankView.enterScreen();
  }

  /**
   * Deferred: nothing changes until the next applyPendingScene, so code that runs later in the
   * same frame still sees the old sceneId.
   */
  public final void gotoScene(int sceneCode)
  {
    transitionReady = true;
    pendingScene = sceneCode;
  }

  /**
   * Draws the left soft-key label at (6, 301) with anchor 20, which is TOP|LEFT; drawRightText
   * uses (234, 301) with anchor 24, which is TOP|RIGHT.
   */
  public static void drawText(String text, int color) {
    CanvasState.graphics.setColor(color);
    CanvasState.graphics.drawString(text, 6, 301, 20);
  }

  private static void drawRightText(String text, int color) {
    CanvasState.graphics.setColor(color);
    CanvasState.graphics.drawString(text, 234, 301, 24);
  }

  // Maps letter keys of full keyboards to the matching keypad digits.
  private static int mapKey(int key)
  {
    // For example, 'g' (103) becomes '5' (53) and 'm' (109) becomes '0' (48); any other key passes
    // through unchanged.
    switch (key) {
    case 103:
      return 53;
    case 116:
      return 50;
    case 121:
      return 51;
    case 102:
      return 52;
    case 104:
      return 54;
    case 117:
      return 42;
    case 106:
      return 35;
    case 114:
      return 49;
    case 118:
      return 55;
    case 98:
      return 56;
    case 110:
      return 57;
    case 109:
      return 48;
    }
    return key;
  }

  /**
   * Each frame runs the purchase and exit screens first, then the game scenes, then the overlay,
   * the scene UI, the ranking view, the message dialog and the fee soft-key labels, so later
   * layers draw on top of earlier ones.
   */
  public final void paint(Graphics graphics)
  {
    // Letter keys are remapped before any scene reads keyCode or pressedKey, so every handler
    // below only sees keypad codes.
    CanvasState.keyCode = mapKey(CanvasState.keyCode);
    CanvasState.pressedKey = mapKey(CanvasState.pressedKey);
    frameCount += 1;
    // Set on every frame; startBattleRound uses it to reset the hud frame once per frame.
    needsClear = true;
    Graphics localGraphics1 = graphics;
    GameScreen localGameScreen = this;
    switch (sceneId)
    {
    default:
      break;
    case 119:
      localGraphics1.setColor(15265527);
      localGraphics1.fillRect(0, 0, 240, 320);

      localGameScreen.buttonRenderer.draw(localGameScreen.textPanel, 5, 10, 20);

      drawText("确认", 0);
      drawRightText("返回", 0);
      // Right soft key (-7) shows the reward text in scene 122; left soft key (-6) unlocks keys
      // and starts activation in scene 121.
      switch (CanvasState.keyCode) {
      case -7:
        localGameScreen.gotoScene(122);
        break;
      case -6:
        CanvasState.setKeyLock(false);
        localGameScreen.gotoScene(121);
      }

      break;
    case 120:
      localGraphics1.setColor(0);
      localGraphics1.fillRect(0, 0, 240, 320);
      localGameScreen.buttonRenderer.draw(localGameScreen.textPanel, 5, 10, 20);
      // After activation only a continue label is shown; otherwise retry and back are offered.
      if (Billing.activated)
        drawText("继续", 16777215);
      else {
        drawText("重试", 16777215);
        drawRightText("返回", 16777215);
      }

      // Before activation, -7 returns to scene 2 and the confirm keys go to scene 122. After
      // activation, the confirm keys go back to scene 2 or into battle state 1, depending on
      // buyMode, and the panel is dropped.
      switch (CanvasState.keyCode) {
      case -7:
        if (!Billing.activated)
          localGameScreen.gotoScene(2);
        break;
      case 53:
      case -6:
      case -5:
        if (Billing.activated) {
          if (buyMode == 2) {
            localGameScreen.gotoScene(2);
          } else {
            localGameScreen.gotoScene(6);
            stage.requestState(1);
          }
          localGameScreen.textPanel = null;
        } else {
          localGameScreen.gotoScene(122);
        }
        break;
      }
      break;
    case 121:
      localGraphics1.setColor(0);
      localGraphics1.fillRect(0, 0, 240, 320);
      localGraphics1.setColor(16777215);

      // The caption is centred one line above the middle. Example: with activationTick at 17, 17 /
      // 5 = 3 dots are drawn at x 103, 111 and 119, 5 px below the text.
      int lineHeight = CanvasState.fontHeight;
      int i = 160 - lineHeight;
      localGraphics1.drawString("激活中", 120, i, 17);
      localGameScreen.activationTick += 1;
      localGameScreen.activationTick %= 30;
      for (int m = 0; m < localGameScreen.activationTick / 5; m++) {
        localGraphics1.fillRect(103 + (m << 3), i + lineHeight + 5, 2, 2);
      }

      break;
    case 122:
      localGraphics1.setColor(0);
      localGraphics1.fillRect(0, 0, 240, 320);
      localGameScreen.buttonRenderer.draw(localGameScreen.textPanel, 5, 10, 20);

      drawText("确认", 16777215);
      drawRightText("返回", 16777215);
      // -7 leaves to scene 2, and -6 returns to the purchase confirmation in scene 119.
      switch (CanvasState.keyCode) {
      case -7:
        localGameScreen.gotoScene(2);
        break;
      case -6:
        localGameScreen.gotoScene(119);
      }

      break;
    case 123:
      localGraphics1.setColor(0);
      localGraphics1.fillRect(0, 0, 240, 320);
      if (localGameScreen.logoImage != null) {
        localGraphics1.drawImage(localGameScreen.logoImage, 120, 0, 17);
      }
      localGraphics1.setColor(16777215);
      localGraphics1.drawString("wap.games.example", 120, 161, 17);
      localGraphics1.drawString("尽在游戏频道", 120, 133, 17);
      localGraphics1.drawString("更多精彩游戏", 120, 115, 17);

      // The confirm label and the -6 action are offered only when PayHelper.paid is set; -7 always
      // quits the application.
      if (PayHelper.paid) {
        drawText("确认", 16777215);
      }
      drawRightText("退出", 16777215);
      switch (CanvasState.keyCode) {
      case -7:
        CanvasState.quit();
        break;
      case -6:
        if (PayHelper.paid) {
          localGameScreen.confirmedExit = true;
          localGameScreen.gotoScene(125);
        }
        break;
      }
      break;
    case 124:
      localGraphics1.setColor(0);
      localGraphics1.fillRect(0, 0, 240, 320);
      localGraphics1.setColor(16777215);
      localGraphics1.drawString("确认退出？", 120, 151, 17);
      drawText("是", 16777215);
      drawRightText("否", 16777215);
      // Left soft key (yes) returns to scene 2; right soft key, '5' or select (no) goes on to
      // scene 123.
      switch (CanvasState.keyCode) {
      case -7:
        localGameScreen.gotoScene(2);
        break;
      case -6:
      case 53:
      case -5:
        localGameScreen.gotoScene(123); break;
      }

      break;
    case 125:
      // While exitDone is false, any key other than CanvasState.NO_KEY locks keys again and
      // returns to scene 2.
      if (!localGameScreen.exitDone) {
        localGraphics1.setColor(0);
        localGraphics1.fillRect(0, 0, 240, 320);
        localGraphics1.setColor(16777215);
        localGraphics1.drawString("按任意键返回", 120, 160, 17);
        if (CanvasState.keyCode != CanvasState.NO_KEY) {
          CanvasState.setKeyLock(true);
          localGameScreen.gotoScene(2);
        }
      }
      break;
    }

    switch (sceneId)
    {
    default:
      break;
    case 0:
      // Keys are ignored on the very first frame (introTimer 0). Once a skip is requested,
      // introStep climbs one per frame; when it would pass 4 it stays at 4 and scene 85 is queued,
      // so a skip from step 0 takes five frames.
      if ((introTimer >= 1) && (CanvasState.keyCode != CanvasState.NO_KEY)) {
        skipRequested = true;
      }
      drawIntro(introStep);
      // The prompt image shows 4 frames out of 7, and freezes on its current phase once a skip
      // stops introTimer.
      if ((introTimer >= 1) && (introTimer % 7 < 4)) {
        CanvasState.graphics.drawImage(GroupFrame.getCache(3).getImage(18), 120, 280, 17);
      }
      localGameScreen = this;
      if (skipRequested) {
        introStep += 1;
        if (introStep > 4) {
          introStep = 4;
          localGameScreen.gotoScene(85);
        }
      } else {
        // After 300 frames without a skip, the demo scene 8 is queued.
        idleTicks += 1;
        introTimer += 1;
        if (idleTicks >= 300) {
          idleTicks = 0;
          localGameScreen.gotoScene(8);
        }
      }
      break;
    // The battle frame applies any requested state, then input, then the game step, then drawing,
    // in that order.
    case 6:
      stage.applyState();
      stage.handleInput();
      stage.tick();
      stage.render();
      break;
    case 7:
      localGameScreen.menu.draw(graphics);
      break;
    case 8:
      localGameScreen = this;
      // Key '0' leaves the demo for scene 0; the demo itself still draws for this frame.
      switch (CanvasState.keyCode) {
      case 48:
        localGameScreen.gotoScene(0);
      }

      stage.render();

      int alpha = 0;
      // The flash alpha rises from 20 to 100 and falls back, with counts 0 and 9 at 20 and counts
      // 4 and 5 at 100.
      switch (blinkCount) {
      case 0:
      case 9:
        alpha = 20;
        break;
      case 1:
      case 8:
        alpha = 40;
        break;
      case 2:
      case 7:
        alpha = 60;
        break;
      case 3:
      case 6:
        alpha = 80;
        break;
      case 4:
      case 5:
        alpha = 100;
      }

      if (blinking) {
        ImageUtil.fillTiled(0, 0, 240, 320, 16777215, alpha);
      }

      // Black bars over the top 18 px and the bottom 72 px frame the demo, and the caption is
      // drawn inside the bottom bar.
      ImageUtil.fillTiled(0, 0, 240, 18, 0, 100);
      ImageUtil.fillTiled(0, 248, 240, 72, 0, 100);
      if (tipIndex < tips.length) {
        SceneMain.drawTextLine(CanvasState.graphics, tips[tipIndex], 120, 258, 17, 16777215, 0, true);
      }

      drawCursor();

      localGameScreen = this;
      stage.tick();

      // Every 50 frames a 10-frame white flash starts. On the frame where blinkCount becomes 5
      // (full white), the tip advances and the next demo stage loads, so the switch happens under
      // the brightest frame.
      if (blinking) {
        blinkCount += 1;
        if (blinkCount >= 10) {
          blinking = false;
          blinkCount = 0;
        }
        if (blinkCount == 5) {
          tipIndex += 1;
          localGameScreen.nextDemoStage();
        }
      } else {
        blinkTimer += 1;
        if (blinkTimer >= 50) {
          blinking = true;
          blinkTimer = 0;
        }
      }
      break;
    }

    // The overlay and the scene UI are drawn for every scene, after the scene's own drawing.
    overlay.paint();
    sceneMain.render(graphics);
    if (rankView != null) {
      localGameScreen = this;
      // The online scene 203 is drawn through drawOnline for the current fee index; every other
      // scene lets the ranking view update itself.
      switch (sceneId)
      {
      case 203:
        localGameScreen.drawOnline(rankView.feeIndex);
        break;
      default:
        rankView.updateScreen();
      }
    }
    // In scene 203 the dialog is painted only when drawOnline has set textOnly; in every other
    // scene it is always painted.
    boolean z = true;
    if (isInRankScene()) {
      z = textOnly;
    }
    if (z) {
      MessageDialog.paint(graphics);
    }
    if (rankView != null) {
      // Fee types 1 and 10 draw a back caption, shaded when feeIndex is not 0; type 12 draws a
      // confirm label, and type 11 draws retry and back.
      if (waitingResult) {
        switch (rankView.feeType) {
        case 10:
        case 1:
          SceneMain.setCaptionShade(rankView.feeIndex != 0);
          SceneMain.drawCaption("返回", 240, 320, 40, 16777215, true);
          break;
        case 12:
          SceneMain.drawTextPanel(CanvasState.graphics, "确定");
          break;
        case 11:
          SceneMain.drawTextPanel(CanvasState.graphics, "重试");
          SceneMain.drawRightPanelText(CanvasState.graphics, "返回");
        }
      }
      // Cleared each frame, so the labels only stay visible while drawOnline or showPrompt keep
      // setting the flag.
      waitingResult = false;
    }
  }

  /**
   * Draws image 13 in the bottom-right corner (anchor 40, which is BOTTOM|RIGHT), visible 4 frames
   * out of 7.
   */
  public static void drawCursor() {
    if (frameCount % 7 < 4)
      CanvasState.drawTransformed(imagePack.getImage(13), 240, 320, 40, 
        0);
  }

  /**
   * Both enemy lists are cleared and the level is unfrozen and marked to start again; the current
   * tipIndex then selects the stage offset, background and hud phase.
   */
  private void nextDemoStage()
  {
    LevelManager.clearEnemies(true);
    LevelManager.clearEnemies(false);
    LevelManager.setFrozen(false);
    LevelManager.startPending = true;
    switch (tipIndex) {
    case 0:
      LevelManager.stageOffset = 8;
      BattleScreen.backgroundId = 0;
      BattleScreen.hud.setPhase(1);
      break;
    case 1:
      LevelManager.stageOffset = 18;
      BattleScreen.backgroundId = 2;
      BattleScreen.hud.setPhase(3);
      break;
    case 2:
      LevelManager.stageOffset = 14;
      BattleScreen.backgroundId = 6;
      BattleScreen.hud.setPhase(Entity.PHASE_BEAM);
      break;
    case 3:
      LevelManager.stageOffset = 21;
      BattleScreen.backgroundId = 3;
      BattleScreen.hud.setPhase(3);
      BattleScreen.hud.setPhase(Entity.PHASE_BEAM);
      break;
    // Tip index 4 ends the demo by queuing scene 0; the 40 ticks below still run.
    case 4:
      gotoScene(0);
    }

    // Runs the stage 40 steps before the next frame is drawn.
    for (int i = 0; i < 40; i++)
      stage.tick();
  }

  /**
   * Fee type 12 finishes with success and sets feeType to -1, so whichever of the press and
   * release callbacks arrives first handles it only once; types 11, 10 and 1 open the next fee
   * message.
   */
  public final void onCommitPressed()
  {
    GameScreen localGameScreen = this;
    switch (rankView.feeType)
    {
    default:
      break;
    case 12:
      localGameScreen.handleResult(true, rankView.feeIndex);
      rankView.feeType = -1;
      break;
    case 11:
      rankView.openFeeMessage(1, rankView.feeIndex);
      break;
    case 10:
    case 1:
      rankView.openFeeMessage(5, rankView.feeIndex);
    }
  }

  /**
   * On release, types 11, 10 and 1 close the dialog instead of opening the next message; type 12
   * is handled as on press.
   */
  public final void onCommitReleased()
  {
    GameScreen localGameScreen = this;
    switch (rankView.feeType)
    {
    default:
      break;
    case 12:
      localGameScreen.handleResult(true, rankView.feeIndex);
      rankView.feeType = -1;
      break;
    case 11:
      rankView.closeDialog();
      break;
    case 10:
    case 1:
      rankView.closeDialog();
    }
  }

  /**
   * Draws background 1, image 18 at the bottom left (anchor 36, which is BOTTOM|LEFT), a 60-alpha
   * dark overlay, and frame 3 of sprite group 294, raised by 15 px per step.
   */
  public static void drawIntro(int step)
  {
    BattleScreen.drawBackground(1, false);
    CanvasState.graphics.drawImage(ResourceBank.images.getImage(18), 1, 
      319, 36);
    ImageUtil.fillTiled(0, 0, 240, 320, 0, 60);
    Entity.sheet.getGroup(294);
    Entity.sheet.drawFrame(120, 160 + menuStartY * step / 4, 3, 0, -1, 
      100);
  }

  /**
   * The action is played and flushed only after activation; keys are locked in either case, and
   * scene 120 shows the result.
   */
  public final void startGame()
  {
    if (Billing.activated) {
      CanvasState.playAction((byte)1, 17);
      CanvasState.flush();
    }
    CanvasState.setKeyLock(true);
    gotoScene(120);
  }

  private void openMoreGames()
  {
    // exitDone is cleared before leaving, so scene 125 shows its return prompt until an exit is
    // recorded.
    this.exitDone = false;
    if ("sonyericsson".equals("Samsung")) {
      try {
        requestMoreGamesPage();
      }
      catch (Exception localException1)
      {
      }
      if (this.confirmedExit) {
        this.exitDone = true;
        STA.midlet.notifyDestroyed(); }
      return;
    }
    if ("sonyericsson".equals("sonyericsson")) {
      try {
        requestMoreGamesPage();
      }
      catch (Exception localException2)
      {
        if (this.confirmedExit) {
          this.exitDone = true;
          STA.midlet.notifyDestroyed();
        }
        return;
      }
      this.exitDone = true;
      STA.midlet.notifyDestroyed();
      return;
    }
    try {
      requestMoreGamesPage();
    }
    catch (Exception localException3)
    {
    }
    this.exitDone = true;
    STA.midlet.notifyDestroyed();
  }

  private static void requestMoreGamesPage() throws Exception
  {
    STA.midlet.platformRequest("http://games.example/go/more");
  }

  /**
   * Loads only the stream 7 table of the raw pack; the pack is closed even when loading fails,
   * because the exception is caught first.
   */
  public static void loadStrings()
  {
    BinLoader localBinLoader = BinLoader.open("raw", 0);
    try {
      TextData.load(localBinLoader.getStream(7));
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    localBinLoader.close(true);
  }

  /**
   * Reads five '|' separated tables from the raw pack (streams 1, 3, 4, 5 and 6) into TextData,
   * then builds fresh progress objects, and finally overwrites them from the save records when
   * record 1 shows that a save exists.
   */
  private void loadGameData()
  {
    int i = 0;
    String[] arrayOfString = null;

    BinLoader localBinLoader = BinLoader.open("raw", 0);
    try {
      DataInputStream localDataInputStream = localBinLoader.getStream(1);
      try {
        RecordFile table = new RecordFile();

        table.load(localDataInputStream);
        localDataInputStream.close();

        // The arrays are sized from the row count before parsing, and each table has its own try
        // block. A bad row, for example a byte field above 127 that makes parseByte throw, stops
        // only that table; its earlier rows stay filled and later entries stay null or zero.
        TextData.mainIds = new byte[i = table.count];

        TextData.mainNames = new String[i];

        TextData.mainDescs = new String[i];

        TextData.mainTypes = new byte[i];

        TextData.mainValues = new short[i];

        for (int j = 0; j < i; j++) {
          // For example, the row "3|name|desc|2|150" gives id 3, name "name", description "desc",
          // type 2 and value 150; a row with fewer than five fields throws and ends this table.
          arrayOfString = RecordFile.split(table.getLine(j), "|");

          TextData.mainIds[j] = Byte.parseByte(arrayOfString[0]);

          TextData.mainNames[j] = arrayOfString[1];

          TextData.mainDescs[j] = arrayOfString[2];

          TextData.mainTypes[j] = Byte.parseByte(arrayOfString[3]);

          TextData.mainValues[j] = Short.parseShort(arrayOfString[4]);
        }

      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }

      localDataInputStream = localBinLoader.getStream(3);
      try {
        RecordFile table = new RecordFile();

        table.load(localDataInputStream);
        localDataInputStream.close();

        TextData.subIds = new byte[i = table.count];

        TextData.subKinds = new byte[i];

        TextData.subNames = new String[i];

        TextData.subFlags = new byte[i];

        TextData.subDescs = new String[i];

        TextData.subLevels = new byte[i];

        for (int j = 0; j < i; j++) {
          arrayOfString = RecordFile.split(table.getLine(j), "|");

          TextData.subIds[j] = Byte.parseByte(arrayOfString[0]);

          TextData.subKinds[j] = Byte.parseByte(arrayOfString[1]);

          TextData.subNames[j] = arrayOfString[2];

          TextData.subFlags[j] = Byte.parseByte(arrayOfString[3]);

          TextData.subDescs[j] = arrayOfString[4];

          TextData.subLevels[j] = Byte.parseByte(arrayOfString[5]);
        }

      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
      }

      localDataInputStream = localBinLoader.getStream(4);
      try {
        RecordFile table = new RecordFile();

        table.load(localDataInputStream);
        localDataInputStream.close();

        TextData.itemIds = new byte[i = table.count];

        TextData.itemNames = new String[i];

        TextData.itemKinds = new byte[i];

        TextData.itemDescs = new String[i];

        TextData.itemPrices = new short[i];

        TextData.itemLevels = new byte[i];

        TextData.itemTypes = new byte[i];

        TextData.itemGroups = new byte[i];

        TextData.itemMasks = new byte[i];

        TextData.itemSlots = new byte[i];

        TextData.itemRanks = new byte[i];

        TextData.itemText1 = new String[i];

        TextData.itemText2 = new String[i];

        TextData.itemText3 = new String[i];

        TextData.itemText4 = new String[i];

        for (int j = 0; j < i; j++) {
          arrayOfString = RecordFile.split(table.getLine(j), "|");

          TextData.itemIds[j] = Byte.parseByte(arrayOfString[0]);

          TextData.itemNames[j] = arrayOfString[1];

          TextData.itemKinds[j] = Byte.parseByte(arrayOfString[2]);

          TextData.itemDescs[j] = arrayOfString[3];

          TextData.itemPrices[j] = Short.parseShort(arrayOfString[4]);

          TextData.itemLevels[j] = Byte.parseByte(arrayOfString[5]);

          TextData.itemTypes[j] = Byte.parseByte(arrayOfString[6]);

          TextData.itemGroups[j] = Byte.parseByte(arrayOfString[7]);

          TextData.itemMasks[j] = Byte.parseByte(arrayOfString[8]);

          TextData.itemSlots[j] = Byte.parseByte(arrayOfString[9]);

          TextData.itemRanks[j] = Byte.parseByte(arrayOfString[10]);

          TextData.itemText1[j] = arrayOfString[11];

          TextData.itemText2[j] = arrayOfString[12];

          TextData.itemText3[j] = arrayOfString[13];

          TextData.itemText4[j] = arrayOfString[14];
        }

      }
      catch (Exception localException3)
      {
        localException3.printStackTrace();
      }

      localDataInputStream = localBinLoader.getStream(5);
      try {
        RecordFile table = new RecordFile();

        table.load(localDataInputStream);
        localDataInputStream.close();

        TextData.optionKinds = new byte[i = table.count];

        TextData.optionNames = new String[i];

        for (int j = 0; j < i; j++) {
          arrayOfString = RecordFile.split(table.getLine(j), "|");

          TextData.optionKinds[j] = Byte.parseByte(arrayOfString[0]);

          TextData.optionNames[j] = arrayOfString[1];
        }

      }
      catch (Exception localException4)
      {
        localException4.printStackTrace();
      }

      localDataInputStream = localBinLoader.getStream(6);
      try {
        RecordFile table = new RecordFile();

        table.load(localDataInputStream);
        localDataInputStream.close();

        TextData.tipKinds = new byte[i = table.count];

        TextData.tipTexts = new String[i];

        for (int j = 0; j < i; j++) {
          arrayOfString = RecordFile.split(table.getLine(j), "|");

          TextData.tipKinds[j] = Byte.parseByte(arrayOfString[0]);

          TextData.tipTexts[j] = arrayOfString[1];
        }

      }
      catch (Exception localException5)
      {
        localException5.printStackTrace();
      }

      // Loaded inside the outer try, so a failure here is caught by the outer handler and only
      // skips this last table.
      TextData.load(localBinLoader.getStream(7));
    }
    catch (Exception localException6)
    {
      localException6.printStackTrace();
    }

    // The pack is closed after all the tables, even when the outer block failed.
    localBinLoader.close(true);

    GameScreen localGameScreen = this;
    // Defaults for a game with no save: retry count 0, one object per achievement, task and medal,
    // mission 1, only stage 0 unlocked, every cell at 1, and column 0 marked in both rows.
    Entity.retryCount = 0;

    localGameScreen.achievements = new Achievement[Achievement.count];
    for (i = 0; i < localGameScreen.achievements.length; i++) {
      localGameScreen.achievements[i] = new Achievement(i + 1);
    }
    localGameScreen.unlockedIds = new int[10];
    for (i = 0; i < localGameScreen.unlockedIds.length; i++) {
      localGameScreen.unlockedIds[i] = 0;
    }
    localGameScreen.tasks = new Task[Task.count];
    for (i = 0; i < localGameScreen.tasks.length; i++) {
      localGameScreen.tasks[i] = new Task(i + 1);
    }
    medals = new Medal[Medal.count];
    for (i = 0; i < medals.length; i++) {
      medals[i] = new Medal(i + 1);
    }
    localGameScreen.mission = new Mission(1);
    localGameScreen.bonusUnlocked = new boolean[2];
    localGameScreen.selections = new int[2];
    localGameScreen.upgradeLevels = new int[2];
    localGameScreen.bonusSlots = new int[2];
    localGameScreen.cellStates = new byte[2][3];
    localGameScreen.altCellStates = new byte[2][3];
    localGameScreen.unlockedStages = new boolean[2];
    localGameScreen.unlockedStages[0] = true;
    for (i = 0; i < 2; i++) {
      localGameScreen.upgradeLevels[i] = 0;
      localGameScreen.cellStates[i][0] = 1;
      localGameScreen.cellStates[i][1] = 1;
      localGameScreen.cellStates[i][2] = 1;
      localGameScreen.altCellStates[i][0] = 1;
      localGameScreen.altCellStates[i][1] = 1;
      localGameScreen.altCellStates[i][2] = 1;
    }
    localGameScreen.markedCells = new boolean[2][5];
    for (i = 0; i < 2; i++) {
      localGameScreen.markedCells[i][0] = true;
    }
    localGameScreen = this;
    // Record 1 marks that a save exists; the other offsets hold the saved fields.
    if (CanvasState.getRecord(1, 0) != 0)
    {
      // Each saved field has a base offset, and getRecord's second argument is the element index;
      // a value read as 1 means true for the flag fields.
      SceneMain.soundOn = CanvasState.getRecord(2449, 0) == 1;
      BattleScreen.weaponIndex = CanvasState.getRecord(2468, 0);
      for (i = 0; i < SceneMain.guideFlags.length; i++) {
        // Guide flags are stored inverted: a record value of 0 means the flag is true.
        SceneMain.guideFlags[i] = (CanvasState.getRecord(81, i) == 0);
      }
      for (i = 0; i < localGameScreen.achievements.length; i++) {
        localGameScreen.achievements[i].setUnlocked(CanvasState.getRecord(161, i) == 1);
      }
      for (i = 0; i < localGameScreen.tasks.length; i++) {
        localGameScreen.tasks[i].setDone(CanvasState.getRecord(481, i) == 1);
      }
      for (i = 0; i < medals.length; i++) {
        medals[i].setOpened(CanvasState.getRecord(561, i) == 1);
      }
      for (i = 0; i < medals.length; i++) {
        medals[i].setCleared(CanvasState.getRecord(961, i) == 1);
      }
      localGameScreen.mission = null;
      // The mission is rebuilt from its saved id, then its saved progress is applied.
      localGameScreen.mission = new Mission(CanvasState.getRecord(1361, 0));
      localGameScreen.mission.setProgress(CanvasState.getRecord(1377, 0));
      System.out.println(new StringBuffer().append("Read : mission id = ").append(localGameScreen.mission.getId()).toString());

      LevelManager.money = CanvasState.getRecord(1396, 0);
      rewardScore = CanvasState.getRecord(1460, 0);
      localGameScreen.score = CanvasState.getRecord(1524, 0);
      Entity.points = CanvasState.getRecord(1588, 0);

      for (i = 0; i < localGameScreen.selections.length; i++) {
        localGameScreen.selections[i] = CanvasState.getRecord(1649, i);
      }
      // Two-dimensional fields are stored row by row: element [i][j] uses index i * rowLength + j,
      // so markedCells[1][2] is index 1 * 5 + 2 = 7 under base 1681.
      for (i = 0; i < localGameScreen.markedCells.length; i++) {
        for (int j = 0; j < localGameScreen.markedCells[i].length; j++) {
          localGameScreen.markedCells[i][j] = (CanvasState.getRecord(1681, i * localGameScreen.markedCells[i].length + j) == 1);
        }

      }

      for (i = 0; i < localGameScreen.upgradeLevels.length; i++) {
        localGameScreen.upgradeLevels[i] = CanvasState.getRecord(1841, i);
      }
      for (i = 0; i < localGameScreen.bonusSlots.length; i++) {
        localGameScreen.bonusSlots[i] = CanvasState.getRecord(1873, i);
      }
      for (i = 0; i < localGameScreen.cellStates.length; i++) {
        for (int j = 0; j < localGameScreen.cellStates[i].length; j++) {
          localGameScreen.cellStates[i][j] = ((byte)CanvasState.getRecord(1905, i * localGameScreen.cellStates[i].length + j));
        }

      }

      for (i = 0; i < localGameScreen.altCellStates.length; i++) {
        for (int j = 0; j < localGameScreen.altCellStates[i].length; j++) {
          localGameScreen.altCellStates[i][j] = ((byte)CanvasState.getRecord(2001, i * localGameScreen.altCellStates[i].length + j));
        }

      }

      // Applies the saved side to the hud as soon as it is read.
      localGameScreen.setSelectedSide(CanvasState.getRecord(2097, 0));

      for (i = 0; i < localGameScreen.unlockedStages.length; i++) {
        localGameScreen.unlockedStages[i] = (CanvasState.getRecord(2113, i) == 1);
      }
      for (i = 0; i < localGameScreen.bonusUnlocked.length; i++) {
        localGameScreen.bonusUnlocked[i] = (CanvasState.getRecord(2145, i) == 1);
      }
      for (i = 0; i < SceneMain.slotValues.length; i++) {
        SceneMain.slotValues[i] = ((byte)CanvasState.getRecord(2177, i));
      }
      SceneMain.slotIndex = (byte)CanvasState.getRecord(2241, 0);
      Entity.retryCount = CanvasState.getRecord(2257, 0);
      Entity.bossKills = CanvasState.getRecord(2321, 0);
      Entity.comboRecord = CanvasState.getRecord(2388, 0);
      // Recomputed after the achievements are restored, so the reward sums match the unlocked
      // flags that were just read.
      localGameScreen.recalcRewards();
    }
  }

  /**
   * Writes the same offsets and index layout that loadGameData reads, so any field added or moved
   * must change in both places. Writing 1 to record 1 marks that a save exists, which isActivated
   * reports, and the closing flush commits all the values.
   */
  public final void saveData()
  {
    if (saveLocked) {
      return;
    }
    CanvasState.setValue(1, 1, 0);
    CanvasState.setValue(SceneMain.soundOn ? 1 : 0, 2449, 0);
    CanvasState.setValue(BattleScreen.weaponIndex, 2468, 0);
    for (int i = 0; i < SceneMain.guideFlags.length; i++) {
      // Stored inverted, matching the read in loadGameData.
      CanvasState.setValue(SceneMain.guideFlags[i] ? 0 : 1, 81, i);
    }
    for (int i = 0; i < this.achievements.length; i++) {
      CanvasState.setValue(this.achievements[i].isUnlocked() ? 1 : 0, 161, i);
    }
    for (int i = 0; i < this.tasks.length; i++) {
      CanvasState.setValue(this.tasks[i].isDone() ? 1 : 0, 481, i);
    }
    for (int i = 0; i < medals.length; i++) {
      CanvasState.setValue(medals[i].isOpened() ? 1 : 0, 561, i);
    }
    for (int i = 0; i < medals.length; i++) {
      CanvasState.setValue(medals[i].isCleared() ? 1 : 0, 961, i);
    }
    CanvasState.setValue(this.mission.getId(), 1361, 0);
    CanvasState.setValue(this.mission.getProgress(), 1377, 0);

    CanvasState.setValue(LevelManager.money, 1396, 0);
    CanvasState.setValue(rewardScore, 1460, 0);
    CanvasState.setValue(this.score, 1524, 0);
    CanvasState.setValue(Entity.points, 1588, 0);

    for (int i = 0; i < this.selections.length; i++) {
      CanvasState.setValue(this.selections[i], 1649, i);
    }
    for (int i = 0; i < this.markedCells.length; i++) {
      for (int j = 0; j < this.markedCells[i].length; j++) {
        CanvasState.setValue(this.markedCells[i][j] ? 1 : 0, 1681, i * this.markedCells[i].length + j);
      }

    }

    for (int i = 0; i < this.upgradeLevels.length; i++) {
      CanvasState.setValue(this.upgradeLevels[i], 1841, i);
    }
    for (int i = 0; i < this.bonusSlots.length; i++) {
      CanvasState.setValue(this.bonusSlots[i], 1873, i);
    }
    for (int i = 0; i < this.cellStates.length; i++) {
      for (int j = 0; j < this.cellStates[i].length; j++) {
        CanvasState.setValue(this.cellStates[i][j], 1905, i * this.cellStates[i].length + j);
      }

    }

    for (int i = 0; i < this.altCellStates.length; i++) {
      for (int j = 0; j < this.altCellStates[i].length; j++) {
        CanvasState.setValue(this.altCellStates[i][j], 2001, i * this.altCellStates[i].length + j);
      }

    }

    // The side is saved from the hud's type through getPlayerSide rather than from selectedSide;
    // it is -1 when no hud exists.
    CanvasState.setValue(getPlayerSide(), 2097, 0);
    for (int i = 0; i < this.unlockedStages.length; i++) {
      CanvasState.setValue(this.unlockedStages[i] ? 1 : 0, 2113, i);
    }
    for (int i = 0; i < this.bonusUnlocked.length; i++) {
      CanvasState.setValue(this.bonusUnlocked[i] ? 1 : 0, 2145, i);
    }
    for (int i = 0; i < SceneMain.slotValues.length; i++) {
      CanvasState.setValue(SceneMain.slotValues[i], 2177, i);
    }
    CanvasState.setValue(SceneMain.slotIndex, 2241, 0);
    CanvasState.setValue(Entity.retryCount, 2257, 0);
    CanvasState.setValue(Entity.bossKills, 2321, 0);
    CanvasState.setValue(Entity.comboRecord, 2388, 0);
    CanvasState.flush();
  }

  /**
   * For example, after 2 retries this returns 6 - 2 = 4; it turns negative if retryCount goes
   * above 6.
   */
  public final int getRemainingChances() {
    return 6 - Entity.retryCount;
  }

  /**
   * An empty medal array counts as all cleared.
   */
  public final boolean allStagesCleared() {
    for (int i = 0; i < medals.length; i++) {
      if (!medals[i].isCleared())
        return false;
    }
    return true;
  }

  /**
   * Counts cells equal to 2 in row 1 of both grids; there are only six such cells, so this is true
   * only when every one of them is 2.
   */
  public final boolean hasEnoughTiers() {
    int i = 0;
    for (int j = 0; j < this.cellStates[1].length; j++) {
      if (this.cellStates[1][j] == 2) i++;
      if (this.altCellStates[1][j] == 2) i++;
    }
    System.out.println(new StringBuffer().append("num =============== ").append(i).toString());

    if (i >= 6) {
      return true;
    }
    return false;
  }

  public final void countClear(int amount)
  {
    this.score += 1;
  }

  /**
   * True once saveData has written record 1, that is, when any save exists.
   */
  public final boolean isActivated() {
    if (CanvasState.getRecord(1, 0) != 0) {
      return true;
    }
    return false;
  }

  public final boolean isWeaponOwned(int row, int col)
  {
    return this.markedCells[row][col];
  }

  public final void markWeaponOwned(int row, int col, boolean flag)
  {
    this.markedCells[row][col] = true;
  }

  /**
   * For example, kind 0 with a type-2 reward total of 50 costs 200 + 50 = 250; any other kind
   * starts from 350.
   */
  public final int getBonusCost(int kind)
  {
    return (kind == 0 ? 200 : 350) + this.rewardAttack;
  }

  /**
   * Three base slots plus the extra slots stored for that index.
   */
  public final int getBonusSlotsFor(int index) {
    return 3 + this.bonusSlots[index];
  }

  public final int getCoins()
  {
    return Entity.coins;
  }

  public final void setCoins(int value) {
    Entity.coins = value;
  }

  public final int getHealth()
  {
    return BattleScreen.hud.health;
  }

  public final void setHealth(int value) {
    BattleScreen.hud.health = value;
  }

  /**
   * Base price 300 for kind 1 and 150 otherwise, raised by the percentages in
   * SceneHost.upgradeRates for each level reached. For example, kind 0 at level 2 with rates 10
   * and 20 costs 150 * (30 + 100) / 100 = 195; level 0 keeps the base price.
   */
  public final int getItemPrice(int kind)
  {
    int baseValue = kind == 1 ? 300 : 150;
    int level;
    int total;
    if ((level = this.upgradeLevels[kind]) <= 0) {
      total = 0;
    } else {
      int sum = 0;
      for (int i = 0; i < level; i++) {
        sum += SceneHost.upgradeRates[i];
      }
      total = sum;
    }
    return baseValue * (total + 100) / 100;
  }

  // Special gauge granted when a stage unlocks special A or B: grows with the stage.
  public final int getReward(int stage)
  {
    // For example, stage 0 gives 100 and stage 3 gives 250.
    return 100 + 50 * stage;
  }

  /**
   * Level cap: 8 for kind 0 and 10 for every other kind.
   */
  public final int getMaxUpgradeLevel(int kind)
  {
    if (kind == 0) return 8;
    return 10;
  }

  /**
   * -1 without a hud, 1 when the hud's typeId is 1, and 0 for any other typeId.
   */
  public final int getPlayerSide()
  {
    if (BattleScreen.hud == null) {
      return -1;
    }
    if (BattleScreen.hud.typeId == 1) {
      return 1;
    }
    return 0;
  }

  /**
   * Side 1 sets hud side 1 and any other value sets hud side 2; without a hud only the field
   * changes.
   */
  public final void setSelectedSide(int side)
  {
    this.selectedSide = side;
    if (BattleScreen.hud != null)
      BattleScreen.hud.setSide(this.selectedSide == 1 ? 1 : 2);
  }

  public final boolean isStageUnlocked(int index)
  {
    return this.unlockedStages[index];
  }

  public final void setStageUnlocked(int index, boolean flag) {
    this.unlockedStages[1] = true;
  }

  public final int getScore() {
    return Entity.points;
  }

  public final void setScore(int value) {
    Entity.points = value;
  }

  public final int getMoney() {
    return LevelManager.money;
  }

  public final void addMoney(int amount) {
    LevelManager.money += amount;
  }

  public final int getSelection(int index) {
    return this.selections[index];
  }

  /**
   * Index 0 changes the hud phase only when the hud's typeId is 2, and index 1 only when it is 1,
   * so only the selection for the current side is applied live. There is no null check, so a hud
   * must exist.
   */
  public final void setSelection(int index, int value)
  {
    this.selections[index] = value;
    switch (index) {
    case 0:
      if (BattleScreen.hud.typeId == 2)
        BattleScreen.hud.setPhase(value);
      break;
    case 1:
      if (BattleScreen.hud.typeId == 1)
        BattleScreen.hud.setPhase(value);
    }
  }

  /**
   * The label is looked up with the stored selection, so a selection outside labelNames throws.
   */
  public final String getName(int index)
  {
    return ResourceBank.labelNames[this.selections[index]];
  }

  public final int getUpgradeLevel(int index) {
    return this.upgradeLevels[index];
  }

  public final int getBonusSlot(int index) {
    return this.bonusSlots[index];
  }

  /**
   * Same pattern as setSelection, but it applies the value as the hud level and returns safely
   * when no hud exists.
   */
  public final void setUpgradeLevel(int index, int value) {
    this.upgradeLevels[index] = value;
    if (BattleScreen.hud == null) {
      return;
    }
    switch (index) {
    case 0:
      if (BattleScreen.hud.typeId == 2)
        BattleScreen.hud.setLevel(value);
      break;
    case 1:
      if (BattleScreen.hud.typeId == 1)
        BattleScreen.hud.setLevel(value);
    }
  }

  public final void setBonusSlot(int index, int value) {
    this.bonusSlots[index] = value;
    if (BattleScreen.hud == null) {
      return;
    }
  }

  public final byte getCellState(int row, int col) {
    return this.cellStates[row][col];
  }

  public final byte getAltCellState(int row, int col) {
    return this.altCellStates[row][col];
  }

  public final void setCellState(int row, int col, byte value) {
    this.cellStates[row][col] = value;
  }

  public final void setAltCellState(int row, int col, byte value) {
    this.altCellStates[row][col] = value;
  }

  public final int getSessionCount() {
    return sessionCount;
  }

  public final Achievement[] getAchievements() {
    return this.achievements;
  }

  public final int[] getUnlockedIds() {
    return this.unlockedIds;
  }

  /**
   * Counts cells equal to 2 across both grids, at most 2 * 3 * 2 = 12; achievements 12, 13 and 16
   * need 4, 6 and 12.
   */
  private int countSpecialCells()
  {
    int num = 0;
    for (int i = 0; i < this.cellStates.length; i++) {
      for (int j = 0; j < this.cellStates[i].length; j++) {
        if (this.cellStates[i][j] == 2) num++;
      }

    }

    for (int i = 0; i < this.altCellStates.length; i++) {
      for (int j = 0; j < this.altCellStates[i].length; j++) {
        if (this.altCellStates[i][j] == 2) num++;
      }

    }

    return num;
  }

  /**
   * At most 2 * 5 = 10 marks, so achievement 15 needs every cell marked.
   */
  private int countMarkedCells() {
    int count = 0;
    for (int r = 0; r < this.markedCells.length; r++) {
      for (int c = 0; c < this.markedCells[r].length; c++)
        if (this.markedCells[r][c]) count++;
    }
    return count;
  }

  // Sums the rewards of all unlocked achievements by reward type.
  private void recalcRewards()
  {
    // All sums are zeroed first, so repeated calls do not add up twice; reward types outside 1 to
    // 7 are ignored.
    this.rewardAttack = 0;
    this.rewardGroupTime = 0;
    this.rewardCase5 = 0;
    this.attackCount = 0;
    this.rewardCase6 = 0;
    this.rewardPropTime = 0;
    this.rewardCase7 = 0;
    for (int i = 0; i < this.achievements.length; i++) {
      if (this.achievements[i].isUnlocked()) {
        int rewardType = this.achievements[i].getReward().getType();
        int amount = this.achievements[i].getReward().getAmount();
        switch (rewardType) {
        case 1:
          this.attackCount += amount;
          break;
        case 2:
          this.rewardAttack += amount;
          break;
        case 3:
          this.rewardPropTime += amount;
          break;
        case 4:
          this.rewardGroupTime += amount;
          break;
        case 5:
          this.rewardCase5 += amount;
          break;
        case 6:
          this.rewardCase6 += amount;
          break;
        case 7:
          this.rewardCase7 += amount;
        }

      }

    }
  }

  public final int getRewardCase6()
  {
    return this.rewardCase6;
  }

  /**
   * Checks every achievement that is still locked, using its id as the condition code. Newly met
   * ones are recorded in unlockedIds in order and marked unlocked, and type-1 rewards are added to
   * the points at once. Returns true and opens dialog 13 when at least one was unlocked.
   */
  public final boolean unlockAchievements() {
    for (int i = 0; i < this.unlockedIds.length; i++)
      this.unlockedIds[i] = 0;
    int newCount = 0;
    for (int i = 0; i < this.achievements.length; i++) {
      if (this.achievements[i].isUnlocked()) {
        continue;
      }
      int condType = this.achievements[i].getId();

      boolean ok = false;
      switch (condType) {
      case 1:
        ok = allStagesCleared();
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        {
          // Ids 2 to 6 map to medal groups 1 to 5 (id - 1); a group is complete when none of its
          // medals is uncleared, so a group with no medals counts as complete.
          int grp = condType - 2 + 1;
          boolean all = true;
          for (int j = 0; j < medals.length; j++)
            if ((medals[j].getGroup() == grp) && (!medals[j].isCleared()))
            {
              all = false;
              break;
            }
          ok = all;
          break;
        }
      case 7:
        // Strictly more than 5,000,000; achievement 17 in the same way needs more than 10,000,000.
        ok = LevelManager.money > 5000000;
        break;
      case 8:
        ok = Entity.bossKills >= 10;
        break;
      case 9:
        ok = this.score >= 10;
        break;
      case 10:
        ok = this.score >= 25;
        break;
      case 11:
        ok = Entity.comboRecord >= 30;
        break;
      case 12:
        ok = countSpecialCells() >= 4;
        break;
      case 13:
        ok = countSpecialCells() >= 6;
        break;
      case 14:
        ok = this.unlockedStages[1];
        break;
      case 15:
        ok = countMarkedCells() >= 10;
        break;
      case 16:
        ok = countSpecialCells() >= 12;
        break;
      case 17:
        ok = LevelManager.money > 10000000;
        break;
      case 18:
        ok = Entity.points >= 1000;
        break;
      case 19:
        ok = rewardScore >= 10000;
        break;
      case 20:
        ok = Entity.reviveCount >= 10;
        break;
      default:
        break;
      }
      if (ok) {
        this.unlockedIds[newCount] = this.achievements[i].getId();
        this.achievements[i].setUnlocked(true);
        if (this.achievements[i].getReward().getType() == 1) {
          int total = Entity.points + this.achievements[i].getReward().getAmount();
          Entity.points = total;
        }
        newCount++;
      }
    }
    // The count is rebuilt from the non-zero slots, so the dialog lists only this call's unlocks.
    SceneMain.unlockCount = 0;
    if (newCount == 0) {
      return false;
    }
    recalcRewards();
    SceneMain.unlockScroll = 0;
    SceneMain.unlockCursor = 0;
    for (int i = 0; i < this.unlockedIds.length; i++) {
      if (this.unlockedIds[i] > 0) SceneMain.unlockCount += 1;
    }
    MessageDialog.showing = true;
    MessageDialog.showOptions(13, 240, 210, ResourceBank.getText(2), null);
    return true;
  }

  private static int countMedals()
  {
    int i = 0;
    for (int j = 0; j < medals.length; j++) {
      if (medals[j].isCleared()) i++;
    }
    return i;
  }

  private static int countMedalsOfGroup(int grp)
  {
    int i = 0;
    for (int j = 0; j < medals.length; j++) {
      if ((medals[j].getGroup() == grp) && 
        (medals[j].isCleared())) i++;
    }
    return i;
  }

  /**
   * Progress text for each condition, with the same targets as unlockAchievements. Money is shown
   * in units of 10,000: for example, 1,234,567 shows as "123/500". Condition 14 shows fixed text
   * and unknown codes give an empty string.
   */
  public final String formatProgress(int condType)
  {
    String str = "";
    switch (condType) {
    case 1:
      str = new StringBuffer().append(countMedals()).append("/").append(medals.length).toString();
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      str = new StringBuffer().append(countMedalsOfGroup(condType - 2 + 1)).append("/5").toString();
      break;
    case 7:
      str = new StringBuffer().append(LevelManager.money / 10000).append("/500").toString();
      break;
    case 8:
      str = new StringBuffer().append(Entity.bossKills).append("/10").toString();
      break;
    case 9:
      str = new StringBuffer().append(this.score).append("/10").toString();
      break;
    case 10:
      str = new StringBuffer().append(this.score).append("/25").toString();
      break;
    case 11:
      str = new StringBuffer().append(Entity.comboRecord).append("/30").toString();
      break;
    case 12:
      str = new StringBuffer().append(countSpecialCells()).append("/4").toString();
      break;
    case 13:
      str = new StringBuffer().append(countSpecialCells()).append("/6").toString();
      break;
    case 14:
      str = "未激活";
      break;
    case 15:
      str = new StringBuffer().append(countMarkedCells()).append("/10").toString();
      break;
    case 16:
      str = new StringBuffer().append(countSpecialCells()).append("/12").toString();
      break;
    case 17:
      str = new StringBuffer().append(LevelManager.money / 10000).append("/1000").toString();
      break;
    case 18:
      str = new StringBuffer().append(Entity.points).append("/1000").toString();
      break;
    case 19:
      str = new StringBuffer().append(rewardScore).append("/10000").toString();
      break;
    case 20:
      str = new StringBuffer().append(Entity.reviveCount).append("/10").toString();
      break;
    }
    return str;
  }

  public final Mission getMission()
  {
    return this.mission;
  }

  /**
   * Stops at the last mission id (Mission.count); otherwise it moves to the next id with progress
   * reset to 0.
   */
  public final void upgradeMission()
  {
    int id;
    if ((id = this.mission.getId()) >= Mission.count)
      return;
    this.mission = null;
    this.mission = new Mission(id + 1);
    this.mission.setProgress(0);
  }

  public final Medal[] getStages()
  {
    return medals;
  }

  public final int getStageIndex()
  {
    return LevelManager.stageIndex;
  }

  public final void setStageIndex(int value)
  {
    LevelManager.stageIndex = value;
  }

  /**
   * The music is chosen from the stage index before the battle scene is queued.
   */
  public final void enterBattle()
  {
    playStageBgm(LevelManager.stageIndex);
    gotoScene(6);
  }

  /**
   * Unlocks keys, resets the level, clears the frame caches and starts the level for the current
   * stage. It then draws the 22 effect and body groups of the current side, the background and the
   * extra frames at (1239, 1319), outside the 240x320 area this class draws in, so nothing appears
   * on screen. Finally it resets layer cache 5.
   */
  public final void prepareBattle() {
    CanvasState.setKeyLock(false);
    BattleScreen.resetLevel();
    GroupFrame.clearAll(false);
    LevelManager.startLevel(LevelManager.stageIndex);
    BattleScreen.deactivate();
    GroupFrame.clearCache(6, false);
    for (int i = 0; i < 22; i++) {
      Entity.sheet.getGroup((getPlayerSide() == 1 ? Entity.EFFECTS_SIDE1 : Entity.EFFECTS_SIDE2) + i);
      Entity.sheet.drawFrame(1239, 1319, 33, 0, -1, 100);
      Entity.sheet.getGroup((getPlayerSide() == 1 ? Entity.BODY_SIDE1 : Entity.BODY_SIDE2) + i);
      Entity.sheet.drawFrame(1239, 1319, 33, 0, -1, 100);
    }

    BattleScreen.drawBackground(BattleScreen.backgroundId, false);
    for (int i = 0; i < Entity.extraFrameCount; i++) {
      Entity.sheet.getGroup(Entity.extraFrameStart + i);
      Entity.sheet.drawFrame(1239, 1319, 3, 0);
    }
    clearLayers();
  }

  /**
   * Gathers the level's sprite ids without duplicates, loads atlas caches 0 and 2, spawns and runs
   * each kind once through spawnLevelUnits, then clears the spawned enemies and deactivates the
   * caches.
   */
  public final void loadLevelSprites() {
    setupBoardLayers();

    GroupFrame.clearCache(8, false);
    pendingCount = 0;
    for (int i = 0; i < pendingIds.length; i++) {
      pendingIds[i] = -1;
    }
    for (int i = 0; i < SpriteTable.ids.length; i++) {
      addUniqueId(SpriteTable.getId(i));
      // Sprite 71 always brings 72 and 73 with it, which spawnLevelUnits then runs for 20 frames.
      if (SpriteTable.getId(i) == 71) {
        addUniqueId(72);
        addUniqueId(73);
      }
    }

    loadAtlasA();

    for (int i = 0; i < pendingCount; i++) {
      spawnLevelUnits(pendingIds[i]);
    }
    unloadAtlas();
  }

  /**
   * Runs Entity.warmupSteps hud ticks and warm-up frames at the off-screen point, loads group 6
   * and plays sound 0 for mission ids 0 and 1, then locks keys.
   */
  public final void startLevel()
  {
    Entity.initLevel();
    for (int i = 0; i < Entity.warmupSteps; i++) {
      BattleScreen.hud.tick();
      Entity.warmUpFrames(1239, 1319);
    }
    switch (this.mission.getId()) {
    case 0:
    case 1:
      ResourceBank.loadGroup(6);
      ResourceBank.soundBank.playSound(0);
    }

    CanvasState.setKeyLock(true);
  }

  /**
   * Linear search keeps the ids unique and in their first-seen order.
   */
  private static void addUniqueId(int id) {
    for (int i = 0; i < pendingCount; i++) {
      if (pendingIds[i] == id) return;
    }
    pendingIds[pendingCount] = id;
    pendingCount += 1;
  }

  /**
   * Cache 5 is cleared, reloaded and filled with -1 at 100; setupBoardLayers does the same for
   * cache 7 and then deactivates it.
   */
  private static void clearLayers() {
    GroupFrame.clearCache(5, false);
    GroupFrame.loadCache(5);
    GroupFrame.fillCache(5, (byte)-1, 100);
  }

  private static void setupBoardLayers() {
    GroupFrame.clearCache(7, false);
    GroupFrame.loadCache(7);
    GroupFrame.fillCache(7, (byte)-1, 100);
    GroupFrame.getCache(7).setActive(false);
  }

  private static void loadAtlasA() {
    GroupFrame.clearCache(0, false);
    GroupFrame.loadCache(0);
    GroupFrame.clearCache(2, false);
    GroupFrame.loadCache(2);
  }

  /**
   * Kinds 9 and 29 first fetch their pair of images from cache 2. The kind is then added as an
   * enemy, taken from the last slot of LevelManager.enemies, and placed at the screen centre.
   */
  private static void spawnLevelUnits(int kind)
  {
    switch (kind) {
    case 9:
      GroupFrame.getCache(2).getImage(2);
      GroupFrame.getCache(2).getImage(3);
      break;
    case 29:
      GroupFrame.getCache(2).getImage(0);
      GroupFrame.getCache(2).getImage(1);
    }

    LevelManager.addEnemy(kind);

    Entity spawned = LevelManager.enemies[(LevelManager.enemies.length - 1)];

    spawned.setPosition(120, 160);

    // Kind 2 draws and ticks 12 frames. Kind 3 runs two passes, the second in phase 1, each of 12
    // frames, or 20 for type ids 71 to 73. Other kinds are only added.
    switch (Entity.getKind(spawned.typeId)) {
    case 2:
      for (int i = 0; i < 12; i++) {
        spawned.drawFrame((byte)-1, 100, false);
        spawned.tick();
      }
      return;
    case 3:
      for (int i = 0; i < 2; i++) {
        if (i == 1)
          spawned.setPhase(1);
        int count = 12;
        switch (spawned.typeId) {
        case 71:
        case 72:
        case 73:
          count = 20;
        }

        for (int j = 0; j < count; j++) {
          spawned.drawFrame((byte)-1, 100, false);

          spawned.tick();
        }

      }

      break;
    }
  }

  /**
   * Removes both enemy lists and deactivates caches 2, 0 and 5, which loadAtlasA and clearLayers
   * had loaded.
   */
  private static void unloadAtlas() {
    LevelManager.clearEnemies(false);
    LevelManager.clearEnemies(true);
    GroupFrame.getCache(2).setActive(false);
    GroupFrame.getCache(0).setActive(false);
    GroupFrame.getCache(5).setActive(false);
  }

  public final Task[] getTasks() {
    return this.tasks;
  }

  public final void renderBattle()
  {
    stage.render();
  }

  /**
   * The argument is one-based: 3 stores stageIndex 2. Battle state 1 is requested before scene 80
   * is queued and the sound is stopped.
   */
  public final void startLevelAt(int value)
  {
    stage.requestState(1);
    LevelManager.stageIndex = (value - 1);
    gotoScene(80);
    SoundManager.stopAll();
  }

  /**
   * y is the hud's vertical centre: top = y - height / 2. A strong round moves 4 px per step
   * instead of 2. Side 1 maps to hud side 1 and any other side to 2. Scene 88 also switches the
   * hud's stage mode, and its defense mode when strong.
   */
  public final void startBattleRound(int x, int y, int side, int level, boolean strong, boolean fast, int weapon)
  {
    GameScreen.fastMode = fast;
    int top = y - BattleScreen.hud.getHeight() / 2;
    Entity.moveStep = (strong ? 4 : 2);
    BattleScreen.hud.setLevel(level);
    BattleScreen.hud.setSide(side == 1 ? 1 : 2);
    BattleScreen.hud.setPosition(x, top);
    BattleScreen.hud.setPhase(weapon);
    if (fast)
      LevelManager.setFast(true);
    if (sceneId == 88) {
      BattleScreen.hud.setStageMode(1);
      if (strong)
        BattleScreen.hud.setDefenseMode(1);
    }
    BattleScreen.hud.drawFrame((byte)-1, 100, fast);
    // needsClear is set by every paint, so the hud frame is reset once per painted frame, at the
    // first round drawn after it.
    if (needsClear) {
      BattleScreen.hud.resetFrame();
      if (needsClear)
        needsClear = false;
    }
    // Fast rounds make the hud invincible and run one level update and sort.
    if (fast) {
      BattleScreen.hud.setInvincible(true);
      LevelManager.update();
      LevelManager.sort();
    }
    GameScreen.fastMode = true;
  }

  public final int getFrameHeight()
  {
    return BattleScreen.hud.getHeight();
  }

  /**
   * Twice the spread, computed with a one-bit shift.
   */
  public final int getDoubleSpread()
  {
    return Entity.spread << 1;
  }

  /**
   * Adds the type-2 reward of every achievement whether it is unlocked or not, unlike
   * recalcRewards, which counts only unlocked ones.
   */
  public final int sumAttackReward() {
    int total = 0;
    for (int i = 0; i < this.achievements.length; i++) {
      if (this.achievements[i].getReward().getType() == 2) {
        total += this.achievements[i].getReward().getAmount();
      }
    }
    return total;
  }

  /**
   * The zero-based index is made one-based, and the music comes from the group of the medal at the
   * original index: groups 1 to 5 play -15 to -19. Stage 11 is forced to -15 and stage 15 to -18,
   * and no music change happens when the group is outside 1 to 5.
   */
  public static void playStageBgm(int stageIndex)
  {
    stageIndex++;

    int snd = -1;
    switch (medals[(stageIndex - 1)].getGroup()) {
    case 1:
      snd = -15;
      break;
    case 2:
      snd = -16;
      break;
    case 3:
      snd = -17;
      break;
    case 4:
      snd = -18;
      break;
    case 5:
      snd = -19;
    }

    if (stageIndex == 11)
      snd = -15;
    else if (stageIndex == 15) {
      snd = -18;
    }
    if (snd != -1)
      SoundManager.playLoop(snd);
  }

  /**
   * The sound is chosen by a fixed table over one-based stage numbers: for example, index 8
   * becomes stage 9 and plays -5. Stages missing from the table play nothing.
   */
  public static void playStageSfx(int stageIndex)
  {
    stageIndex++;

    int sound = -1;
    switch (stageIndex) {
    case 1:
    case 2:
    case 5:
    case 8:
    case 13:
    case 20:
    case 23:
    case 25:
      sound = -3;
      break;
    case 3:
    case 4:
    case 7:
    case 10:
    case 12:
    case 18:
    case 21:
    case 22:
      sound = -4;
      break;
    case 9:
    case 14:
    case 24:
      sound = -5;
    }

    if (sound != -1)
      SoundManager.playLoop(sound);
  }

  public final void stopPlayer() {
    BattleScreen.hud.setDirection(0);
  }

  public final int getGameMode() {
    return gameMode;
  }

  public final void setLeftText(String text)
  {
    SceneMain.drawTextPanel(CanvasState.graphics, text);
  }

  public final void setRightText(String text) {
    SceneMain.drawRightPanelText(CanvasState.graphics, text);
  }

  public final void setKeyLock(boolean flag) {
    CanvasState.setKeyLock(flag);
  }

  public final void gotoMainMenu()
  {
    gotoScene(85);
  }

  /**
   * The story flag is consumed the first time, sending the player to scene 91; later calls go to
   * scene 105. Keys are locked in both cases.
   */
  public final void continueFromStory()
  {
    if (SceneMain.showStory) {
      SceneMain.showStory = false;
      gotoScene(91);
    } else {
      gotoScene(105);
    }
    CanvasState.setKeyLock(true);
  }

  /**
   * Finishes a fee or prompt result by code. Most branches set sceneId directly instead of calling
   * gotoScene, so the battle resumes without the scene exit and enter work. Code 0 continues or
   * ends a stage, code 1 grants points, code 2 revives the player, and code 3 unlocks stage 1.
   */
  public final void handleResult(boolean ok, int code)
  {
    boolean success = ok;
    CanvasState.setKeyLock(true);
    if (success) {
      pauseGame();
    }
    switch (code) {
    case 0:
      // On success: mission 2 saves and resumes the battle as revived; mission 1 past stage 0
      // saves and advances the stage. Otherwise the save is unlocked and written, and battle state
      // 4 plays the outro with an ally hud at the bottom centre.
      if (success) {
        if (isMissionDone()) {
          saveData();
          sceneId = 6;
          BattleScreen.state = 1;
          Entity.revived = true;
          playStageBgm(LevelManager.stageIndex);
          return;
        }
        if (hasPendingTask()) {
          freeRun = false;
          saveData();
          sceneId = 6;
          BattleScreen.state = 1;
          LevelManager.advanceStage();
          return;
        }
        saveLocked = false;
        saveData();
        returnLock = true;
        outroTimer = 0;
        BattleScreen.state = 4;
        sceneId = 6;
        BattleScreen.allyHud = new Entity(1);
        BattleScreen.allyHud.setPosition(120, 320);
        BattleScreen.allyHud.setVisible(true);
        playStageSfx(LevelManager.stageIndex);
        return;
      }
      // On failure: mission 2 goes to scene 99; a trial-locked game sets retryCount to 2, enables
      // the free run and advances. Otherwise the failure is counted and retryCount 1 is written
      // straight to record 2257 and flushed.
      if (isMissionDone()) {
        sceneId = 6;
        BattleScreen.state = 1;
        promptActive = false;
        waitingResult = false;
        gotoScene(99);
        return;
      }
      if (isTrialLocked()) {
        Entity.retryCount = 2;
        freeRun = true;
        promptActive = false;
        waitingResult = false;
        sceneId = 6;
        BattleScreen.state = 1;
        LevelManager.advanceStage();
        return;
      }
      promptActive = false;
      waitingResult = false;
      failCount += 1;
      idleCounter = 0;
      Entity.retryCount = 1;
      CanvasState.setValue(1, 2257, 0);
      CanvasState.flush();
      return;
    case 1:
      SoundManager.playLoop(-1);
      // Returns to the scene that was current before the last change. Success adds 200 and then
      // 10,000 points, 10,200 in all, and saves.
      sceneId = prevSceneId;
      if (success) {
        Entity.points += 200;
        int total = Entity.points + 10000;
        Entity.points = total;
        saveData();
        return;
      }
      break;
    // The stage sound is started in both cases; success also revives the player with a 200-point
    // bonus and saves, and failure goes to scene 99.
    case 2:
      playStageSfx(LevelManager.stageIndex);
      if (success) {
        playStageSfx(LevelManager.stageIndex);
        Entity.points += 200;
        revivePlayer();
        saveData();
        return;
      }

      gotoScene(99);
      return;
    // Success adds 200 points and unlocks stage 1; failure sets sceneMain's side index to 1. Both
    // then queue scene 88.
    case 3:
      if (success) {
        Entity.points += 200;
        this.unlockedStages[1] = true;
        saveData();
      }
      else
      {
        sceneMain.sideIndex = 1;
      }
      gotoScene(88);
      break;
    }
  }

  public final boolean isBonusUnlocked(int index) {
    return this.bonusUnlocked[index];
  }

  /**
   * Resumes the battle directly, counts the revive for achievement 20, restores and recentres the
   * hud, removes the effects that are not persistent, and reapplies the current weapon. The weapon
   * record is written and flushed only when it changed.
   */
  public static void revivePlayer() {
    sceneId = 6;
    Entity.revived = true;
    Entity.reviveCount++;

    BattleScreen.hud.revive();
    BattleScreen.hud.clearEffects();
    BattleScreen.hud.resetPosition();

    LevelManager.removeNonPersistentEffects();

    BattleScreen.hud.setState(4);

    BattleScreen.hud.setPhase(BattleScreen.weaponIndex);
    if (BattleScreen.weaponIndex != CanvasState.getRecord(2468, 0)) {
      CanvasState.setValue(BattleScreen.weaponIndex, 2468, 0);
      CanvasState.flush();
    }
  }

  public final void goHome()
  {
    gotoScene(2);
  }

  public final void onOpponentChosen()
  {
    rankView.confirmChallenge();
  }

  public final void finishUpload(int action) {
    sceneMain.resetDialog();
  }

  public final int getSceneId() {
    return sceneId;
  }

  /**
   * The ranking view paints first. If the UI images are not loaded yet, loading starts and this
   * frame draws nothing more. Code 1 shows loading text, code 2 a paged list of 10 rows, and code
   * 3 a centred plain list.
   */
  public final void drawRanking(int code, String text)
  {
    rankView.paintRanking(code);
    if (ResourceBank.uiImages == null) {
      ResourceBank.loadUi(-1);

      return;
    }

    SceneMain.drawBackground(CanvasState.graphics);

    sceneMain.drawTitle(CanvasState.graphics, 18);

    switch (code) {
    case 1:
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "正在获取积分...", 120, 160, 17, 16777215, 12927);
      return;
    case 2:
      Graphics g = CanvasState.graphics;
      if (rankView.rankLines.length <= 0) {
        ChallengeScreen.drawOutlinedText(CanvasState.graphics, "无积分数据", 120, 160, 17, 16777215, 12927);
        break;
      }
      SceneMain.fillShade(g, 0, 70, 240, 215, 0, 60);

      g.setColor(65535);

      g.fillRect(0, 70, 240, 1);
      g.fillRect(0, 284, 240, 1);

      // '8' or down scrolls only while more rows remain below the 10 shown; '2' or up scrolls only
      // while the offset is above 0.
      switch (CanvasState.pressedKey) {
      case 56:
      case -2:
        if (rankView.rankOffset + 10 < rankView.rankLines.length)
          rankView.rankOffset = CanvasState.nextIndex(rankView.rankOffset, rankView.rankLines.length, false);
        break;
      case 50:
      case -1:
        if (rankView.rankOffset > 0) {
          rankView.rankOffset = CanvasState.prevIndex(rankView.rankOffset, rankView.rankLines.length, false);
        }
        break;
      }
      int start = 80;
      // For example, with 40 lines at offset 10 the thumb starts at 80 + 10 * 215 / 40 = 133 and
      // is 2150 / 40 = 53 px high; with 10 lines or fewer no bar is drawn.
      if (10 < rankView.rankLines.length) {
        CanvasState.graphics.setColor(9546);

        CanvasState.graphics.drawRect(220, 80, 2, 215);

        CanvasState.graphics.setColor(745597);

        CanvasState.graphics.fillRect(221, 80, 1, 215);

        CanvasState.graphics.setColor(4848122);

        CanvasState.graphics.fillRect(221, 80 + rankView.rankOffset * 215 / rankView.rankLines.length, 1, 2150 / rankView.rankLines.length);
      }

      CanvasState.graphics.setColor(16777215);

      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "排名", 15, 50, 20, 16776960, 6693888);

      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "分数", 105, 50, 24, 16776960, 6693888);

      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "QQ昵称", 135, 50, 20, 16776960, 6693888);

      // Each line is "score|name". A line with no '|' after its first character draws nothing but
      // still uses its 20 px row, and names wider than 90 px are cut to 4 characters plus "...".
      for (int i = rankView.rankOffset; (i < rankView.rankOffset + 10) && (i < rankView.rankLines.length); i++) {
        int separator;
        if ((separator = rankView.rankLines[i].indexOf("|")) > 0)
        {
          ChallengeScreen.drawOutlinedText(CanvasState.graphics, new StringBuffer().append("").append(i + 1).toString(), 15, start, 
            20, 16777215, 12927);

          ChallengeScreen.drawOutlinedText(CanvasState.graphics, rankView.rankLines[i].substring(0, separator), 105, start, 24, 16777215, 12927);

          String str;
          if (TextUtil.stringWidth(str = rankView.rankLines[i].substring(separator + 1, rankView.rankLines[i].length()), false) > 90) {
            str = new StringBuffer().append(str.substring(0, 4)).append("...").toString();
          }
          ChallengeScreen.drawOutlinedText(CanvasState.graphics, str, 135, start, 20, 16777215, 12927);
        }

        start += 20;
      }
      return;
    case 3:
      // The list is centred around y 160: 6 lines give top 160 - 60 = 100 and a height of 220.
      int top = 160 - rankView.rankLines.length * 20 / 2;
      drawRankList(120, top, 230, 320 - top, 17, 16777215, 12927);
      break;
    }
  }

  /**
   * Shows h / 20 rows: for example, h 220 shows 11 rows, so 6 lines need no scroll bar; 20 lines
   * give top -40, h 360 and 18 rows, so the bar is drawn. Each line is centred at x 120.
   */
  private static void drawRankList(int x, int top, int w, int h, int anchor, int color, int outline)
  {
    int lineCount = h / 20;
    switch (CanvasState.pressedKey)
    {
    case -2:
    case 56:
      if (rankView.rankOffset + lineCount < rankView.rankLines.length)
      {
        rankView.rankOffset = CanvasState.nextIndex(rankView.rankOffset, rankView.rankLines.length, false);
      }
      break;
    case 50:
    case -1:
      if (rankView.rankOffset > 0) {
        rankView.rankOffset = CanvasState.prevIndex(rankView.rankOffset, rankView.rankLines.length, false);
      }
    }

    int scrollBarH = h;

    int startY = top;

    if (lineCount < rankView.rankLines.length) {
      CanvasState.graphics.setColor(9546);

      CanvasState.graphics.drawRect(230, top, 2, scrollBarH);

      CanvasState.graphics.setColor(745597);

      CanvasState.graphics.fillRect(231, top, 1, scrollBarH);

      CanvasState.graphics.setColor(4848122);

      // The thumb's position and height scale the offset and the visible row count to the bar
      // height.
      CanvasState.graphics.fillRect(231, top + rankView.rankOffset * scrollBarH / rankView.rankLines.length, 1, lineCount * scrollBarH / rankView.rankLines.length);
    }

    CanvasState.graphics.setColor(16777215);

    for (int i = rankView.rankOffset; (i < rankView.rankOffset + lineCount) && (i < rankView.rankLines.length); i++) {
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, rankView.rankLines[i], 120, startY, 17, color, 12927);

      startY += 20;
    }
  }

  /**
   * Stores the message and forces drawOnline to measure its height again. Fee indexes 0 and 3
   * return here because drawOnline draws their text itself; for the others the dialog is opened
   * with confirm and back labels only for fee types 10 and 11.
   */
  public final void showFee(int feeType, int feeIndex, String msg)
  {
    currentText = msg;
    cachedTextHeight = -1;
    rankView.layoutMessage(240, 320, msg);

    switch (feeIndex) {
    case 0:
    case 3:
      return;
    }
    int dialogY = 320 - (feeIndex == 0 ? 190 : 160);
    switch (feeType) {
    case 1:
      MessageDialog.showDetail(18, msg, 200, dialogY, null, null);
      break;
    case 5:
      MessageDialog.showDetail(18, msg, 200, dialogY, null, null);
      break;
    case 10:
      MessageDialog.showDetail(18, msg, 200, dialogY, "确定", "返回");
      break;
    case 11:
      MessageDialog.showDetail(18, msg, 200, dialogY, "确定", "返回");
      break;
    case 12:
      MessageDialog.showDetail(18, msg, 200, dialogY, null, null);
    }
  }

  /**
   * Lets the ranking view update for the fee type, then draws the online screen for the given
   * index.
   */
  public final void updateFee(int feeType, int feeIndex, String text)
  {
    rankView.paintFee(feeType);
    drawOnline(feeIndex);
  }

  /**
   * Fee types 1 and 10: back closes the dialog, and confirm opens message 5 only after the text
   * panel reports that all its text was seen. Type 11: back closes and confirm opens message 1.
   * Type 12: confirm finishes with success and clears feeType.
   */
  private void handleRankInput()
  {
    switch (rankView.feeType) {
    case 1:
    case 10:
      switch (CanvasState.keyCode) {
      case -7:
        rankView.closeDialog();
        break;
      case -6:
        if (rankView.textPanel.isAllTextSeen(true, 0, false, 2)) {
          rankView.openFeeMessage(5, rankView.feeIndex);
          return;
        }
        break;
      }

      return;
    case 11:
      switch (CanvasState.keyCode) {
      case -7:
        rankView.closeDialog();
        return;
      case -6:
        rankView.openFeeMessage(1, rankView.feeIndex);
        return;
      }

      return;
    case 12:
      switch (CanvasState.keyCode) {
      case -6:
        handleResult(true, rankView.feeIndex);
        rankView.feeType = -1;
      }

      return;
    }
  }

  /**
   * Shows the fee prompt, keeps its soft-key labels drawn, and restarts the idle count.
   */
  public static void showPrompt()
  {
    promptActive = true;
    waitingResult = true;
    idleCounter = 0;
  }

  /**
   * Resets the scripted event and idle counters, the blink phase and the failure count.
   */
  public static void resetCounters() {
    eventCounter = 0;
    idleCounter = 0;
    blinkTick = 0;
    failCount = 0;
    promptActive = false;
  }

  /**
   * Online screen for each fee index: index 0 runs the scripted battle with hints and prompts,
   * indexes 1 and 2 repaint the previous layer under the dialog, and index 3 shows a sprite with
   * the message or a sending animation.
   */
  private void drawOnline(int idx)
  {
    // sendTick drives the 1 to 3 sending dots, and waitingResult is cleared so that only branches
    // that need soft-key labels set it again.
    sendTick += 1;

    waitingResult = false;

    switch (idx)
    {
    case 0:
      if (!isTrialLocked() && !isMissionDone() && !hasPendingTask()) {
        // The scripted events run only while the game is not trial-locked, not on mission 2 and
        // not mission 1 past stage 0. Because eventCounter also grows at the end of each frame,
        // the checks at 30 and 70 each fire once (30 becomes 32 in one frame).
        if (eventCounter == eventStepA)
        {
          LevelManager.startPending = true;
          LevelManager.stageOffset = 19;
          eventCounter += 1;

          GroupFrame.clearCache(4, false);
          setupBoardLayers();
          clearLayers();
          loadAtlasA();

          // The extra unit 69 goes through the same cache set-up, spawn and unload sequence as
          // loadLevelSprites.
          spawnLevelUnits(69);
          unloadAtlas();
        }

        if (eventCounter == eventStepB) {
          SceneMain.showTip(4, false);
          eventCounter += 1;
          idleCounter = 0;

          BattleScreen.hud.setDirection(0);
        }
        if ((idleCounter == idleLimitA) && (failCount == 0))
        {
          SceneMain.showTip(5, false);
          idleCounter += 1;
          BattleScreen.hud.setDirection(0);
        }
        eventCounter += 1;
        // After a failure the idle count runs only while no prompt is open, and reaching
        // idleLimitB shows tip 5 again; before any failure it runs only while neither a dialog nor
        // a prompt is open.
        if (failCount > 0) {
          if (!promptActive)
            idleCounter += 1;
          if (idleCounter == idleLimitB)
          {
            SceneMain.showTip(5, false);
            idleCounter += 1;
            BattleScreen.hud.setDirection(0);
          }
        } else if ((!MessageDialog.isShowing()) && (!promptActive))
        {
          idleCounter += 1;
        }
      }

      GameScreen gameScreen = this;
      // Measuring draws the wrapped text at y 1 and returns its line count: 3 lines give 3 * 19 +
      // 1 = 58 px. The full-screen fill right after covers the measuring draw.
      if (gameScreen.cachedTextHeight != gameScreen.textHeight)
      {
        gameScreen.textHeight = SceneMain.drawWrappedText(currentText, 10, 1, 220, 19, 16777215, 16774756, 3735552, true) * 19 + 1;

        gameScreen.cachedTextHeight = gameScreen.textHeight;
      }
      ImageUtil.fillTiled(0, 0, 240, 320, 0, 100);
      BattleScreen.drawBackground(BattleScreen.backgroundId, false);
      stage.render();
      // After a failure, with no prompt or dialog open, hint image 1 blinks at the screen centre
      // (anchor 3, which is HCENTER|VCENTER), 4 frames out of 7.
      if ((!gameScreen.isTrialLocked()) && (!gameScreen.isMissionBlocked()) && ((failCount > 0) && (!promptActive) && (!MessageDialog.isShowing())))
      {
        if (blinkTick % 7 < 4)
        {
          CanvasState.graphics.drawImage(imagePack.getImage(1), 120, 160, 3);

          imagePack.getImage(1).getWidth();
          imagePack.getImage(1).getHeight();
        }
        blinkTick += 1;
      }

      // The message box is centred vertically: a 58 px text starts at (320 - 58) / 2 = 131. It is
      // shown when the prompt is open and either the game is not purchased or the fee type is 12,
      // or whenever the game is trial-locked or blocked.
      if (((promptActive) && (!MessageDialog.isShowing()) && ((!rankView.isPurchased(0)) || (rankView.feeType == 12))) || (gameScreen.isTrialLocked()) || (gameScreen.isMissionBlocked()))
      {
        int y = (320 - gameScreen.textHeight) / 2;
        ImageUtil.fillTiled(0, y - 2, 240, gameScreen.textHeight + 4, 0, 50);

        SceneMain.drawWrappedText(currentText, 10, y, 220, 19, 16777215, 16774756, 3735552, true);

        waitingResult = true;
      }

      if (!promptActive) {
        switch (CanvasState.keyCode)
        {
        // After a failure, the left soft key marks the current stage's medal cleared and resumes
        // the battle directly.
        case -6:
          if ((!MessageDialog.isShowing()) && (failCount > 0))
          {
            promptActive = false;

            medals[LevelManager.stageIndex].setCleared(true);

            BattleScreen.hud.setDirection(0);
            sceneId = 6;
            BattleScreen.state = 1;
          }
          break;
        // Key '0' closes any dialog and, after a failure, opens the prompt. When the game is
        // trial-locked or on mission 2 it returns at once, so the stage does not tick this frame.
        case 48:
          if ((!gameScreen.isTrialLocked()) && (!gameScreen.isMissionDone())) {
            if (MessageDialog.isShowing())
              MessageDialog.close();
            if (failCount > 0)
              showPrompt();
            break;
          }
          return;
        default:
          break;
        }
        // The battle advances here only on stage 0 and while no dialog is showing.
        if (!MessageDialog.isShowing())
        {
          if (LevelManager.stageIndex == 0) {
            stage.tick();
            break;
          }
        }
      } else {
        // While the prompt is open the hud is stopped and keys go to the fee handler.
        BattleScreen.hud.setDirection(0);
        gameScreen.handleRankInput();
      }
      return;
    case 1:
      waitingResult = true;
      // Repaints the store or option layer when the player came from scene 96 or 97, then the
      // scene UI, and sets textOnly so paint still draws the dialog.
      switch (prevSceneId) {
      case 96:
        sceneMain.paintStoreLayer(CanvasState.graphics);
        break;
      case 97:
        sceneMain.paintOptionLayer(CanvasState.graphics);
      }

      sceneMain.render(CanvasState.graphics);
      textOnly = true;
      return;
    case 2:
      waitingResult = true;
      stage.render();
      textOnly = true;
      return;
    case 3:
      // Uses the font's line height plus 1 instead of the fixed 19 px used for index 0.
      int lineH = TextUtil.getLineHeight(true, 0) + 1;

      if (cachedTextHeight != textHeight) {
        textHeight = SceneMain.drawWrappedText(currentText, 10, 1, 220, lineH, 16777215, 16774756, 3735552, true) * lineH + 1;

        cachedTextHeight = textHeight;
      }

      waitingResult = true;
      textOnly = false;

      Entity.sheet.getGroup(0);
      Entity.sheet.drawFrame(120, 160, 3, 0, -1, 100);
      ImageUtil.fillTiled(0, 178, 240, textHeight + 4, 0, 50);

      // Fee type 5 shows the sending text with 1 to 3 dots, following sendTick % 3; other types
      // show the wrapped message in the box at y 180.
      if (rankView.feeType == 5)
      {
        SceneMain.drawOutlinedText(CanvasState.graphics, new StringBuffer().append("发送中").append(sendTick % 3 == 0 ? "." : sendTick % 3 == 1 ? ".." : "...").toString(), 10, 180, 20, 
          16777215, 16774756, 3735552, true);
      }
      else
      {
        SceneMain.drawWrappedText(currentText, 10, 180, 220, lineH, 16777215, 16774756, 3735552, true);
      }

      handleRankInput();

      break;
    }
  }

  /**
   * Whether feature 0 is purchased, as reported by the ranking view.
   */
  public static boolean isOnlineReady() {
    return rankView.isPurchased(0);
  }

  /**
   * Upload panel steps: 0 asks whether to upload the current score and shows its rank title, 1
   * animates the upload, 2 offers retry or cancel after a failure, and 3 shows the result and
   * grants the reward.
   */
  public final void drawUploadPanel(int step) {
    stage.render();

    SceneMain.drawPanel(CanvasState.graphics, 40, 65, 160, 170, 0);
    switch (step) {
    case 0:
      {
        Graphics graphics = CanvasState.graphics;
        ChallengeScreen.drawOutlinedText(graphics, "是否上传积分", 120, 96, 17, 16777215, 12927);
        ChallengeScreen.drawOutlinedText(graphics, "当前积分：", 55, 129, 20, 16777215, 12927);

        ChallengeScreen.drawOutlinedText(graphics, new StringBuffer().append(rankView.score).append("分").toString(), 55, 149, 20, 16777215, 12927);

        ChallengeScreen.drawOutlinedText(graphics, "当前成就：", 55, 171, 20, 16777215, 12927);

        ChallengeScreen.drawOutlinedText(graphics, getRankTitle(rankView.score), 55, 191, 20, 16777215, 12927);

        return;
      }
    case 1:
      drawUploading(CanvasState.graphics, 65);
      return;
    case 2:
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "上传失败", 120, 141, 17, 16777215, 12927);

      SceneMain.drawTextPanel(CanvasState.graphics, "重新上传");
      SceneMain.drawRightPanelText(CanvasState.graphics, "取消上传");
      return;
    case 3:
      {
        Graphics graphics = CanvasState.graphics;
        int bonus = 10;
        // The bonus is 10 points, or 20 when the player's info has a non-zero status; then image
        // 48 is shown if the opponent's score is lower, and image 47 otherwise.
        if ((rankView.network.myInfo != null) && (rankView.network.myInfo.status != 0)) {
          int won = rankView.network.oppInfo.score < rankView.score ? 1 : 0;
          bonus = 20;

          ResourceBank.images.getImage(won != 0 ? 48 : 47);
          graphics.drawImage(ResourceBank.images.image, 120, 85, 17);

          ChallengeScreen.drawOutlinedText(graphics, "本次成绩：", 50, 115, 20, 16777215, 12927);

          ChallengeScreen.drawOutlinedText(graphics, new StringBuffer().append("").append(rankView.score).toString(), 190, 115, 
            24, 16777215, 12927);

          ChallengeScreen.drawOutlinedText(graphics, "对手成绩：", 50, 143, 20, 16777215, 12927);

          ChallengeScreen.drawOutlinedText(graphics, new StringBuffer().append("").append(rankView.network.oppInfo.score).toString(), 190, 143, 
            24, 16777215, 12927);

          ChallengeScreen.drawOutlinedText(graphics, "获得奖励：", 50, 171, 20, 16777215, 12927);

          String prize = new StringBuffer().append(" * ").append(20).toString();

          ChallengeScreen.drawOutlinedText(graphics, prize, 190, 171, 24, 16777215, 12927);

          graphics.drawImage(ResourceBank.images.getImage(29), 190 - 
            TextUtil.stringWidth(prize, false), 180, 9);
        }
        else
        {
          ResourceBank.images.getImage(50);
          graphics.drawImage(ResourceBank.images.image, 120, 85, 17);
          ChallengeScreen.drawOutlinedText(graphics, "本次成绩：", 50, 135, 20, 16777215, 12927);

          ChallengeScreen.drawOutlinedText(graphics, new StringBuffer().append("").append(rankView.score).toString(), 190, 135, 
            24, 16777215, 12927);

          ChallengeScreen.drawOutlinedText(graphics, "获得奖励：", 50, 173, 20, 16777215, 12927);

          String prize = new StringBuffer().append(" * ").append(10).toString();
          ChallengeScreen.drawOutlinedText(graphics, prize, 190, 173, 24, 16777215, 12927);
          ResourceBank.images.getImage(29);
          graphics.drawImage(ResourceBank.images.image, 190 - TextUtil.stringWidth(prize, false), 182, 10);
        }

        // The reward is granted only once per upload.
        if (!this.rewardGiven) {
          int total = Entity.points + bonus;
          Entity.points = total;
          this.rewardGiven = true;
        }
        break;
      }
    }
  }

  /**
   * Clears rewardGiven on every uploading frame, so step 3 grants its bonus once for each upload
   * that passes through step 1. Draws 1 to 6 dots, as uploadDots cycles from 0 to 5.
   */
  private void drawUploading(Graphics g, int top)
  {
    this.rewardGiven = false;
    ChallengeScreen.drawOutlinedText(g, "正在上传", 120, 141, 17, 16777215, 12927);
    String dots = ".";
    for (int i = 0; i < this.uploadDots; i++) {
      dots = new StringBuffer().append(dots).append(".").toString();
    }
    ChallengeScreen.drawOutlinedText(g, dots, 120, 159, 17, 16777215, 12927);

    this.uploadDots = ((this.uploadDots + 1) % 6);
  }

  /**
   * Draws the framed background, or the battle with a panel over it, before the login notice.
   */
  public final void drawLoginRequired() {
    if (SceneMain.framed)
      SceneMain.drawBackground(CanvasState.graphics);
    else {
      stage.render();

      SceneMain.drawPanel(CanvasState.graphics, 40, 65, 160, 170, 0);
    }

    ChallengeScreen.drawOutlinedText(CanvasState.graphics, "请先登录QQ", 120, 160, 17, 16777215, 12927);
  }

  /**
   * For example, 25,000 points gives label 3, because 30,005 is the first threshold above it;
   * 300,000 or more gives the last label.
   */
  private String getRankTitle(int points)
  {
    String title = "";
    if (points >= this.rankThresholds[(this.rankThresholds.length - 1)]) {
      return ResourceBank.rankLabels[(ResourceBank.rankLabels.length - 1)];
    }
    for (int i = 0; i < this.rankThresholds.length; i++) {
      if (points < this.rankThresholds[i]) {
        title = ResourceBank.rankLabels[i];

        return title;
      }
    }
    return title;
  }

  public final void showActivateHint() {
    MessageDialog.showText("请先激活游戏。", -1);
  }

  /**
   * If the UI images are not loaded yet, loading starts and this frame draws nothing more.
   * Challenge teams 1 to 3 pick titles 14 to 16, and any other team picks 17. Step 0 shows a
   * loading text, step 1 the list, and step 2 an error with retry and back.
   */
  public final void drawPlayerList(int step) {
    if (ResourceBank.uiImages == null) {
      ResourceBank.loadUi(-1);

      return;
    }

    SceneMain.drawBackground(CanvasState.graphics);

    sceneMain.drawTitle(CanvasState.graphics, rankView.challengeTeam == 1 ? 14 : 
      rankView.challengeTeam == 2 ? 15 : 
      rankView.challengeTeam == 3 ? 16 : 17);

    // spinFrame / 3 * 3 is 0 for frames 0 to 2 and 3 for frames 3 to 5, so the two decorations
    // move 3 px apart and back every three frames.
    SceneMain.drawDecoration(CanvasState.graphics, 65 - this.spinFrame / 3 * 3, 30, 10, 2);

    SceneMain.drawDecoration(CanvasState.graphics, 175 + this.spinFrame / 3 * 3, 30, 6, 3);
    this.spinFrame = ((this.spinFrame + 1) % 6);
    switch (step) {
    case 0:
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "数据获取中", 120, 160, 17, 16777215, 12927);
      return;
    case 1:
      Graphics localGraphics = CanvasState.graphics;
      if (rankView.rankList.getCount() == 0) {
        ChallengeScreen.drawOutlinedText(CanvasState.graphics, "暂无数据", 120, 160, 17, 16777215, 12927);
        SceneMain.drawRightPanelText(CanvasState.graphics, "返回");
        break;
      }
      SceneMain.drawPanel(localGraphics, 17, 55, 184, 200, 0);

      rankView.rankList.paint();

      SceneMain.fillShade(CanvasState.graphics, 0, 266, 240, 20, 0, 70);

      if (rankView.network.myInfo != null) {
        String info;
        int infoWidth;
        if ((infoWidth = TextUtil.stringWidth(info = new StringBuffer().append(rankView.network.myInfo.nickName).append("  ")
          .append(getRankTitle(rankView.network.myInfo.score)).append("  ").append(rankView.network.myInfo.score).toString(), false)) > 240) {
          // When the info line is wider than 240 px it scrolls left by 1 px per frame from x 240,
          // and restarts after infoWidth + 240 px, once it has fully left the screen.
          ChallengeScreen.drawOutlinedText(CanvasState.graphics, info, 240 - this.scrollPosX, 268, 
            20, 16776960, 6693888);

          this.scrollPosX += 1;
          if (this.scrollPosX > infoWidth + 240)
          {
            this.scrollPosX = 0;
          }
        } else {
          ChallengeScreen.drawOutlinedText(CanvasState.graphics, info, 120, 268, 17, 16776960, 6693888);
        }
      }

      // The thumb starts at 56 + scrollPos * 200 / count; it fills the 200 px bar when count is
      // below total, and is total * 200 / count px high otherwise.
      int listH = rankView.rankList.getCount();
      int visibleItems = rankView.rankList.total;
      int scrollOffset = rankView.rankList.scrollPos;

      localGraphics.setColor(65535);
      localGraphics.drawRect(222, 55, 8, 200);
      localGraphics.fillRect(224, 56 + scrollOffset * 200 / listH, 
        5, listH < visibleItems ? 200 : visibleItems * 200 / listH);

      localGraphics.setColor(12927);
      localGraphics.drawRect(221, 55, 10, 200);
      localGraphics.drawRect(223, 55, 6, 200);
      SceneMain.drawScrollArrow(localGraphics, 218, 57, 36, 0);
      SceneMain.drawScrollArrow(localGraphics, 218, 253, 20, 1);

      SceneMain.drawTextPanel(CanvasState.graphics, "挑战");
      SceneMain.drawRightPanelText(CanvasState.graphics, "返回");
      return;
    case 2:
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "获取数据异常！", 120, 160, 17, 16777215, 12927);

      SceneMain.drawTextPanel(CanvasState.graphics, "重试");
      SceneMain.drawRightPanelText(CanvasState.graphics, "返回");
      break;
    }
  }

  /**
   * The ranking view paints the challenge step first. Step 0 shows the connecting text, step 1
   * compares the opponent and the player with yes and no, step 2 shows an error, and step 3 shows
   * a busy notice.
   */
  public final void drawChallenge(int step, String s) {
    rankView.paintChallenge(step);

    SceneMain.drawBackground(CanvasState.graphics);

    sceneMain.drawTitle(CanvasState.graphics, rankView.challengeTeam == 1 ? 14 : 
      rankView.challengeTeam == 2 ? 15 : 
      rankView.challengeTeam == 3 ? 16 : 17);

    switch (step) {
    case 0:
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "正在连接服务器", 120, 160, 17, 16777215, 12927);
      return;
    case 1:
      Graphics g = CanvasState.graphics;
      SceneMain.drawPanel(g, 32, 55, 175, 190, 0);

      g.drawImage(ResourceBank.images.getImage(46), 120, 75, 
        17);

      String rivalName;
      // Names wider than 175 px are cut to their first 6 characters.
      if (TextUtil.stringWidth(rivalName = rankView.network.oppInfo.nickName, false) > 175) {
        rivalName = rankView.network.oppInfo.nickName.substring(0, 6);
      }
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, rivalName, 42, 135, 20, 16777215, 12927);

      int rivalScore = rankView.network.oppInfo.score;
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, getRankTitle(rivalScore), 42, 157, 20, 16776960, 6693888);

      ChallengeScreen.drawOutlinedText(CanvasState.graphics, new StringBuffer().append(rivalScore).append("分").toString(), 197, 157, 24, 16776960, 6693888);

      String myName;
      if (TextUtil.stringWidth(myName = rankView.network.myInfo.nickName, false) > 175) {
        myName = rankView.network.myInfo.nickName.substring(0, 6);
      }
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, myName, 42, 185, 20, 16777215, 12927);

      int myScore = rankView.network.myInfo.score;
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, getRankTitle(myScore), 42, 207, 20, 16776960, 6693888);

      ChallengeScreen.drawOutlinedText(CanvasState.graphics, new StringBuffer().append(myScore).append("分").toString(), 197, 207, 24, 16776960, 6693888);

      SceneMain.drawTextPanel(CanvasState.graphics, "是");
      SceneMain.drawRightPanelText(CanvasState.graphics, "否");

      return;
    case 2:
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, "挑战异常！", 120, 160, 17, 16777215, 12927);
      SceneMain.drawTextPanel(CanvasState.graphics, "重试");
      SceneMain.drawRightPanelText(CanvasState.graphics, "返回");
      return;
    case 3:
      ChallengeScreen.drawOutlinedText(CanvasState.graphics, new StringBuffer().append("正在挑战其他选手，无法继续").append(rankView.network.oppInfo.nickName).toString(), 120, 
        160, 17, 16777215, 12927);

      SceneMain.drawTextPanel(CanvasState.graphics, "继续挑战");
      SceneMain.drawRightPanelText(CanvasState.graphics, "放弃");
      break;
    }
  }

  public final void drawGiveUp(int state, String s)
  {
    rankView.paintGiveUp(state);
  }

  /**
   * Rows are 38 px high, so the 160 px list holds 160 / 38 = 4 rows per page.
   */
  public final void initRankList()
  {
    rankView.initPlayerList();
    rankView.rankList.setBounds(25, 75, 165, 160);
    rankView.rankList.setPadding(10);
    RankList.rowHeight = 38;

    rankView.rankList.setPageSize(160 / RankList.rowHeight);
  }

  /**
   * Only list 0 is drawn. Column 0 draws the player's nickname, cut to 4 characters plus "..."
   * when wider than 118 px, with the rank title 20 px below. Column 1 draws the score
   * right-aligned at x + w (anchor 24). A selected row is shaded first.
   */
  public final void drawRankItem(int x, int y, int w, int h, int index, int column, boolean selected, int listId, int itemState)
  {
    switch (listId) {
    case 0:
      if (column == 0) {
        CanvasState.graphics.setColor(16777215);

        String nickName = rankView.network.players[index].nickName;
        if (CanvasState.font.stringWidth(nickName) > 118)
        {
          nickName = new StringBuffer().append(rankView.network.players[index].nickName.substring(0, 4)).append("...").toString();
        }

        if (selected)
          SceneMain.fillShade(CanvasState.graphics, x, y, w, h, 2285562, 70);
        ChallengeScreen.drawOutlinedText(CanvasState.graphics, nickName, x, y, 20, 16777215, 12927);

        ChallengeScreen.drawOutlinedText(CanvasState.graphics, getRankTitle(rankView.network.players[index].score), x, y + 18 + 2, 20, 16776960, 6693888);
      }

      if (column == 1) {
        CanvasState.graphics.setColor(16777215);

        if (selected) {
          SceneMain.fillShade(CanvasState.graphics, x, y, w, h, 2285562, 70);
        }
        ChallengeScreen.drawOutlinedText(CanvasState.graphics, new StringBuffer().append(rankView.network.players[index].score).append("分").toString(), x + w, y + 18 + 2, 24, 16776960, 6693888);
      }
      break;
    }
  }

  public final void closeRank()
  {
    rankView.releaseImages();
  }

  /**
   * Stores the feature in lastKeyIndex before the checks, so feature 0 tests purchase 0. Feature 0
   * is available only when not purchased and not in demo mode, features 1 and 2 only when
   * purchased, and feature 3 only when purchased while stage 1 is still locked.
   */
  public final boolean isFeatureAvailable(int feature) {
    GameScreen.lastKeyIndex = feature;
    switch (feature) {
    case 0:
      if ((!rankView.isPurchased(GameScreen.lastKeyIndex)) && (!Entity.demoMode)) {
        return true;
      }
      return false;
    case 1:
      return rankView.isPurchased(0);
    case 2:
      return rankView.isPurchased(0);
    case 3:
      if ((!this.unlockedStages[1]) && (rankView.isPurchased(0)))
        return true;
      return false;
    default:
      return false;
    }
  }

  /**
   * Only scene 203 counts as the ranking scene.
   */
  public static boolean isInRankScene() {
    switch (sceneId) {
    case 203:
      return true;
    }
    return false;
  }

  /**
   * True for an unpurchased game on mission 1 once the stage index leaves 0.
   */
  public final boolean isTrialLocked() {
    if (!rankView.isPurchased(0)) {
      if (this.mission.getId() == 1) {
        if (LevelManager.stageIndex != 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True for an unpurchased game on mission 2.
   */
  public final boolean isMissionBlocked() {
    if ((!rankView.isPurchased(0)) && (isMissionDone())) {
      return true;
    }
    return false;
  }

  /**
   * The same mission and stage test as isTrialLocked, without the purchase check.
   */
  private boolean hasPendingTask() {
    if (this.mission.getId() == 1) {
      if (LevelManager.stageIndex != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Mission id 2 is treated as done.
   */
  private boolean isMissionDone() {
    if (this.mission.getId() == 2) {
      return true;
    }
    return false;
  }
}
