/*
 * Shows one modal dialog at a time, centred on a 240x320 screen. A show method sets the mode (0
 * text with a key prompt, 1 confirm with two labels, 4 and 5 listener-drawn panels), lays out the
 * text and starts a grow animation. paint, called repeatedly, grows or shrinks the box by a third
 * of its target size per call, draws the mode's content once fully open, and reads
 * CanvasState.keyCode to set the accept or back flag and call dismiss. All state is static, so a
 * new show call replaces whatever was open. When the shrink ends and result is not -1, the
 * DialogListener stored by setup gets onAccept or onBack and then onDialogFinished.
 */
package app.sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.graphics.ImageUtil;
import app.ui.ButtonRenderer;
import app.ui.SelectionState;
import app.ui.TextPanel;
import app.ui.TextUtil;
import game.GameScreen;
import game.scene.SceneMain;
import lib.kit.core.DialogListener;

public final class MessageDialog {
    private static int paddingX = 7;
    private static int paddingY = 7;
    /**
     * True from a show call until the shrink animation reaches zero height; paint draws nothing
     * while it is false.
     */
    private static boolean active;
    /**
     * Incremented by each show method and decremented by dismiss.
     */
    private static int openCount;
    /**
     * Id passed to the listener's paint call; -1 means no listener method is called when the
     * dialog closes, and isAccepted then reports the accept flag.
     */
    private static int result = -1;
    private static int lastId = -1;
    private static TextPanel textRenderer = new TextPanel();
    private static ButtonRenderer buttonRenderer = new ButtonRenderer();
    private static SelectionState selection;
    /**
     * Counts paints in mode 0; a duration of -1 means wait for a key instead of timing out.
     */
    private static int timer;
    private static int duration;
    private static boolean fadingIn;
    private static boolean fadingOut;
    /**
     * When false, paint fits the box height to contentHeight plus padding; showOptions and
     * showDetail set it true to keep the given size.
     */
    private static boolean fixedSize = false;
    /**
     * Pixel height of the laid-out text plus whatever each show method reserves below it (prompt
     * image or label row).
     */
    private static int contentHeight;
    private static String primaryText;
    private static String secondaryText;
    private static int value;
    private static String[] items = null;
    private static boolean ready = false;
    private static Image boxImage;
    private static Image buttonImage;
    private static int animFrame;
    private static int boxColor;
    private static int alpha;
    /**
     * Current animated box size, grown and shrunk by paint in steps of a third of the target.
     */
    private static int curWidth;
    private static int curHeight;
    private static int width = 240;
    private static int height = 320;
    private static boolean acceptRequested;
    /**
     * Set by key handling in paint and read when the shrink ends to choose onAccept or onBack;
     * resetFlags clears both.
     */
    private static boolean backRequested;
    /**
     * Highlighted row in mode 2; reset to -1 after a confirm dialog closes.
     */
    private static int selectedIndex;
    private static int textColor;
    private static int normalColor;
    private static int highlightColor;
    private static String markupStart;
    private static String markupEnd;
    private static boolean boldText;
    private static boolean extraFlag;
    private static boolean useSmallFont;
    private static int fontSize;
    private static DialogListener callback;
    private static boolean dismissed;
    /**
     * Set by showText and cleared by dismiss; in modes 0, 4 and 5 it makes any key close the
     * dialog instead of only fire, 5 or the soft keys.
     */
    public static boolean showing;
    private static int spinnerFrame;
    
    /**
     * Must run before any dialog with a non -1 result finishes closing, because paint then calls
     * the stored listener.
     */
    public static void setup(DialogListener cb) {
        // Store callback
        callback = cb;

        // Load resources with error handling
        Image box = null;
        Image button = null;

        // An exception leaves any image not yet loaded as null; a null buttonImage switches mode 0
        // to the blinking text prompt and an 18 px prompt allowance.
        try {
            box = Image.createImage("/box.png");
            button = Image.createImage("/button.png");
        } catch (Exception e) {
            // Resources not found, use defaults (null)
        }

        useSmallFont = false;
        fontSize = 2;
        markupStart = "|";
        markupEnd = "\\";
        boldText = false;
        extraFlag = false;

        // Color configuration
        int primary = 0xFF0000;
        int secondary = 0x0000FF;
        int bg = 0xFFFFFF;

        // Initialize text panel
        textRenderer.setColor(16777215);
        // Soft key labels are drawn in white, list rows in blue and the selected row in red.
        textColor = bg;
        normalColor = secondary;
        highlightColor = primary;

        int menuWidth = 240;
        int menuHeight = 320;

        width = Math.min(240, menuWidth);
        height = Math.min(320, menuHeight);
        fixedSize = false;

        // Replaces the initial 7 px padding, so laid-out text is 240 - 2 * 15 = 210 px wide.
        paddingX = 15;
        paddingY = 15;
        alpha = 95;
        boxColor = 0xFFFFFF;
        boxImage = box;
        selection = null;
        buttonImage = button;
    }

