/*
 * Drives several full-screen scenes on a 240x320 canvas. One is an animated picker of three
 * entries that opens an external link through platformRequest. Another is a purchase dialog whose
 * per-item message counts persist in SaveData. The rest are online ranking, score-upload and
 * player-challenge screens backed by an MBoxClient session. The host ListenerIface holds the
 * current scene id: enterScreen runs once on entering a scene, and updateScreen runs every frame,
 * drawing and then reading CanvasState.keyCode for that scene. Asynchronous results arrive through
 * onFeeResult, onDataReady and onNetworkResult, which update the shared state fields (feeType,
 * uploadState, infoState, challengeState, challengeStep, giveUpStep) or switch scene, so the next
 * frame shows the new state.
 */
package moregame.ui;

import com.tencent.mbox.cp.ResponseInfo;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import a.b.a.FeeManager;
import a.b.a.ScreenListener;
import app.ui.ButtonRenderer;
import app.ui.TextPanel;
import app.ui.TextUtil;
import app.sound.CanvasState;
import app.sound.MessageDialog;
import app.sound.SoundManager;
import game.STA;
import game.scene.FeeFactory;
import st.scene.Medal;

/**
 * One object serves as the screen, billing and network listener, so the constructor passes this to
 * MBoxClient, RankList and FeeFactory, and the state fields below are shared between the per-frame
 * paths and the asynchronous callbacks.
 */