    public static int getResult() {
        return result;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isShowing() {
        return isActive();
    }

    // Closes the open dialog (it fades out)
    public static void close() {
        // Ignored when nothing is open or the box is already shrinking, so dismiss runs once per
        // dialog and openCount drops only once.
        if (active && !fadingOut) {
            dismiss();
        }
    }

    public static void setMargins(int x, int y) {
        paddingX = x;
        paddingY = y;
    }

    /**
     * Dialogs with an id report through the listener instead, so this returns false for them and
     * the raw accept flag only when result is -1.
     */
    public static boolean isAccepted() {
        if (result != -1) {
            return false;
        }
        return acceptRequested;
    }

    public static void resetFlags() {
        acceptRequested = false;
        backRequested = false;
    }

    public static void paint(Graphics g) {
        if (!active) return;

        // Screen dimensions
        int SCREEN_WIDTH = 240;
        int SCREEN_HEIGHT = 320;

        // Calculate target dimensions
        int targetWidth = width;
        int targetHeight = height;

        // Example with 16 px lines and 15 px padding: three lines give contentHeight 48, so the
        // height shrinks to 48 + 30 = 78; a single 16 px line is raised to the two-line minimum 32
        // + 30 = 62.
        if (!fixedSize) {
            if (targetHeight > contentHeight + (paddingY << 1)) {
                targetHeight = contentHeight + (paddingY << 1);
            }
            if (targetHeight < (TextUtil.getLineHeight(useSmallFont, fontSize) << 1) + (paddingY << 1)) {
                targetHeight = (TextUtil.getLineHeight(useSmallFont, fontSize) << 1) + (paddingY << 1);
            }
        }

        // Handle fade animations
        if (fadingIn) {
            finished = false;

            curWidth += targetWidth / 3;
            if (curWidth > targetWidth) {
                curWidth = targetWidth;
            }

            curHeight += targetHeight / 3;
            if (curHeight > targetHeight) {
                curHeight = targetHeight;
                finished = true;
                fadingIn = false;
            }
        } else if (fadingOut) {
            finished = false;

            curWidth -= targetWidth / 3;
            if (curWidth < 0) {
                curWidth = 0;
            }

            curHeight -= targetHeight / 3;
            if (curHeight < 0) {
                curHeight = 0;
                fadingOut = false;
                active = false;

                if (result != -1) {
                    if (acceptRequested) {
                        resetFlags();
                        callback.onAccept();
                    }
                    if (backRequested) {
                        resetFlags();
                        callback.onBack();
                    }
                    callback.onDialogFinished();
                }
            }
        }

        // Centres the current box; with curWidth 80 mid-growth the left edge is (240 - 80) / 2 =
        // 80.
        int centerX = (SCREEN_WIDTH - curWidth) / 2;
        int centerY = (SCREEN_HEIGHT - curHeight) / 2;

        // Modes 4 and 5 shade the whole screen behind the box.
        if (mode == 4 || mode == 5) {
            // Darken the background
            SceneMain.fillShade(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 70);
        }

        int dialogWidth = curWidth;
        int dialogHeight = curHeight;

        SceneMain.drawPanel(g, centerX, centerY, dialogWidth, dialogHeight, 0);

        // Early return while animating
        if (!finished) {
            return;
        }

        // Draw content based on mode
        int contentY = centerY + paddingY;

        // Adjust position if content is smaller than dialog
        if (contentHeight + (paddingY << 1) < targetHeight) {
            contentY = (SCREEN_HEIGHT - contentHeight) / 2;
        }

        // Special case: ranking screen
        if (GameScreen.isInRankScene() &&
            (CanvasState.keyCode == -5 || CanvasState.keyCode == 53)) {
            return;
        }

        // Draw mode-specific content
        switch (mode) {
            // 0x11 equals Graphics.HCENTER | TOP, so the text is centred horizontally and hangs
            // below contentY.
            case 0: // SIMPLE_TEXT - Just text, auto-dismiss or wait for key
                buttonRenderer.render(textRenderer, SCREEN_WIDTH >> 1, contentY, 0x11,
                    useSmallFont, fontSize, true, true, 2, selection);

                if (duration == -1) {
                    // Draw "Press any key" prompt
                    int promptY = centerY + curHeight - paddingY / 2;
                    int anchor = 0x21;

                    if (buttonImage != null) {
                        // The prompt image holds two frames side by side; animFrame cycles 0 to 3
                        // here, so animFrame / 2 shows each frame for two paints.
                        int frameW = buttonImage.getWidth() / 2;
                        int frameH = buttonImage.getHeight();
                        int frameIdx = animFrame / 2;

                        ImageUtil.drawAnchored(buttonImage,
                            SCREEN_WIDTH >> 1, promptY,
                            frameIdx * frameW, 0,
                            frameW, frameH,
                            anchor);

                        animFrame = ++animFrame % 4;
                    } else {
                        drawBlinkingText(g, "任意键继续", SCREEN_WIDTH >> 1, promptY, anchor);
                    }

                    // 53 is the key code of digit 5.
                    if (showing) {
                        // Close on any key
                        if (CanvasState.keyCode != CanvasState.NO_KEY) {
                            dismiss();
                        }
                    } else {
                        // Close on key 5 or fire
                        if (CanvasState.keyCode == 53 || CanvasState.keyCode == -5) {
                            dismiss();
                        }
                    }
                } else {
                    // Auto-dismiss after timeout
                    if (++timer >= duration) {
                        dismiss();
                    }
                }
                return;

            case 1: // CONFIRM_DIALOG
                // A single line is centred; several lines start at the left padding, with 0x14
                // being LEFT | TOP.
                buttonRenderer.render(textRenderer,
                    textRenderer.getLineCount() == 1 ? (SCREEN_WIDTH >> 1) : centerX + paddingX,
                    contentY,
                    textRenderer.getLineCount() == 1 ? 0x11 : 0x14,
                    useSmallFont, fontSize, true, true, 2, selection);

                g.setColor(textColor);

                // Draw the soft key labels
                int ty = centerY + targetHeight - paddingY - 1;
                TextUtil.drawString(primaryText, centerX + paddingX, ty, 36);
                TextUtil.drawString(secondaryText, (centerX + targetWidth) - paddingX, ty, 40);

                // Handle input
                switch (CanvasState.keyCode) {
                    case -7: // right soft key
                        backRequested = true;
                        dismiss();
                        selectedIndex = -1;
                        return;

                    // Code -6, fire (-5) and 5 all accept.
                    case -6:
                    case -5:
                    case 53:
                        acceptRequested = true;
                        dismiss();
                        selectedIndex = -1;
                        return;

                    default:
                        return;
                }

            case 2: { // OPTION_LIST
                    int listY = contentY;
                    // Draw menu items
                    for (int i = 0; i < items.length; i++) {
                        // Highlight selected item
                        g.setColor(i == selectedIndex ? highlightColor : normalColor);

                        String text = items[i];
                        int textY = listY;
                        int flags = 0x11;

                        TextUtil.drawString(text, SCREEN_WIDTH >> 1, textY, flags);

                        listY += TextUtil.getLineHeight(useSmallFont, fontSize);
                    }

                    // Handle input
                    switch (CanvasState.keyCode) {
                        case -2:
                        case 56:
                            selectedIndex++;
                            if (selectedIndex > items.length - 1) {
                                selectedIndex = 0;
                            }
                            break;

                        case -1:
                        case 50:
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = items.length - 1;
                            }
                            break;

                        case -5:
                        case 53:
                            acceptRequested = true;
                            dismiss();
                            return;

                        case -7:
                            backRequested = true;
                            dismiss();
                            return;

                        default:
                            return;
                    }
                }
                return;

            case 3: // VALUE_SPINNER
                int spinnerY = contentY;

                // Draw the value
                g.setColor(0xFF00FF);
                int indicatorY = spinnerY;
                int CENTER = 0x11;
                // Shows the value as decimal text, so 7 becomes "7".
                String indicators = new StringBuffer().append("").append(value).toString();
                TextUtil.drawString(indicators, SCREEN_WIDTH >> 1, indicatorY, CENTER);

                // Animate
                spinnerFrame = (spinnerFrame + 1) % 4;

                // Draw OK and Cancel text
                g.setColor(textColor);

                spinnerY = centerY + targetHeight - paddingY - 1;
                TextUtil.drawString("确认", centerX + paddingX, spinnerY, 36);
                TextUtil.drawString("返回", (centerX + targetWidth) - paddingX, spinnerY, 40);

                // Handle input
                int key = CanvasState.keyHeldTicks > 5 ? CanvasState.keyHeld : CanvasState.keyCode;

                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        acceptRequested = true;
                        dismiss();
                        return;

                    case -3:
                    case 52:
                        // The value never goes below 0 here.
                        if (value > 0) {
                            value--;
                        }
                        return;

                    case -4:
                    case 54:
                        if (value < 0) {
                            value++;
                        }
                        return;

                    // Closes without setting backRequested, so a listener gets only
                    // onDialogFinished.
                    case -7:
                        dismiss();
                        return;

                    default:
                        return;
                }

            case 4: // INPUT_DIALOG
                // The listener draws the panel body, receiving the result id and the current box
                // bounds.
                callback.paintDialogContent(g, result, centerX, centerY, dialogWidth, dialogHeight);

                if (primaryText != null) {
                    SceneMain.drawTextPanel(g, primaryText);
                }
                if (secondaryText != null) {
                    SceneMain.drawRightPanelText(g, secondaryText);
                }

                // For a showing dialog any key sets acceptRequested and breaks out to the shared
                // dismiss after the switch.
                if (showing) {
                    if (CanvasState.keyCode != CanvasState.NO_KEY) {
                        acceptRequested = true;
                        break;
                    } else {
                        return;
                    }
                } else {
                    switch (CanvasState.keyCode) {
                        case -7:
                            // Back needs a right label unless the mode is 5.
                            if (secondaryText != null || mode == 5) {
                                backRequested = true;
                                dismiss();
                            }
                            return;

                        case -6:
                        case -5:
                        case 53:
                            // Accept needs a left label unless the mode is 5.
                            if (primaryText == null && mode != 5) {
                                return;
                            }
                            acceptRequested = true;
                            dismiss();
                            return;

                        default:
                            return;
                    }
                }

            // Same drawing and key rules as mode 4; here the mode == 5 tests hold, so back and
            // accept work even without labels.
            case 5: // PIN_INPUT
                callback.paintDialogContent(g, result, centerX, centerY, dialogWidth, dialogHeight);

                if (primaryText != null) {
                    SceneMain.drawTextPanel(g, primaryText);
                }
                if (secondaryText != null) {
                    SceneMain.drawRightPanelText(g, secondaryText);
                }

                if (showing) {
                    if (CanvasState.keyCode != CanvasState.NO_KEY) {
                        acceptRequested = true;
                        break;
                    } else {
                        return;
                    }
                } else {
                    switch (CanvasState.keyCode) {
                        case -7:
                            if (secondaryText != null || mode == 5) {
                                backRequested = true;
                                dismiss();
                            }
                            return;

                        case -6:
                        case -5:
                        case 53:
                            if (primaryText == null && mode != 5) {
                                return;
                            }
                            acceptRequested = true;
                            dismiss();
                            return;

                        default:
                            return;
                    }
                }

            default:
                return;
        }

        // Reached only through the break in modes 4 and 5 when a key was pressed on a showing
        // dialog.
        dismiss();
    }

    /**
     * Opens a mode 4 box of exactly w by h without laying out text; contentHeight keeps the value
     * from the previous show call and only moves contentY.
     */
    public static void showOptions(int resultCode, int w, int h, String leftText, String rightText) {
        mode = 4;
        result = resultCode;

        width = w;
        height = h;
        fixedSize = true;

        ++openCount;
        fadingIn = true;
        fadingOut = false;
        finished = false;
        active = true;

        primaryText = leftText;
        secondaryText = rightText;
    }

    /**
     * False while the box is growing or shrinking; paint draws content and reads keys only when it
     * is true.
     */
    private static boolean finished;

    /**
     * Works like showOptions with mode 5, but also lays the text into the box width minus padding
     * and records its height.
     */
    public static void showDetail(int resultCode, String text, int w, int h, String leftText, String rightText) {
        mode = 5;
        result = resultCode;

        width = w;
        height = h;
        fixedSize = true;

        ++openCount;
        fadingIn = true;
        fadingOut = false;
        finished = false;
        active = true;

        primaryText = leftText;
        secondaryText = rightText;

        // The height limit is rounded down to whole lines: a 200 px box with 15 px padding and 16
        // px lines gives (200 - 30) / 16 * 16 = 160.
        layoutText(text, width - (paddingX << 1),
            (height - (paddingY << 1)) / TextUtil.getLineHeight(useSmallFont, fontSize) * TextUtil.getLineHeight(useSmallFont, fontSize));

        contentHeight = textRenderer.getLineCount() * TextUtil.getLineHeight(useSmallFont, fontSize);
    }

    /**
     * showText resets result to -1, so the id is set afterwards; with a non -1 id the listener is
     * called when the dialog closes.
     */
    public static void showProgress(int dialogId, String text, int resultCode) {
        int PROGRESS = 20;
        showText(text, PROGRESS);
        result = resultCode;
    }

    /**
     * Mode 0 on the full 240x320 area waiting for a key (duration -1); showing is set so any key
     * closes it.
     */
    public static void showText(String text, int messageType) {
        showing = true;
        mode = 0;
        result = -1;
        width = 240;
        height = 320;
        fixedSize = false;
        ++openCount;
        timer = 0;
        duration = -1;
        fadingIn = true;
        fadingOut = false;
        finished = false;
        active = true;

        // Layout text with fixed line limit
        layoutText(text, width - (paddingX << 1),
            (height - (paddingY << 1)) / TextUtil.getLineHeight(useSmallFont, fontSize) * TextUtil.getLineHeight(useSmallFont, fontSize));

        contentHeight = textRenderer.getLineCount() * TextUtil.getLineHeight(useSmallFont, fontSize);

        // Reserves room for the prompt below the text: the prompt image height, or 18 px for the
        // blinking text.
        if (buttonImage != null) {
            contentHeight += buttonImage.getHeight();
        } else {
            contentHeight += 18;
        }
    }

    /**
     * Passes -1 as the result, so closing calls no listener method and the caller reads isAccepted
     * instead.
     */
    public static void showConfirm(String message, String leftText, String rightText) {
        int resultId = -1;
        showDialog(resultId, message, leftText, rightText);
    }

    public static void showDialog(int resultCode, String text, String leftText, String rightText) {
        mode = 1;
        result = resultCode;
        width = 240;
        height = 320;
        fixedSize = false;

        ++openCount;
        fadingIn = true;
        fadingOut = false;
        finished = false;
        active = true;

        primaryText = leftText;
        secondaryText = rightText;

        layoutText(text, width - (paddingX << 1),
            (height - (paddingY << 1)) / TextUtil.getLineHeight(useSmallFont, fontSize) * TextUtil.getLineHeight(useSmallFont, fontSize));

        // Two extra line heights reserve the row for the soft key labels below the text.
        contentHeight = textRenderer.getLineCount() * TextUtil.getLineHeight(useSmallFont, fontSize)
                      + (TextUtil.getLineHeight(useSmallFont, fontSize) << 1);
    }

    /**
     * Starts the shrink; active stays true until paint brings the height to zero. Clearing showing
     * and the small font flag gives the next dialog the default font and key rules.
     */
    private static void dismiss() {
        --openCount;
        timer = 0;
        fadingOut = true;
        finished = false;
        useSmallFont = false;
        showing = false;
        dismissed = false;
    }

    /**
     * animFrame runs 0 to 7 and the text is drawn for 0 to 3, so it shows on half the paints in
     * blocks of four; it shares animFrame with the prompt image animation.
     */
    public static void drawBlinkingText(Graphics g, String text, int x, int y, int anchor) {
        if (animFrame < 4) {
            g.setColor(0xFFFFFF);
            TextUtil.drawStringInFont(text, x, y, anchor, useSmallFont);
        }
        animFrame = ++animFrame % 8;
    }

    /**
     * Selects the paint branch: 0 text, 1 confirm, 2 list, 3 value, 4 and 5 listener panels.
     */
    private static byte mode;

    /**
     * Feeds the text to the shared TextPanel with the current font and the markup delimiters from
     * setup; the panel's line count then drives contentHeight.
     */
    private static void layoutText(String text, int columnWidth, int fixedLines) {
        textRenderer.setColor(16777215);
        textRenderer.setText(text);
        textRenderer.layout(columnWidth, fixedLines, useSmallFont, markupEnd, markupStart, boldText, extraFlag);
    }
}