public final class ChallengeScreen
implements ScreenListener, FeeCallback, ShareCallback {
    public static boolean featureFlag = false;
    public static boolean featureState = false;
    private ListenerIface listener;
    private FeeManager feeManager;
    public TextPanel textPanel;
    private ButtonRenderer textRenderer;
    /**
     * Messages sent so far for each purchasable item, indexed like GameConfig's item arrays;
     * loaded from SaveData record 1 and written back after every successful send.
     */
    private int[] sendCounts = new int[GameConfig.itemCount];
    /**
     * Offer text per item, rebuilt by buildFeeTexts whenever a send count changes; being static,
     * every instance sees the last texts built.
     */
    private static String[] feeTexts = new String[GameConfig.itemCount];
    /**
     * Set by launchUrl just before notifyDestroyed; while true, scenes 201 and 204 draw nothing
     * and ignore keys.
     */
    private boolean exiting;
    /**
     * Slot i holds /moregame/i.png for i from 0 to 18; loadImages fills them, releaseImages clears
     * them, and paintMoreGamesIcon loads only slots 3, 4 and 6 on its own.
     */
    private Image[] images = new Image[19];
    /**
     * Text color 0xFFFFFF; shadowColor below is 0x333333, used as the outline in drawOutlinedText.
     */
    private int textColor = 16777215;
    private int shadowColor = 3355443;

    /**
     * True when the picker was entered as scene 200: the right soft key then ends the MIDlet and
     * the footer uses the right half of images[9]; from scene 202 it returns to the main menu.
     */
    private boolean fromMenu = false;
    /**
     * X of the scrolling banner images[14]; it moves 2 px left every fourth frame and wraps to 240
     * once fully past the left edge.
     */
    private int scrollX = 206;
    /**
     * 1-based position, 1 to 3, into teamOrder of the entry on show; the entry id is
     * teamOrder[selectedIndex - 1].
     */
    private int selectedIndex = 1;
    /**
     * Kept in 0..3 by masking; frames 0-1 and 2-3 choose the two halves of the blinking strips.
     * paintMoreGamesIcon advances it as well.
     */
    private int frame;
    /**
     * Counts up to 20 after loadImages resets it, staging the slide-in of images[11].
     */
    private int animStep;
    /**
     * Drives the block fade-in over the picture and is reset to 0 whenever the entry changes;
     * static, so all instances share it.
     */
    private static int animCounter;

    /**
     * Rectangle around the picture that the light trail runs along, set once when the trail is
     * first built.
     */
    private int boardLeft = 0;
    private int boardTop = 0;
    private int boardRight = 0;
    private int boardBottom = 0;
    /**
     * 16 points of [x, y]; index 0 is the head and each higher index is one step behind it.
     */
    private int[][] trail;
    /**
     * Head velocity in pixels per step; every assignment puts 2 or -2 on one axis and 0 on the
     * other.
     */
    private int dx = 0;
    private int dy = 0;
    /**
     * 1 or 2 for one frame after a left or right key, pushing that arrow 5 px outward; cleared
     * after drawing.
     */
    private int pendingDir = 0;

    /**
     * Entry id last launched from scene 204, kept in SaveData record 161 slot 3; loadImages uses
     * it to reorder teamOrder.
     */
    private int currentTeam = 0;
    /**
     * Display order of entry ids 1 to 3, kept in record 161 slots 0 to 2; loadImages replaces a 0
     * in slot 0 with 1, 2, 3.
     */
    private int[] teamOrder = new int[3];
    /**
     * Fee dialog state: 1 from startPurchase or retry, 5 while paying, 10 after a send that leaves
     * messages owed, 11 after a failed send, 12 when complete, -1 once the complete dialog is
     * dismissed.
     */
    public int feeType;
    public int feeIndex;
    /**
     * Counter for the waiting dots in paintFee state 5, kept in 0..29.
     */
    private int tickCount = 0;
    /**
     * Row of network.players picked in the list; every startChallenge call here passes it.
     */
    private int opponentIndex;
    public MBoxClient network = null;
    private String defaultName = "";
    private String shareTitle;
    private String shareText;
    /**
     * Lines for the ranking table, the ranking error text or the overlay; null at start and again
     * after the overlay closes. rankOffset is the first visible line.
     */
    public String[] rankLines = null;
    public int rankOffset = 0;
    /**
     * Upload scene state: 0 prompt, 1 uploading, 2 failed, 3 result, 4 waiting for opponent data
     * before uploading.
     */
    private int uploadState = 0;
    public int score = 0;
    private TextPanel rankPanel;
    /**
     * Ranking scene state set by setRankData: 1 loading, 2 loaded, 3 error. infoAction picks the
     * right-soft-key exit: 0 main menu, 1 goHome.
     */
    private int infoState = 0;
    private int infoAction = 0;
    /**
     * Ranking string with its last 3 characters removed; shown as is when rankLines is non-empty.
     */
    private String rankRaw;
    /**
     * Full-screen overlay text from a failed request; showRankText keeps it up until the right
     * soft key.
     */
    private String rankText = "";
    private boolean showRankText = false;
    /**
     * Player list scene state: 0 loading, 1 list shown, 2 error.
     */
    private int challengeState = 0;
    /**
     * Team page of the player list; the key handling keeps it within 1..4.
     */
    public int challengeTeam = 4;
    private int rankTop = 57;
    /**
     * 320 - 57 - 25 - 25 = 213 px of list height below rankTop.
     */
    private final int rankHeight = 320 - this.rankTop - 25 - 25;
    /**
     * Set by openChallenge so the next loading pass fetches data 1001 before the player list.
     */
    private boolean pendingRefresh;
    /**
     * Challenge scene state: 0 connecting, 1 joined, 2 failed, 3 after a join code of -1.
     * giveUpStep: 0 connecting, 1 succeeded, 2 failed.
     */
    private int challengeStep = 0;
    private int giveUpStep = 0;
    /**
     * Panel text inset from the screen edges; nameMaxWidth is the pixel width past which a
     * nickname is cut.
     */
    private int nameMargin = 16;
    private int nameMaxWidth = 160;
    /**
     * Tells the commandId 8 handler what asked for opponent data: 0 a join with code 0, 1 a join
     * with code -1, 2 an upload; -1 before any request.
     */
    private int opponentState = -1;
    /**
     * Read by the commandId 7 handler: 1 shows the list, any other value reloads in mode 0. Set to
     * 0 when data 1001 is requested.
     */
    private int playerState = -1;
    public RankList rankList;

    public ChallengeScreen(ListenerIface listener) {
        this.listener = listener;
        // The soft-key codes -6 and -7 and a 240x320 screen are passed to the session; appId and
        // channelId must parse as integers or Integer.parseInt throws here.
        this.network = new MBoxClient(STA.midlet, Display.getDisplay(STA.midlet), STA.canvas, -6, -7, 240, 320, this, Integer.parseInt(GameConfig.appId), Integer.parseInt(GameConfig.channelId), this.defaultName);
        if (this.rankList == null) {
            this.rankList = new RankList(0, 1, 1, this);
        }
        // FeeMode comes from the JAD or manifest: "0" creates the fee manager with kind 3, any
        // other value or none with kind 0; pay later uses the same property to choose its
        // arguments.
        if (this.feeManager == null) {
            if (STA.midlet.getAppProperty("FeeMode") != null && STA.midlet.getAppProperty("FeeMode").equals("0")) {
                this.feeManager = FeeFactory.create(this, 3);
            } else {
                this.feeManager = FeeFactory.create(this, 0);
            }
        }
        // Save data is loaded first because the fee texts include the loaded send counts.
        this.loadSaveData();
        this.buildFeeTexts();
    }

    // called once by the host right after construction: connects the billing SDK to the MIDlet
    @Override
    public final void start() {
        this.feeManager.init(STA.midlet);
    }

    /**
     * SaveData.load must precede the reads. Record 1 slot i holds item i's send count; record 161
     * slots 0 to 2 hold the picker order and slot 3 the last launched entry.
     */
    private void loadSaveData() {
        SaveData.load();
        for (int i = 0; i < GameConfig.itemCount; ++i) {
            this.sendCounts[i] = SaveData.read(1, i);
        }
        for (int i = 0; i < 3; ++i) {
            this.teamOrder[i] = SaveData.read(161, i);
        }
        this.currentTeam = SaveData.read(161, 3);
    }

    private void buildFeeTexts() {
        // FeeMode "1" sets GameConfig.smsCounts[0] to 1 in the shared static config, which also
        // changes later purchase checks and payments for item 0.
        if (STA.midlet.getAppProperty("FeeMode") != null && STA.midlet.getAppProperty("FeeMode").equals("1")) {
            GameConfig.smsCounts[0] = 1;
        }
        for (int i = 0; i < GameConfig.itemCount; ++i) {
            // Each text joins the item name, total price, message count and the price per message
            // by integer division, so price 6 over 3 messages gives 2. Only an item needing more
            // than one message gets sendCounts and the remaining smsCounts - sendCounts appended,
            // e.g. 1 sent and 2 left.
            feeTexts[i] = GameConfig.itemNames[i] + "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d39" + GameConfig.prices[i] + "\u5143\uff0c\u9700\u53d1\u9001" + GameConfig.smsCounts[i] + "\u6761\u77ed\u4fe1\uff0c" + GameConfig.prices[i] / GameConfig.smsCounts[i] + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09" + (GameConfig.smsCounts[i] > 1 ? "\uff0c\u4f60\u5df2\u53d1\u9001" + this.sendCounts[i] + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001" + (GameConfig.smsCounts[i] - this.sendCounts[i]) + "\u6761\u3002" : "");
        }
    }

    @Override
    public final void openMoreGames() {
        this.listener.gotoScene(200);
    }

    @Override
    public final void enterScreen() {
        // The first switch covers the picker and link scenes 200 to 204, the second the network
        // scenes 60000 and 60001; a scene id matches at most one case.
        switch (this.listener.getSceneId()) {
            case 200: {
                // Loading happens only while slot 0 is empty; loadImages also reorders teamOrder
                // and rewinds selectedIndex, animStep and scrollX.
                if (this.images[0] == null) {
                    this.loadImages();
                }
                this.fromMenu = true;
                SoundManager.stopAll();
                break;
            }
            case 201: {
                // Unlocks keys and opens the GameCenterUrl property; if the MIDlet keeps running,
                // updateScreen then shows the return prompt.
                CanvasState.setKeyLock(false);
                SoundManager.stopAll();
                this.launchUrl(STA.midlet.getAppProperty("GameCenterUrl"));
                break;
            }
            case 202: {
                if (this.images[0] == null) {
                    this.loadImages();
                }
                this.fromMenu = false;
                SoundManager.stopAll();
                break;
            }
            case 204: {
                CanvasState.setKeyLock(false);
                SoundManager.stopAll();
                // store the entry order and the chosen entry
                for (int i = 0; i < 3; ++i) {
                    SaveData.write(this.teamOrder[i], 161, i);
                }
                this.currentTeam = this.teamOrder[this.selectedIndex - 1];
                SaveData.write(this.currentTeam, 161, 3);
                // The flush happens before launchUrl because launchUrl may end the MIDlet with
                // notifyDestroyed right after the platform request.
                SaveData.flush();
                // The link is the property named "Tj" + id + "Url", so entry 2 reads Tj2Url.
                this.launchUrl(STA.midlet.getAppProperty("Tj" + this.teamOrder[this.selectedIndex - 1] + "Url"));
                break;
            }
        }
        switch (this.listener.getSceneId()) {
            case 60000: {
                // Marks the ranking as loading with network.start(6) before the request is sent.
                this.setRankData(1, "");
                this.network.requestRanking();
                break;
            }
            case 60001: {
                // Starts the upload at state 0 with a message that includes the score; nothing is
                // sent until the user confirms.
                this.setRankState(0, "\u672c\u6b21\u6210\u7ee9\u4e3a\uff1a" + this.score + "\uff0c\u5f3a\u70c8\u63a8\u8350\u60a8\u514d\u8d39\u4e0a\u4f20\u79ef\u5206\uff0c\u8054\u7f51\u6311\u6218\u5176\u4ed6\u73a9\u5bb6\uff01");
            }
        }
    }

    @Override
    public final void updateScreen() {
        // The overlay is checked first and returns, so while showRankText is set no scene draws or
        // handles keys.
        if (this.showRankText) {
            Graphics g = CanvasState.graphics;
            // The right soft key closes the overlay and clears rankLines with it.
            if (CanvasState.keyCode == -7) {
                this.rankLines = null;
                this.showRankText = false;
            }
            if (this.showRankText) {
                g.setColor(this.textColor);
                if (this.rankText.length() > 0) {
                    // Centers n lines spaced 20 px: for 3 lines (320 - 58) / 2 = 131, so lines
                    // start at y 131, 151 and 171 with anchor 17, TOP|HCENTER.
                    int y = (320 - (20 * this.rankLines.length - 2)) / 2;
                    if (this.rankLines.length == 1) {
                        ChallengeScreen.drawOutlinedText(CanvasState.graphics, this.rankText, 120, y, 17, this.textColor, 16777215);
                    } else {
                        for (int i = 0; i < this.rankLines.length; ++i) {
                            ChallengeScreen.drawOutlinedText(CanvasState.graphics, this.rankLines[i], 120, y + 20 * i, 17, this.textColor, 16777215);
                        }
                    }
                }
            }
            return;
        }
        switch (this.listener.getSceneId()) {
            // Picker screen; both entry scenes draw the same apart from the footer half of
            // images[9] and the right-soft-key action.
            case 200: 
            case 202: {
                Graphics g = CanvasState.graphics;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Anchors are Graphics flags: 20 TOP|LEFT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT.
                g.drawImage(this.images[2], 0, 0, 20);
                g.drawImage(this.images[1], 0, 320, 36);
                g.drawImage(this.images[5], 239, 320 - this.images[1].getHeight(), 40);
                // Transform 2 is Sprite.TRANS_MIRROR, so the left corner piece is images[5]
                // flipped to match the one drawn at the right edge.
                g.drawRegion(this.images[5], 0, 0, this.images[5].getWidth(), this.images[5].getHeight(), 2, 1, 320 - this.images[1].getHeight(), 36);
                Image scroll = this.images[14];
                // The clip keeps the banner inside its strip from y 5; it is set back to the whole
                // screen right after.
                g.setClip(0, 5, 240, scroll.getHeight());
                g.setColor(16777215);
                g.drawImage(scroll, this.scrollX, 5, 20);
                // frame is 0 on one call in four, so the banner moves 2 px every four frames; it
                // wraps to 240 once scrollX drops below minus its width, e.g. after 254 moves for
                // a 300 px banner starting at 206.
                if (this.frame == 0) {
                    this.scrollX -= 2;
                }
                if (this.scrollX < -scroll.getWidth()) {
                    this.scrollX = 240;
                }
                g.setClip(0, 0, 240, 320);
                // animStep stops at 20; images[11] takes three positions by step (below 5, below
                // 10, then settled), and once settled images[12] is drawn except on steps 12 and
                // 15, so it blinks twice.
                if (this.animStep < 20) {
                    ++this.animStep;
                }
                if (this.animStep < 5) {
                    g.drawImage(this.images[11], 19, -49, 20);
                } else if (this.animStep < 10) {
                    g.drawImage(this.images[11], 4, -34, 20);
                } else {
                    g.drawImage(this.images[11], -16, -14, 20);
                    if (this.animStep != 12 && this.animStep != 15) {
                        g.drawImage(this.images[12], 3, 3, 20);
                        g.drawImage(this.images[12], 3, 3, 20);
                    }
                }
                ++this.frame;
                // Masking with 3 keeps frame in 0..3; frames 0-1 use the top half of images[7] and
                // frames 2-3 the bottom half, and the two small images move 2 px on the same
                // split.
                this.frame &= 3;
                g.drawRegion(this.images[7], 0, this.frame < 2 ? 0 : this.images[7].getHeight() / 2, this.images[7].getWidth(), this.images[7].getHeight() / 2, 0, 0, 320, 36);
                g.drawImage(this.images[6], 1 + (this.frame < 2 ? 0 : 2), 313, 36);
                g.drawImage(this.images[8], 21, 314 + (this.frame < 2 ? 0 : 2), 36);
                // images[9] holds two halves side by side; the right half is used when fromMenu is
                // true.
                g.drawRegion(this.images[9], this.fromMenu ? this.images[9].getWidth() / 2 : 0, 0, this.images[9].getWidth() / 2, this.images[9].getHeight(), 0, 236, 316, 40);
                // teamOrder holds ids 1 to 3, so id - 1 indexes GameConfig.titles and descs, and
                // images[15 + id - 1] is that entry's picture in slots 15 to 17.
                ChallengeScreen.drawOutlinedText(g, GameConfig.titles[this.teamOrder[this.selectedIndex - 1] - 1][0], 120, 37, 17, 10066329, 10066329);
                Image person = this.images[15 + this.teamOrder[this.selectedIndex - 1] - 1];
                g.drawImage(person, 120, 70, 17);
                g.setColor(0);
                // block fade-in over the picture
                for (int i = 0; i < 11; ++i) {
                    for (int j = 0; j < 7; ++j) {
                        // Cell (i, j) of an 11 by 7 grid of 16 px cells gets a black square of
                        // side i + j + 19 - animCounter, clamped to 16, skipped below 0 and
                        // centered by (16 - w) >> 1. At 0 every cell is full; cell (0, 0) shrinks
                        // to nothing at 19 and cell (10, 6) at 35, revealing the picture
                        // diagonally. At 25, cell (5, 3) gets w 2, a 2x2 square 7 px into its
                        // cell.
                        int w = i + j + 16 - animCounter + 3;
                        int h = i + j + 16 - animCounter + 3;
                        if (w >= 0 && h >= 0) {
                            if (w > 16) {
                                w = 16;
                            }
                            if (h > 16) {
                                h = 16;
                            }
                            g.fillRect((240 - person.getWidth()) / 2 + (i << 4) + (16 - w >> 1), 70 + (j << 4) + (16 - h >> 1), w, h);
                        }
                    }
                }
                ++animCounter;
                // Built on the first picker frame, when a picture's size is known; all 16 points
                // start at the top-left corner (boardLeft, 67) and the head moves down first.
                if (this.trail == null) {
                    this.trail = new int[16][2];
                    this.dx = 0;
                    this.dy = 2;
                    this.boardLeft = (240 - person.getWidth()) / 2 - 3;
                    this.boardTop = 67;
                    this.boardRight = (240 + person.getWidth()) / 2;
                    this.boardBottom = 70 + person.getHeight();
                    for (int i = 0; i < this.trail.length; ++i) {
                        this.trail[i][0] = (240 - person.getWidth()) / 2 - 3;
                        this.trail[i][1] = 67;
                    }
                }
                // a light trail runs around the picture frame
                for (int i = 0; i < 3; ++i) {
                    // The corner tests turn the head counter-clockwise: down the left side, right
                    // along the bottom, up the right side, left along the top. The loop runs three
                    // times per frame, so the head covers 6 px a frame.
                    if (this.trail[0][0] < this.boardLeft + 2 && this.trail[0][1] < this.boardTop + 10) {
                        this.dx = 0;
                        this.dy = 2;
                    } else if (this.trail[0][1] <= this.boardTop && this.trail[0][0] < this.boardRight + 10) {
                        this.dx = -2;
                        this.dy = 0;
                    }
                    if (this.trail[0][0] >= this.boardRight && this.trail[0][1] > this.boardBottom - 10) {
                        this.dx = 0;
                        this.dy = -2;
                    } else if (this.trail[0][1] >= this.boardBottom && this.trail[0][0] > this.boardLeft - 10) {
                        this.dx = 2;
                        this.dy = 0;
                    }
                    // The head moves first, then each point copies its predecessor from the tail
                    // down; copying upward would spread the head's value into all 16 slots.
                    this.trail[0][0] += this.dx;
                    this.trail[0][1] += this.dy;
                    for (int j = this.trail.length - 1; j >= 1; --j) {
                        this.trail[j][0] = this.trail[j - 1][0];
                        this.trail[j][1] = this.trail[j - 1][1];
                    }
                    // When the last point sits exactly on an edge, the border already passed is
                    // drawn solid: left side only, then left and bottom, then left, bottom and
                    // right, then all four with the top filled from that point's x to the right
                    // end.
                    if (this.trail[this.trail.length - 1][0] == this.boardLeft) {
                        g.setColor(16737843);
                        g.fillRect(this.boardLeft, this.boardTop, 2, this.trail[this.trail.length - 1][1] - this.boardTop);
                    } else if (this.trail[this.trail.length - 1][1] == this.boardBottom + 1) {
                        g.setColor(16737843);
                        g.fillRect(this.boardLeft, this.boardTop, 2, this.boardBottom + 1 - this.boardTop);
                        g.fillRect(this.boardLeft, this.boardBottom + 1, this.trail[this.trail.length - 1][0] - this.boardLeft, 2);
                    } else if (this.trail[this.trail.length - 1][0] == this.boardRight + 1) {
                        g.setColor(16737843);
                        g.fillRect(this.boardLeft, this.boardTop, 2, this.boardBottom + 1 - this.boardTop);
                        g.fillRect(this.boardLeft, this.boardBottom + 1, this.boardRight + 3 - this.boardLeft, 2);
                        g.fillRect(this.boardRight + 1, this.trail[this.trail.length - 1][1], 2, this.boardBottom + 1 - this.trail[this.trail.length - 1][1]);
                    } else if (this.trail[this.trail.length - 1][1] == this.boardTop) {
                        g.setColor(16737843);
                        g.fillRect(this.boardLeft, this.boardTop, 2, this.boardBottom + 1 - this.boardTop);
                        g.fillRect(this.boardLeft, this.boardBottom + 1, this.boardRight + 3 - this.boardLeft, 2);
                        g.fillRect(this.boardRight + 1, this.boardTop, 2, this.boardBottom + 1 - this.boardTop);
                        g.fillRect(this.trail[this.trail.length - 1][0], this.boardTop, this.boardRight + 3 - this.trail[this.trail.length - 1][0], 2);
                    }
                    for (int j = 0; j < this.trail.length; ++j) {
                        // Color brightens toward the head: j = 0 adds (16 / 2) * 4864 = 38912 to
                        // 16737843, while j = 14 adds 4864 and j = 15 adds nothing.
                        g.setColor(16737843 + (this.trail.length - j) / 2 * 4864);
                        g.fillRect(this.trail[j][0], this.trail[j][1], 2, 2);
                    }
                    // While the head is on the top edge within 18 px right of boardLeft + 2, a
                    // white double frame is drawn around the picture.
                    if (this.trail[0][0] >= this.boardLeft + 2 && this.trail[0][0] <= this.boardLeft + 20 && this.trail[0][1] < this.boardTop + 10) {
                        g.setColor(16777215);
                        g.drawRect((240 - person.getWidth()) / 2 - 2, 68, person.getWidth() + 1 + 2, person.getHeight() + 1 + 2);
                        g.drawRect((240 - person.getWidth()) / 2 - 3, 67, person.getWidth() + 5, person.getHeight() + 5);
                    }
                    // The head reaching boardLeft + 2 near the top ends a lap: the next entry is
                    // shown (3 wraps to 1) and the fade restarts, unless the confirm dialog is
                    // open.
                    if (this.trail[0][0] == this.boardLeft + 2 && this.trail[0][1] < this.boardTop + 10 && !MessageDialog.isActive()) {
                        this.selectedIndex = this.selectedIndex == 3 ? 1 : this.selectedIndex + 1;
                        animCounter = 0;
                    }
                }
                g.setColor(16777215);
                // Entry indicator: three 17x8 cells 18 px apart, the selected one red with
                // images[13] above it.
                g.fillRect(this.boardLeft + 2, this.boardBottom - 10, 56, 10);
                Image progressImg = this.images[10];
                for (int i = 0; i < 3; ++i) {
                    g.setColor(this.selectedIndex - 1 == i ? 16711680 : 3355443);
                    g.fillRect(this.boardLeft + i * 18 + 4, this.boardBottom - 9, 17, 8);
                    if (this.selectedIndex - 1 == i) {
                        g.drawImage(this.images[13], this.boardLeft + i * 18 + 10, this.boardBottom - 9, 36);
                    }
                    int digitX = this.boardLeft + i * 18 + 10;
                    int digitY = this.boardBottom - 7;
                    // The clip opens a 4x5 window onto images[10] shifted left by i * 4, so cell i
                    // shows the i-th 4 px glyph of that strip.
                    g.setClip(digitX, digitY, 4, 5);
                    g.drawImage(progressImg, digitX - (i << 2), digitY, 20);
                    g.setClip(0, 0, 240, 320);
                }
                g.setColor(16777215);
                g.drawRect((240 - person.getWidth()) / 2 - 1, 69, person.getWidth() + 1, person.getHeight() + 1);
                g.drawRect((240 - person.getWidth()) / 2 - 4, 66, person.getWidth() + 7, person.getHeight() + 7);
                int centerY = 70 + person.getHeight() / 2;
                // The left arrow is anchored VCENTER|RIGHT (10); the right one is the same image
                // rotated 180 (transform 3) and anchored VCENTER|LEFT (6). pendingDir pushes the
                // pressed side 5 px out, and the halves of images[18] sit 5 px beyond each arrow.
                g.drawImage(this.images[0], (240 - person.getWidth()) / 2 - 5 - (this.pendingDir == 1 ? 5 : 0), centerY, 10);
                g.drawRegion(this.images[0], 0, 0, this.images[0].getWidth(), this.images[0].getHeight(), 3, (240 + person.getWidth()) / 2 + 5 + (this.pendingDir == 2 ? 5 : 0), centerY, 6);
                g.drawRegion(this.images[18], 0, 0, this.images[18].getWidth() / 2, this.images[18].getHeight(), 0, (240 - person.getWidth()) / 2 - 5 - (this.pendingDir == 1 ? 5 : 0) - 5, centerY, 10);
                g.drawRegion(this.images[18], this.images[18].getWidth() / 2, 0, this.images[18].getWidth() / 2, this.images[18].getHeight(), 0, (240 + person.getWidth()) / 2 + 5 + (this.pendingDir == 2 ? 5 : 0) + 5, centerY, 6);
                // Descriptions start 15 px below the first picture's height, whichever entry is
                // shown, and step 23 px for three lines.
                int descY = 70 + this.images[15].getHeight() + 15;
                for (int i = 0; i < 3; ++i) {
                    ChallengeScreen.drawOutlinedText(g, GameConfig.descs[this.teamOrder[this.selectedIndex - 1] - 1][i], 120, descY, 17, 16777215, 16777215);
                    descY += 18 + 5;
                }
                this.pendingDir = 0;
                // While the confirm dialog is up, keys go to it; acceptance switches to scene 204,
                // which saves the order and opens the link.
                if (MessageDialog.isActive()) {
                    if (MessageDialog.isAccepted()) {
                        this.listener.gotoScene(204);
                    }
                    break;
                }
                // -7 and -6 are the soft keys given to the session; -5 and '5' (53) do the same as
                // -6; -4 or '6' and -3 or '4' step through the entries 1, 2, 3 and wrap at both
                // ends.
                switch (CanvasState.keyCode) {
                    case -7: {
                        // From scene 200 this ends the MIDlet; from 202 it returns to the main
                        // menu and frees the images so the next entry reloads them.
                        if (this.fromMenu) {
                            STA.midlet.notifyDestroyed();
                            break;
                        }
                        this.listener.gotoMainMenu();
                        this.releaseImages();
                        break;
                    }
                    case -6: {
                        MessageDialog.showConfirm("\u4e0b\u8f7d\u6e38\u620f\u53ef\u80fd\u4f1a\u9000\u51fa\u6e38\u620f\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                        MessageDialog.resetFlags();
                        break;
                    }
                    case -5: 
                    case 53: {
                        MessageDialog.showConfirm("\u4e0b\u8f7d\u6e38\u620f\u53ef\u80fd\u4f1a\u9000\u51fa\u6e38\u620f\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                        MessageDialog.resetFlags();
                        break;
                    }
                    case -4: 
                    case 54: {
                        this.selectedIndex = this.selectedIndex == 3 ? 1 : this.selectedIndex + 1;
                        this.pendingDir = 2;
                        // Changing entry sends the trail head back to the top-left corner heading
                        // down and restarts the fade, so the new entry gets a full lap before the
                        // automatic advance.
                        this.trail[0][0] = (240 - person.getWidth()) / 2 - 3;
                        this.trail[0][1] = this.boardTop;
                        this.dx = 0;
                        this.dy = 2;
                        animCounter = 0;
                        break;
                    }
                    case -3: 
                    case 52: {
                        this.selectedIndex = this.selectedIndex == 1 ? 3 : this.selectedIndex - 1;
                        this.pendingDir = 1;
                        this.trail[0][0] = (240 - person.getWidth()) / 2 - 3;
                        this.trail[0][1] = this.boardTop;
                        this.dx = 0;
                        this.dy = 2;
                        animCounter = 0;
                        break;
                    }
                }
                break;
            }
            case 201: {
                // With exiting set the MIDlet is being destroyed and nothing is drawn; otherwise a
                // prompt waits until keyCode is not NO_KEY, then locks keys and returns to the
                // main menu.
                if (this.exiting) break;
                CanvasState.graphics.setColor(0);
                CanvasState.graphics.fillRect(0, 0, 240, 320);
                CanvasState.graphics.setColor(16777215);
                CanvasState.graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 160, 17);
                if (CanvasState.keyCode == CanvasState.NO_KEY) break;
                CanvasState.setKeyLock(true);
                this.listener.gotoMainMenu();
                break;
            }
            // The text is rebuilt every frame from feeType and passed to updateFee; case 10
            // repeats openFeeMessage's progress text so the remaining count follows sendCounts.
            case 203: {
                String text = "";
                switch (this.feeType) {
                    case 1: {
                        text = feeTexts[this.feeIndex];
                        break;
                    }
                    case 5: {
                        text = GameConfig.confirmTexts[this.feeIndex];
                        break;
                    }
                    case 10: {
                        text = "\u53d1\u9001\u6210\u529f\uff0c\u8fd8\u9700\u53d1\u9001" + (GameConfig.smsCounts[this.feeIndex] - this.sendCounts[this.feeIndex]) + "\u6761\uff0c" + GameConfig.prices[this.feeIndex] / GameConfig.smsCounts[this.feeIndex] + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
                        break;
                    }
                    case 11: {
                        text = GameConfig.retryTexts[this.feeIndex];
                        break;
                    }
                    case 12: {
                        text = GameConfig.doneTexts[this.feeIndex];
                    }
                }
                this.listener.updateFee(this.feeType, this.feeIndex, text);
                switch (this.feeType) {
                    case 1: 
                    case 10: {
                        // The left soft key only appears and only works after the panel reports
                        // all text seen, so the offer must have been fully shown before it can be
                        // confirmed.
                        if (this.textPanel.isAllTextSeen(true, 0, false, 2)) {
                            this.listener.setLeftText("\u786e\u5b9a");
                        }
                        this.listener.setRightText("\u53d6\u6d88");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.closeDialog();
                                break;
                            }
                            case -6: {
                                if (!this.textPanel.isAllTextSeen(true, 0, false, 2)) break;
                                // Confirming moves to state 5, where openFeeMessage calls pay.
                                this.openFeeMessage(5, this.feeIndex);
                                break;
                            }
                        }
                        break;
                    }
                    case 11: {
                        this.listener.setLeftText("\u91cd\u8bd5");
                        this.listener.setRightText("\u8fd4\u56de");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.closeDialog();
                                break;
                            }
                            case -6: {
                                // Retry goes back to the offer in state 1, not straight to
                                // payment.
                                this.openFeeMessage(1, this.feeIndex);
                                break;
                            }
                        }
                        break;
                    }
                    case 12: {
                        this.listener.setLeftText("\u786e\u5b9a");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.listener.handleResult(true, this.feeIndex);
                                // Either key reports success once; feeType -1 then matches no
                                // case, so later frames only pass empty text to updateFee.
                                this.feeType = -1;
                                break;
                            }
                            case -6: {
                                this.listener.handleResult(true, this.feeIndex);
                                this.feeType = -1;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 204: {
                if (this.exiting) break;
                CanvasState.graphics.setColor(0);
                CanvasState.graphics.fillRect(0, 0, 240, 320);
                CanvasState.graphics.setColor(16777215);
                CanvasState.graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 160, 17);
                if (CanvasState.keyCode == CanvasState.NO_KEY) break;
                CanvasState.setKeyLock(true);
                if (this.fromMenu) {
                    this.listener.gotoScene(200);
                    break;
                }
                this.listener.gotoScene(202);
                break;
            }
        }
        switch (this.listener.getSceneId()) {
            // Ranking scene: in state 1 network.refresh runs every frame, and keys are handled
            // only once loading has ended (state 2 or 3).
            case 60000: {
                String text = "";
                switch (this.infoState) {
                    case 1: {
                        text = "\u6b63\u5728\u83b7\u53d6\u79ef\u5206";
                        this.network.refresh();
                        break;
                    }
                    case 2: {
                        // An empty rankLines array picks a fixed message instead of rankRaw.
                        if (this.rankLines.length <= 0) {
                            text = "\u65e0\u79ef\u5206\u6570\u636e";
                            break;
                        }
                        text = this.rankRaw;
                        break;
                    }
                    case 3: {
                        text = "\u83b7\u53d6\u79ef\u5206\u5f02\u5e38\uff01";
                    }
                }
                this.listener.drawRanking(this.infoState, text);
                if (this.infoState > 1) {
                    this.listener.setLeftText("QQ\u793e\u533a");
                    this.listener.setRightText("\u8fd4\u56de");
                    switch (CanvasState.keyCode) {
                        case -7: {
                            if (this.infoAction == 0) {
                                this.listener.gotoMainMenu();
                                break;
                            }
                            if (this.infoAction == 1) {
                                this.listener.goHome();
                            }
                            break;
                        }
                        case -6: {
                            this.network.openCommunity();
                            break;
                        }
                    }
                }
                break;
            }
            case 60001: {
                // Upload scene: states 0 and 2 offer upload or retry, both through
                // setRankState(4); 1 and 4 call refresh each frame; in state 3 the right soft key
                // passes 1 to finishUpload, while the cancel keys of 0 and 2 pass 0.
                this.listener.drawUploadPanel(this.uploadState);
                switch (this.uploadState) {
                    case 0: {
                        this.listener.setLeftText("\u4e0a\u4f20");
                        this.listener.setRightText("\u53d6\u6d88");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.listener.finishUpload(0);
                                break;
                            }
                            case -6: 
                            case -5: {
                                this.setRankState(4, "\u6b63\u5728\u4e0a\u4f20...");
                                break;
                            }
                        }
                        break;
                    }
                    case 1: 
                    case 4: {
                        this.network.refresh();
                        break;
                    }
                    case 2: {
                        this.listener.setLeftText("\u91cd\u65b0\u4e0a\u4f20");
                        this.listener.setRightText("\u53d6\u6d88\u4e0a\u4f20");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.listener.finishUpload(0);
                                break;
                            }
                            case -6: {
                                this.setRankState(4, "\u6b63\u5728\u4e0a\u4f20...");
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.listener.setLeftText("QQ\u793e\u533a");
                        this.listener.setRightText("\u8fd4\u56de");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.listener.finishUpload(1);
                                break;
                            }
                            case -6: {
                                this.network.openCommunity();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 60002: {
                // A logged-in user goes straight to the player list for team 1 in loading mode;
                // otherwise the prompt offers startMBoxLogin through either confirm key.
                if (this.network.mbox.isLogin()) {
                    this.openTeamSelect(1, 0);
                    break;
                }
                this.listener.drawLoginRequired();
                this.listener.setLeftText("\u786e\u5b9a");
                this.listener.setRightText("\u8fd4\u56de");
                switch (CanvasState.keyCode) {
                    case -7: {
                        this.listener.gotoMainMenu();
                        break;
                    }
                    case -6: 
                    case -5: 
                    case 53: {
                        this.startMBoxLogin();
                        break;
                    }
                }
                break;
            }
            case 60003: {
                // Player list: state 0 calls refresh, state 1 moves the selection with -1 or '2'
                // and -2 or '8', and state 2 offers a retry that reloads the current team.
                this.listener.drawPlayerList(this.challengeState);
                switch (this.challengeState) {
                    case 0: {
                        this.network.refresh();
                        break;
                    }
                    case 1: {
                        if (this.rankList.getCount() == 0) {
                            this.listener.setRightText("\u8fd4\u56de");
                        } else {
                            this.listener.setLeftText("\u6311\u6218");
                            this.listener.setRightText("\u8fd4\u56de");
                        }
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.listener.gotoMainMenu();
                                break;
                            }
                            case -6: 
                            case -5: 
                            case 53: {
                                // A challenge needs a non-empty list and a selection of 0 or more;
                                // the row is kept in opponentIndex for startChallenge.
                                if (this.rankList.getCount() != 0) {
                                    this.opponentIndex = this.rankList.getSelected();
                                    if (this.opponentIndex >= 0) {
                                        this.listener.onOpponentChosen();
                                    }
                                }
                                break;
                            }
                            case -2: 
                            case 56: {
                                this.rankList.moveDown(false);
                                break;
                            }
                            case -1: 
                            case 50: {
                                this.rankList.moveUp(false);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        this.listener.setLeftText("\u91cd\u8bd5");
                        this.listener.setRightText("\u8fd4\u56de");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.listener.gotoMainMenu();
                                break;
                            }
                            case -6: {
                                this.openTeamSelect(this.challengeTeam, 0);
                                break;
                            }
                        }
                    }
                }
                // Team keys are ignored while loading. Results 5 from nextIndex and 0 from
                // prevIndex become 1 and 4, so challengeTeam stays within 1..4 and wraps at both
                // ends; each change reloads in mode 0.
                if (this.challengeState == 0) break;
                switch (CanvasState.keyCode) {
                    case -4: 
                    case 54: {
                        this.challengeTeam = CanvasState.nextIndex(this.challengeTeam, 6, true);
                        if (this.challengeTeam == 5) {
                            this.challengeTeam = 1;
                        }
                        this.openTeamSelect(this.challengeTeam, 0);
                        break;
                    }
                    case -3: 
                    case 52: {
                        this.challengeTeam = CanvasState.prevIndex(this.challengeTeam, 5, true);
                        if (this.challengeTeam == 0) {
                            this.challengeTeam = 4;
                        }
                        this.openTeamSelect(this.challengeTeam, 0);
                    }
                }
                break;
            }
            // Challenge scene: step 0 calls refresh while joining; step 1 starts the level from
            // challengeLevel on the left soft key or returns to the list; step 2 retries with the
            // same opponentIndex; step 3 gives up the current opponent on the right soft key.
            case 60004: {
                String text = "";
                switch (this.challengeStep) {
                    case 0: {
                        text = "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668";
                        break;
                    }
                    case 1: {
                        text = "\u5ba3\u6218\u6210\u529f\uff0c\u663e\u793a\u53cc\u65b9\u6e38\u620f\u6570\u636e";
                        break;
                    }
                    case 2: {
                        text = "\u6311\u6218\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f";
                        break;
                    }
                    case 3: {
                        text = "\u6b63\u5728\u6311\u6218\u5176\u4ed6\u9009\u624b\uff0c\u65e0\u6cd5\u7ee7\u7eed\u6311\u6218";
                    }
                }
                this.listener.drawChallenge(this.challengeStep, text);
                switch (this.challengeStep) {
                    case 0: {
                        this.network.refresh();
                        break;
                    }
                    case 1: {
                        this.listener.setLeftText("\u5f00\u59cb\u6311\u6218");
                        if (CanvasState.keyCode == -6) {
                            this.listener.startLevelAt(this.challengeLevel());
                        } else if (CanvasState.keyCode == -7) {
                            this.openTeamSelect(this.challengeTeam, 1);
                        }
                        break;
                    }
                    case 2: {
                        this.listener.setLeftText("\u91cd\u8bd5");
                        this.listener.setRightText("\u8fd4\u56de");
                        switch (CanvasState.keyCode) {
                            case -7: {
                                this.openTeamSelect(this.challengeTeam, 1);
                                break;
                            }
                            case -6: {
                                this.startChallenge(this.opponentIndex, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.listener.setLeftText("\u7ee7\u7eed\u6311\u6218");
                        this.listener.setRightText("\u653e\u5f03");
                        if (CanvasState.keyCode == -7) {
                            this.giveUpChallenge(0);
                        }
                    }
                }
                break;
            }
            // Give-up scene: after success the left key rejoins the chosen opponent and the right
            // returns to the list; after failure the left key retries the give-up.
            case 60005: {
                String text = "";
                switch (this.giveUpStep) {
                    case 0: {
                        text = "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668";
                        break;
                    }
                    case 1: {
                        text = "\u6210\u529f\u653e\u5f03\u5bf9\u624b";
                        break;
                    }
                    case 2: {
                        text = "\u653e\u5f03\u5bf9\u624b\u5931\u8d25";
                    }
                }
                this.listener.drawGiveUp(this.giveUpStep, text);
                switch (this.giveUpStep) {
                    case 0: {
                        this.network.refresh();
                        break;
                    }
                    case 1: {
                        this.listener.setLeftText("\u7ee7\u7eed\u6311\u6218");
                        this.listener.setRightText("\u8fd4\u56de");
                        if (CanvasState.keyCode == -6) {
                            this.startChallenge(this.opponentIndex, 0);
                        } else if (CanvasState.keyCode == -7) {
                            this.openTeamSelect(this.challengeTeam, 1);
                        }
                        break;
                    }
                    case 2: {
                        this.listener.setLeftText("\u91cd\u8bd5");
                        this.listener.setRightText("\u8fd4\u56de");
                        if (CanvasState.keyCode == -6) {
                            this.giveUpChallenge(0);
                            break;
                        }
                        if (CanvasState.keyCode == -7) {
                            this.openTeamSelect(this.challengeTeam, 1);
                        }
                    }
                }
                break;
            }
        }
    }

    private void launchUrl(String url) {
        // exiting is cleared first so the prompt scenes draw if the MIDlet survives. The first
        // branch never ends the MIDlet, the second ends it only when the request did not throw,
        // and the last ends it in both cases.
        this.exiting = false;
        // vendor-specific handling of platformRequest
        if ("sonyericsson".equals("Samsung")) {
            try {
                ChallengeScreen.openPlatformUrl(url);
            }
            catch (Exception exception) {
            }
            return;
        }
        if ("sonyericsson".equals("sonyericsson")) {
            try {
                ChallengeScreen.openPlatformUrl(url);
            }
            catch (Exception exception) {
                return;
            }
            this.exiting = true;
            STA.midlet.notifyDestroyed();
            return;
        }
        try {
            ChallengeScreen.openPlatformUrl(url);
        }
        catch (Exception exception) {
        }
        this.exiting = true;
        STA.midlet.notifyDestroyed();
    }

    private static void openPlatformUrl(String url) throws Exception {
        // The boolean that MIDP platformRequest returns, telling whether the MIDlet must exit
        // first, is not read; any exception goes to launchUrl.
        STA.midlet.platformRequest(url);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor) {
        g.setFont(CanvasState.font);
        // Equal colors skip the four 1 px offset copies and draw the text once; the font is set on
        // every call and the color is left at color afterwards.
        if (shadowColor != color) {
            g.setColor(shadowColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private void loadImages() {
        // A 0 in slot 0 means no order was saved, so the default 1, 2, 3 is used.
        if (this.teamOrder[0] == 0) {
            for (int i = 0; i < 3; ++i) {
                this.teamOrder[i] = i + 1;
            }
        }
        // rotate so the last chosen entry is not shown first
        if (this.currentTeam != 0) {
            // Starting from [1, 2, 3], currentTeam 1 gives [2, 3, 1], currentTeam 2 gives [1, 3,
            // 2], and currentTeam 3 leaves the order unchanged.
            switch (this.currentTeam - 1) {
                case 0: {
                    int tmp = this.teamOrder[0];
                    this.teamOrder[0] = this.teamOrder[1];
                    this.teamOrder[1] = this.teamOrder[2];
                    this.teamOrder[2] = tmp;
                    break;
                }
                case 1: {
                    int tmp = this.teamOrder[1];
                    this.teamOrder[1] = this.teamOrder[2];
                    this.teamOrder[2] = tmp;
                }
            }
        }
        // The picker restarts at the first entry with the slide-in and the banner rewound.
        this.selectedIndex = 1;
        this.animStep = 0;
        this.scrollX = 206;
        if (this.images[0] == null) {
            // An exception ends the loop, so that slot and every later one stay null; it is
            // printed and not rethrown.
            try {
                for (int i = 0; i < 19; ++i) {
                    this.images[i] = Image.createImage("/moregame/" + i + ".png");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println("\u52a0\u8f7d\u66f4\u591a\u6e38\u620f\u56fe\u7247\u5f02\u5e38");
            }
        }
    }

    @Override
    public final void releaseImages() {
        // Clearing slot 0 is what makes the next enterScreen call loadImages, which also redoes
        // the order rotation and selection.
        if (this.images != null) {
            for (int i = 0; i < 19; ++i) {
                this.images[i] = null;
            }
        }
    }

    @Override
    public final void onFeeResult(int result) {
        // -1 opens the retry dialog; 1 counts a sent message for limited items and rebuilds the
        // offer texts with the new count. With smsCounts 3, a success taking sendCounts from 1 to
        // 2 shows progress (10), and the third shows completion (12). Other results are ignored.
        switch (result) {
            case -1: {
                this.openFeeMessage(11, this.feeIndex);
                break;
            }
            case 1: {
                if (GameConfig.hasLimit[this.feeIndex]) {
                    this.sendCounts[this.feeIndex]++;
                    this.buildFeeTexts();
                    if (this.sendCounts[this.feeIndex] < GameConfig.smsCounts[this.feeIndex]) {
                        this.openFeeMessage(10, this.feeIndex);
                    } else {
                        this.openFeeMessage(12, this.feeIndex);
                    }
                } else {
                    this.openFeeMessage(12, this.feeIndex);
                }
                // Every count is written and flushed after each success, so a restart resumes a
                // multi-message purchase.
                for (int i = 0; i < GameConfig.itemCount; ++i) {
                    SaveData.write(this.sendCounts[i], 1, i);
                }
                SaveData.flush();
                break;
            }
        }
    }

    @Override
    public final boolean startPurchase(int index) {
        // An item can be bought when it has no limit or still owes messages; the scene switches to
        // 203 before the offer opens so updateScreen runs the dialog. A finished limited item
        // returns false with no dialog.
        if (!GameConfig.hasLimit[index] || this.sendCounts[index] < GameConfig.smsCounts[index]) {
            this.listener.gotoScene(203);
            this.openFeeMessage(1, index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean isPurchased(int index) {
        // The reverse of startPurchase's test: true only for a limited item whose sendCounts has
        // reached smsCounts, such as 2 of 2; an item without a limit always reports false.
        if (!GameConfig.hasLimit[index] || this.sendCounts[index] < GameConfig.smsCounts[index]) {
            return false;
        }
        return true;
    }

    @Override
    public final void openFeeMessage(int feeType, int index) {
        // Clearing keyCode keeps the key that opened this dialog from also acting on it later in
        // the same updateScreen frame.
        CanvasState.keyCode = CanvasState.NO_KEY;
        SoundManager.stopAll();
        this.feeType = feeType;
        this.feeIndex = index;
        // The panel and renderer are created on the first dialog and reused afterwards.
        if (this.textPanel == null) {
            this.textPanel = new TextPanel();
            this.textPanel.setColor(16777215);
            this.textRenderer = new ButtonRenderer();
        }
        switch (this.feeType) {
            case 1: {
                this.listener.showFee(feeType, this.feeIndex, feeTexts[this.feeIndex]);
                break;
            }
            case 5: {
                this.listener.showFee(feeType, this.feeIndex, GameConfig.confirmTexts[this.feeIndex]);
                CanvasState.setKeyLock(false);
                // FeeMode "0" pays per message (price / smsCounts) with the fee code and name; any
                // other mode pays with the item's SMS code and port. With payEnabled false, pay
                // gets fixed arguments instead of the item's.
                if (GameConfig.payEnabled) {
                    if (STA.midlet.getAppProperty("FeeMode") != null && STA.midlet.getAppProperty("FeeMode").equals("0")) {
                        this.feeManager.pay(GameConfig.prices[this.feeIndex] / GameConfig.smsCounts[this.feeIndex], GameConfig.feeCodes[this.feeIndex], GameConfig.feeNames[this.feeIndex]);
                    } else {
                        this.feeManager.pay(GameConfig.smsCodes[this.feeIndex], GameConfig.smsPorts[this.feeIndex]);
                    }
                } else {
                    this.feeManager.pay("10086", "test");
                }
                break;
            }
            case 10: {
                // E.g. smsCounts 3, sendCounts 1 and price 6 give 2 messages left at 2 each.
                String text = "\u53d1\u9001\u6210\u529f\uff0c\u8fd8\u9700\u53d1\u9001" + (GameConfig.smsCounts[this.feeIndex] - this.sendCounts[this.feeIndex]) + "\u6761\uff0c" + GameConfig.prices[this.feeIndex] / GameConfig.smsCounts[this.feeIndex] + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
                this.listener.showFee(feeType, this.feeIndex, text);
                break;
            }
            case 11: {
                this.listener.showFee(feeType, this.feeIndex, GameConfig.retryTexts[this.feeIndex]);
                break;
            }
            case 12: {
                this.listener.showFee(feeType, this.feeIndex, GameConfig.doneTexts[this.feeIndex]);
            }
        }
    }

    @Override
    public final void layoutMessage(int type, int index, String msg) {
        // Every fee message fills a 240x320 panel; type and index do not change the layout.
        this.textPanel.setText(msg);
        this.textPanel.setSize(240, 320);
    }

    @Override
    public final void paintFee(int state) {
        CanvasState.beginFrame(0);
        switch (state) {
            case 1: {
                this.textRenderer.draw(this.textPanel, 5, 10, 20);
                break;
            }
            case 5: {
                Graphics g = CanvasState.graphics;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                int height = CanvasState.fontHeight;
                int y = 160 - height;
                g.drawString(GameConfig.confirmTexts[this.feeIndex], 120, y, 17);
                // tickCount cycles 0..29 and tickCount / 5 gives 0 to 5 dots 8 px apart from x
                // 103; tick 17 draws 3 dots at 103, 111 and 119.
                ++this.tickCount;
                this.tickCount %= 30;
                for (int i = 0; i < this.tickCount / 5; ++i) {
                    g.fillRect(103 + (i << 3), y + height + 5, 2, 2);
                }
                break;
            }
            case 10: {
                this.textRenderer.draw(this.textPanel, 5, 10, 20);
                break;
            }
            case 11: {
                this.textRenderer.draw(this.textPanel, 5, 10, 20);
                break;
            }
            case 12: {
                this.textRenderer.draw(this.textPanel, 5, 10, 20);
            }
        }
    }

    @Override
    public final void closeDialog() {
        // Reports the fee dialog as cancelled for the current item.
        this.listener.handleResult(false, this.feeIndex);
    }

    private void setRankState(int state, String msg) {
        // uploadState is set first, so the nested call from state 4 to 1 leaves 1 as the final
        // state.
        this.uploadState = state;
        switch (state) {
            case 0: 
            case 2: {
                break;
            }
            case 1: {
                break;
            }
            case 3: {
                // The result text goes into its own 230x240 panel with 8 px line gaps; building
                // the panel also replaces the shared textRenderer.
                if (this.rankPanel == null) {
                    this.rankPanel = new TextPanel();
                    this.textRenderer = new ButtonRenderer();
                }
                this.rankPanel.setColor(16777215);
                this.rankPanel.setText(msg);
                this.rankPanel.setSize(230, 240);
                this.rankPanel.setLineGap(8);
                break;
            }
            case 4: {
                // When the player's info has status 1 and no opponent data is loaded, opponent
                // data 1002 is requested first with opponentState 2; its commandId 8 result
                // returns here with oppInfo set, or fails to state 2. Otherwise the score goes up
                // with the share title and text.
                if (this.network.myInfo != null && this.network.myInfo.status == 1 && this.network.oppInfo == null) {
                    MBoxClient.loadMode = 1;
                    this.opponentState = 2;
                    this.network.mbox.requestData(1002);
                    return;
                }
                MBoxClient.loadMode = 0;
                this.setRankState(1, "\u6b63\u5728\u4e0a\u4f20...");
                this.network.upload(this.score, this.shareTitle, this.shareText, "");
            }
        }
    }

    private void setRankData(int state, String data) {
        switch (state) {
            case 1: {
                this.network.start(6);
                break;
            }
            case 2: {
                // The last 3 characters are cut and shorter input becomes empty. "100|x|#|90|y|#|"
                // trims to "100|x|#|90|y" and splits into "100|x" and "90|y", which paintRanking
                // splits again at the first "|" into score and name.
                this.rankRaw = data.length() < 3 ? "" : data.substring(0, data.length() - 3);
                // split the raw ranking on the "|#|" separator
                String source = this.rankRaw;
                String separator = "|#|";
                Vector parts = new Vector();
                int length = source.length();
                int separatorLength = separator.length();
                int end = 0;
                int start = 0;
                // an empty ranking has no lines ("无积分数据")
                while (end < length) {
                    // With no further separator the rest of the string is the last part; start
                    // then jumps past the separator, and adjacent separators give empty parts.
                    if ((end = source.indexOf(separator, start)) == -1) {
                        end = length;
                    }
                    parts.addElement(source.substring(start, end));
                    start = end + separatorLength;
                }
                String[] lines = new String[parts.size()];
                for (int i = 0; i < lines.length; ++i) {
                    lines[i] = (String) parts.elementAt(i);
                }
                this.rankLines = lines;
                break;
            }
            case 3: {
                // Error text is wrapped to 230 px lines for paintRanking state 3.
                this.rankLines = TextUtil.split(data, "\n", 230, true);
            }
        }
        // infoState is written last, so the ranking scene sees a new state only once its lines are
        // ready.
        this.infoState = state;
    }

    @Override
    public final void setLoading(boolean loading) {
        // Loading maps straight to the host's key lock: keys stay locked while loading is true.
        this.listener.setKeyLock(loading);
    }

    @Override
    public final void onDataReady(int type, boolean failed, String data) {
        // Failure types: 1 and 6 show the message as the overlay, 2 fails the upload, 3 the
        // ranking, 7 the player list, 8 the join and 9 the give-up. Success is handled only for 2,
        // shown as the upload result, and 3, where a null or "null" body falls back to a fixed
        // message.
        if (failed) {
            switch (type) {
                case 1: 
                case 6: {
                    this.rankText = data;
                    this.rankLines = TextUtil.split(this.rankText, "\n", 230, true);
                    this.showRankText = true;
                    break;
                }
                case 2: {
                    this.setRankState(2, data);
                    break;
                }
                case 3: {
                    this.setRankData(3, data);
                    break;
                }
                case 7: {
                    this.openTeamSelect(this.challengeTeam, 2);
                    break;
                }
                case 8: {
                    this.startChallenge(this.opponentIndex, 2);
                    break;
                }
                case 9: {
                    this.giveUpChallenge(2);
                }
            }
        } else {
            switch (type) {
                case 2: {
                    this.setRankState(3, data);
                    break;
                }
                case 3: {
                    if (data != null && !data.equals("null")) {
                        this.setRankData(2, data);
                        break;
                    }
                    this.setRankData(3, "\u65e0\u6392\u884c\u699c\u6570\u636e");
                }
            }
        }
    }

    @Override
    public final void closeCommunity(int action) {
        // The session is closed before navigating, then keys are locked through setLoading(true);
        // an action other than 0 or 1 only closes.
        this.network.close();
        if (action == 0) {
            this.listener.gotoMainMenu();
            this.setLoading(true);
        }
        if (action == 1) {
            this.listener.goHome();
            this.setLoading(true);
        }
    }

    @Override
    public final void openRanking(int origin) {
        // Scroll goes back to the top and the right-key exit to the main menu before entering
        // scene 60000, whose enterScreen sends the request.
        this.infoAction = 0;
        this.rankOffset = 0;
        this.listener.gotoScene(60000);
    }

    @Override
    public final void openShare(int score, String title, String text) {
        // Stores what setRankState(4) will upload, then enters the upload scene.
        this.shareTitle = title;
        this.shareText = text;
        this.score = score;
        this.listener.gotoScene(60001);
    }

    private void openTeamSelect(int team, int mode) {
        // The scene switches before the state changes. Mode 0 starts command 7 with loadMode 1;
        // with pendingRefresh set it requests data 1001 with playerState 0 and clears the flag, so
        // a later mode 0 call goes to requestPlayerInfo(team, 10, 1). Mode 1 hands the list to the
        // host's initRankList; mode 2 only records the error state.
        this.listener.gotoScene(60003);
        this.challengeState = mode;
        this.challengeTeam = team;
        switch (this.challengeState) {
            case 0: {
                MBoxClient.loadMode = 1;
                this.network.start(7);
                if (this.pendingRefresh) {
                    this.playerState = 0;
                    this.network.mbox.requestData(1001);
                    this.pendingRefresh = false;
                    return;
                }
                this.network.mbox.requestPlayerInfo(this.challengeTeam, 10, 1);
                break;
            }
            case 1: {
                this.listener.initRankList();
            }
        }
    }

    @Override
    public final void initPlayerList() {
        // Copies the player array from the session and lays the list out 208x213 below rankTop,
        // one row per player with two columns of spans 60 and 40. The page holds rankHeight /
        // rowHeight - 2 rows, e.g. 8 if rowHeight were 20.
        this.network.players = this.network.mbox.getPlayersInfo();
        this.rankList.setMode(0);
        this.rankList.setBounds(16, this.rankTop, 208, this.rankHeight);
        this.rankList.setItemCount(this.network.players.length, 2);
        this.rankList.setPadding(30);
        this.rankList.setPageSize(this.rankHeight / RankList.rowHeight - 2);
        this.rankList.setRows(this.network.players.length);
        this.rankList.setSpan(0, 60);
        this.rankList.setSpan(1, 40);
        this.rankList.setActive(0);
    }

    private void startChallenge(int playerIndex, int step) {
        this.listener.gotoScene(60004);
        this.challengeStep = step;
        // Only step 0 talks to the server: it starts command 8 and joins with the chosen player's
        // uid, dataValue and score; other steps only show a result.
        switch (this.challengeStep) {
            case 0: {
                MBoxClient.loadMode = 1;
                this.network.start(8);
                System.out.println(" \u6311\u6218\u4e86==========" + this.network.players[playerIndex].dataValue);
                this.network.mbox.joinChallenge(this.network.players[playerIndex].uid, this.network.players[playerIndex].dataValue, this.network.players[playerIndex].score);
            }
        }
    }

    private void giveUpChallenge(int step) {
        this.listener.gotoScene(60005);
        // oppInfo is re-read from the session on every call, before the step switch; step 0 starts
        // command 9 and gives up that opponent by uid.
        this.network.oppInfo = this.network.mbox.getOppUserInfo();
        this.giveUpStep = step;
        switch (this.giveUpStep) {
            case 0: {
                this.network.start(9);
                MBoxClient.loadMode = 1;
                this.network.mbox.giveupChallenge(this.network.oppInfo.uid);
            }
        }
    }

    private String formatDataKey(String data, int type) {
        // Null and empty keys give the same fixed text.
        if (data == null) {
            return "\u672a\u77e5";
        }
        if (data.length() == 0) {
            return "\u672a\u77e5";
        }
        // Type 0 is the first byte of the key's default-encoded bytes as a signed decimal, so a
        // byte above 127 shows negative. Type 1 tests bits 2, 4 and 8 of the second byte: none set
        // gives "X", otherwise one marker per set bit, each followed by "/", so flags 6 gives two
        // markers.
        byte[] dataBytes = data.getBytes();
        String text = this.shareText;
        switch (type) {
            case 0: {
                text = "" + dataBytes[0];
                break;
            }
            case 1: {
                text = "";
                byte flags = dataBytes[1];
                System.out.println("temp1 ======================= " + flags);
                if ((flags & 2) == 0 && (flags & 4) == 0 && (flags & 8) == 0) {
                    text = "X";
                    break;
                }
                if ((flags & 2) != 0) {
                    text = text + "@\u706b@/";
                }
                if ((flags & 4) != 0) {
                    text = text + "\u65e0/";
                }
                if ((flags & 8) != 0) {
                    text = text + "$\u51b0$/";
                }
            }
        }
        return text;
    }

    // the level the challenge is fought on: the opponent's challenge level (dataKey byte 0), 1 when unknown
    private int challengeLevel() {
        String key = this.network.oppInfo == null ? null : this.network.oppInfo.dataKey;
        int level = key == null || key.length() == 0 ? 1 : key.getBytes()[0];
        // Values outside 1..Medal.count fall back to 1, so a first byte of 0 or a negative byte
        // gives level 1.
        return level < 1 || level > Medal.count ? 1 : level;
    }

    @Override
    public final void confirmChallenge() {
        this.startChallenge(this.opponentIndex, 0);
    }

    @Override
    public final void showPlayerList() {
        this.openTeamSelect(this.challengeTeam, 1);
    }

    private void startMBoxLogin() {
        // Starts the login UI and waits on scene 60002, whose frames move on to the player list
        // once isLogin returns true.
        this.network.mbox.startMBox(1, 17);
        this.listener.gotoScene(60002);
    }

    @Override
    public final void openChallenge() {
        this.listener.setKeyLock(false);
        // pendingRefresh makes the first list load fetch data 1001 first; a logged-in user starts
        // at team 4, while after login scene 60002 opens team 1.
        this.pendingRefresh = true;
        if (this.network.mbox.isLogin()) {
            this.openTeamSelect(4, 0);
        } else {
            this.startMBoxLogin();
        }
    }

    @Override
    public final void onNetworkResult(int commandId, ResponseInfo info) {
        int code;
        switch (commandId) {
            // commandId 7: success stores myInfo and either shows the list (playerState 1) or
            // reloads in mode 0; failure shows the list error.
            case 7: {
                code = info.getCode();
                if (code == 0) {
                    this.network.myInfo = this.network.mbox.getUserInfo();
                    if (this.playerState == 1) {
                        this.openTeamSelect(this.challengeTeam, 1);
                    } else {
                        this.openTeamSelect(this.challengeTeam, 0);
                    }
                    break;
                }
                this.openTeamSelect(this.challengeTeam, 2);
                break;
            }
            // commandId 8 brings opponent data: success picks step 1, step 3 or the resumed upload
            // by opponentState; failure fails the upload when opponentState is 2 and the join
            // otherwise.
            case 8: {
                code = info.getCode();
                if (code == 0) {
                    this.network.oppInfo = this.network.mbox.getOppUserInfo();
                    if (this.opponentState == 0) {
                        this.startChallenge(this.opponentIndex, 1);
                    } else if (this.opponentState == 1) {
                        this.startChallenge(this.opponentIndex, 3);
                    } else if (this.opponentState == 2) {
                        this.setRankState(4, "\u6b63\u5728\u4e0a\u4f20...");
                    }
                } else if (this.opponentState == 2) {
                    this.setRankState(2, "");
                } else {
                    this.startChallenge(this.opponentIndex, 2);
                }
                break;
            }
            // commandId 9: success refreshes the player array and shows the list; failure shows
            // the list error.
            case 9: {
                code = info.getCode();
                if (code == 0) {
                    this.network.players = this.network.mbox.getPlayersInfo();
                    this.openTeamSelect(this.challengeTeam, 1);
                    break;
                }
                this.openTeamSelect(this.challengeTeam, 2);
                break;
            }
            // commandId 10: codes 0 and -1 both request opponent data 1002 and differ only in
            // opponentState, which later picks step 1 or step 3; any other code fails the join.
            case 10: {
                code = info.getCode();
                if (code == 0) {
                    this.opponentState = 0;
                    this.network.mbox.requestData(1002);
                    break;
                }
                if (code == -1) {
                    this.opponentState = 1;
                    this.network.mbox.requestData(1002);
                    break;
                }
                this.startChallenge(this.opponentIndex, 2);
                break;
            }
            // commandId 11 ends the give-up with step 1 on success and step 2 otherwise.
            case 11: {
                code = info.getCode();
                if (code == 0) {
                    this.giveUpChallenge(1);
                    break;
                }
                this.giveUpChallenge(2);
            }
        }
    }

    @Override
    public final void paintCell(int x, int y, int w, int h, int index, int column, boolean selected, int listId, int itemState) {
        // List cells are drawn by the host, which gets every position, column, selection and state
        // argument unchanged.
        this.listener.drawRankItem(x, y, w, h, index, column, selected, listId, itemState);
    }

    @Override
    public final void paintRanking(int state) {
        Graphics g = CanvasState.graphics;
        CanvasState.beginFrame(0);
        g.setColor(16711680);
        ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u79ef\u5206\u6392\u884c\u699c", 120, 20, 17, this.textColor, 16777215);
        g.setColor(this.textColor);
        g.drawLine(0, 44, 240, 44);
        g.setColor(this.textColor);
        switch (state) {
            case 1: {
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6b63\u5728\u83b7\u53d6\u79ef\u5206...", 120, 49, 17, this.textColor, 16777215);
                break;
            }
            case 2: {
                if (this.rankLines.length <= 0) {
                    ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u65e0\u79ef\u5206\u6570\u636e", 120, 50, 17, this.textColor, 16777215);
                    break;
                }
                // rankOffset is scrolled by the host (GameScreen.drawRanking), which draws the visible rows
                int y = 70;
                // scroll bar
                if (11 < this.rankLines.length) {
                    CanvasState.graphics.setColor(9546);
                    CanvasState.graphics.drawRect(230, 70, 2, 217);
                    CanvasState.graphics.setColor(745597);
                    CanvasState.graphics.fillRect(231, 70, 1, 217);
                    CanvasState.graphics.setColor(4848122);
                    // Scroll thumb for 11 visible rows: 2387 = 217 * 11, so it is 217 * 11 / n
                    // long and its top sits 217 * rankOffset / n down. With 22 lines it is 108 px,
                    // and rankOffset 11 puts it at y 70 + 108 = 178.
                    CanvasState.graphics.fillRect(231, 70 + this.rankOffset * 217 / this.rankLines.length, 1, 2387 / this.rankLines.length);
                }
                CanvasState.graphics.setColor(this.textColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6392\u540d", 15, 50, 20, this.textColor, this.shadowColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u5206\u6570", 105, 50, 24, this.textColor, this.shadowColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "QQ\u6635\u79f0", 135, 50, 20, this.textColor, this.shadowColor);
                // Up to 11 rows from rankOffset, 20 px apart: the rank is i + 1, the score
                // right-aligned at x 105 (anchor 24, TOP|RIGHT) and the name left-aligned at 135.
                for (int i = this.rankOffset; i < this.rankOffset + 11 && i < this.rankLines.length; ++i) {
                    int separatorPos = this.rankLines[i].indexOf("|");
                    // A row with no "|" or one at position 0 draws nothing but still takes its 20
                    // px, so numbering stays tied to the list index.
                    if (separatorPos > 0) {
                        ChallengeScreen.drawOutlinedText(CanvasState.graphics, "" + (i + 1), 15, y, 20, this.textColor, this.shadowColor);
                        ChallengeScreen.drawOutlinedText(CanvasState.graphics, this.rankLines[i].substring(0, separatorPos), 105, y, 24, this.textColor, this.shadowColor);
                        String nickName = this.rankLines[i].substring(separatorPos + 1, this.rankLines[i].length());
                        // A name wider than 90 px is cut to its first 4 characters followed by
                        // "...".
                        if (CanvasState.font.stringWidth(nickName) > 90) {
                            nickName = nickName.substring(0, 4) + "...";
                        }
                        ChallengeScreen.drawOutlinedText(CanvasState.graphics, nickName, 135, y, 20, this.textColor, this.shadowColor);
                    }
                    y += 20;
                }
                break;
            }
            case 3: {
                // rankOffset is scrolled by the host (GameScreen.drawRankList)
                int y = 50;
                // scroll bar
                if (13 < this.rankLines.length) {
                    CanvasState.graphics.setColor(9546);
                    CanvasState.graphics.drawRect(230, 50, 2, 270);
                    CanvasState.graphics.setColor(745597);
                    CanvasState.graphics.fillRect(231, 50, 1, 270);
                    CanvasState.graphics.setColor(4848122);
                    // Same thumb math for 13 rows over 270 px: 3510 = 270 * 13.
                    CanvasState.graphics.fillRect(231, 50 + this.rankOffset * 270 / this.rankLines.length, 1, 3510 / this.rankLines.length);
                }
                CanvasState.graphics.setColor(this.textColor);
                for (int i = this.rankOffset; i < this.rankOffset + 13 && i < this.rankLines.length; ++i) {
                    ChallengeScreen.drawOutlinedText(CanvasState.graphics, this.rankLines[i], 120, y, 17, 16777215, 16777215);
                    y += 20;
                }
            }
        }
    }

    @Override
    public final void paintChallenge(int step) {
        CanvasState.beginFrame(0);
        switch (step) {
            case 0: {
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668", 120, 160, 17, this.textColor, this.shadowColor);
                break;
            }
            case 1: {
                // The opponent's panel is on top (y 67 to 127, name left, score right-aligned) and
                // the player's below (y 127 to 187, mirrored); a name wider than nameMaxWidth is
                // cut to 6 characters.
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6311\u6218\u7b49\u7ea7\uff1a" + this.network.oppInfo.level, this.nameMargin, 45, 20, 6750207, 3355392);
                CanvasState.graphics.setColor(13408563);
                CanvasState.graphics.fillRect(11, 67, 218, 60);
                String oppName = this.network.oppInfo.nickName;
                if (CanvasState.font.stringWidth(oppName) > this.nameMaxWidth) {
                    oppName = this.network.oppInfo.nickName.substring(0, 6);
                }
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, oppName, this.nameMargin + 30, 68, 20, this.textColor, this.shadowColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, this.network.oppInfo.score + "\u5206", 240 - this.nameMargin, 68, 24, this.textColor, this.shadowColor);
                // Each panel shows formatDataKey type 0 of its key after a fixed label, the
                // opponent's on the left and the player's on the right.
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6311\u6218\u5173\u5361\uff1a" + this.formatDataKey(this.network.oppInfo.dataKey, 0), this.nameMargin + 40, 108, 20, this.textColor, this.shadowColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6311\u6218\u7b49\u7ea7\uff1a" + this.network.myInfo.level, 240 - this.nameMargin, 107, 24, 6750207, 3355392);
                CanvasState.graphics.setColor(13408563);
                CanvasState.graphics.fillRect(11, 127, 218, 60);
                String myName = this.network.myInfo.nickName;
                if (CanvasState.font.stringWidth(myName) > this.nameMaxWidth) {
                    myName = this.network.myInfo.nickName.substring(0, 6);
                }
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, myName, 240 - this.nameMargin - 30, 128, 24, this.textColor, this.shadowColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, this.network.myInfo.score + "\u5206", this.nameMargin, 128, 20, this.textColor, this.shadowColor);
                System.out.println("this.getDataValue(qqnet.userInfo.dataKey, Data_Blade)======================= " + this.formatDataKey(this.network.myInfo.dataKey, 1));
                String dataKeyBlade = "\u4f7f\u7528\u6b66\u5668\uff1a" + this.formatDataKey(this.network.myInfo.dataKey, 1);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6311\u6218\u5173\u5361\uff1a" + this.formatDataKey(this.network.myInfo.dataKey, 0), 240 - this.nameMargin - 40, 168, 24, this.textColor, this.shadowColor);
                break;
            }
            case 2: {
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6311\u6218\u5f02\u5e38\uff01", 120, 160, 17, this.textColor, this.shadowColor);
                break;
            }
            case 3: {
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6b63\u5728\u6311\u6218\u5176\u4ed6\u9009\u624b\uff0c\u65e0\u6cd5\u7ee7\u7eed" + this.network.oppInfo.nickName, 120, 160, 17, this.textColor, this.shadowColor);
            }
        }
    }

    @Override
    public final void paintGiveUp(int state) {
        CanvasState.beginFrame(0);
        switch (state) {
            case 0: {
                CanvasState.graphics.setColor(this.textColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668", 120, 160, 17, this.textColor, this.shadowColor);
                break;
            }
            case 1: {
                CanvasState.graphics.setColor(this.textColor);
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u6210\u529f\u653e\u5f03\u5bf9\u624b", 120, 160, 17, this.textColor, this.shadowColor);
                break;
            }
            case 2: {
                ChallengeScreen.drawOutlinedText(CanvasState.graphics, "\u653e\u5f03\u5bf9\u624b\u5931\u8d25", 120, 160, 17, this.textColor, this.shadowColor);
            }
        }
    }

    @Override
    public final void paintMoreGamesIcon(Graphics g) {
        // Loads only slots 3, 4 and 6 when slot 4 is empty, so the icon can be drawn before the
        // picker has loaded everything.
        if (this.images[4] == null) {
            try {
                this.images[3] = Image.createImage("/moregame/3.png");
                this.images[4] = Image.createImage("/moregame/4.png");
                this.images[6] = Image.createImage("/moregame/6.png");
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println("\u52a0\u8f7d\u66f4\u591a\u6e38\u620f\u56fe\u7247\u5f02\u5e38");
            }
        }
        // Shares frame with the picker, so frames 0-1 and 2-3 pick the halves of images[3] and the
        // 2 px shift of the other two images.
        ++this.frame;
        this.frame &= 3;
        g.drawRegion(this.images[3], 0, this.frame < 2 ? 0 : this.images[3].getHeight() / 2, this.images[3].getWidth(), this.images[3].getHeight() / 2, 0, 240, 320, 40);
        g.drawImage(this.images[4], 230, 316 + (this.frame < 2 ? 0 : 2), 40);
        g.drawImage(this.images[6], 145 + (this.frame < 2 ? 0 : 2), 314, 36);
    }
}
