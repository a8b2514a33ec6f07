package moregame.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.MBox;
import com.tencent.mbox.cp.MBoxListener;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

// The game's wrapper of the Tencent MBox SDK: keeps my, the opponent's and the list's player data, hands the
// SDK's answers to ChallengeScreen on the UI thread
public final class MBoxClient
    implements MBoxListener, Runnable
{
    // 1: the pending operation is an MBox command (QQ community), 0: score upload or ranking
    public static int loadMode;
    public MBox mbox;
    public UserInfo myInfo;
    public UserInfo oppInfo;
    public UserInfo[] players = new UserInfo[0];
    private final ShareCallback callback;
    private final Display display;
    /**
     * Filled on the SDK thread and drained on the UI thread. run() takes and removes each element
     * under its lock. Vector's own methods synchronize on the same object.
     */
    private final Vector answers = new Vector();

    public MBoxClient(MIDlet midlet, Display display, Canvas canvas, int leftKey, int rightKey, int w, int h, ShareCallback callback,
        int appId, int channelId, String defaultName)
    {
        this.callback = callback;
        this.display = display;
        this.mbox = new MBox(midlet, display, canvas, leftKey, rightKey, w, h, this, appId, channelId, defaultName);
    }

    // an operation of this type begins (6 ranking, 7 list, 8 challenge, 9 give-up): answers still queued
    // for an earlier one, which the player has left, are not delivered to it
    public void start(int type)
    {
        answers.removeAllElements();
    }

    // the ranking query (after start(6)); the text arrives as data type 3
    public void requestRanking()
    {
        mbox.requestRanking();
    }

    public void upload(int score, String title, String text, String extra)
    {
        mbox.uploadScore(score, title, text, extra);
    }

    // opens the QQ community page; the screen goes to the SDK until closeCommunity
    public void openCommunity()
    {
        // The screen is marked as handed over before the SDK takes it.
        callback.setLoading(false);
        mbox.startMBox(2, 0);
    }

    // leaves the community page: the screen goes back to the game
    public void close()
    {
        mbox.closeMBox();
    }

    // every frame while waiting: the answers that arrived
    public void refresh()
    {
        // Also delivers when no display was given, so callSerially was never asked for. run()
        // returns at once on an empty queue, so a second drain is harmless.
        run();
    }

    // SDK thread: queue the answer for the UI thread
    public void onNetworkResult(int commandId, ResponseInfo info)
    {
        // The command id is boxed so that id and answer fit one element. Answers are delivered in
        // arrival order.
        answers.addElement(new Object[] { new Integer(commandId), info });
        if (display != null)
        {
            // One posted run() may drain several answers; the later posted calls then find the
            // queue empty.
            display.callSerially(this);
        }
    }

    // UI thread: deliver the queued answers
    public void run()
    {
        while (true)
        {
            Object[] a;
            synchronized (answers)
            {
                if (answers.isEmpty())
                {
                    return;
                }
                a = (Object[]) answers.elementAt(0);
                // The answer leaves the queue before its callback runs, with the lock already
                // released. Answers the SDK queues meanwhile are delivered by this same loop.
                answers.removeElementAt(0);
            }
            int cmd = ((Integer) a[0]).intValue();
            ResponseInfo info = (ResponseInfo) a[1];
            switch (cmd)
            {
            case MBox.CMD_CLOSED:
                // The SDK's close code becomes the action (0 back, 1 home).
                callback.closeCommunity(info.getCode());
                break;
            case MBox.CMD_UPLOAD:
                // Upload and ranking answers become data types 2 and 3, failed when the code is
                // nonzero. Every other command reaches onNetworkResult unchanged.
                callback.onDataReady(2, info.getCode() != 0, info.getMessage());
                break;
            case MBox.CMD_RANKING:
                callback.onDataReady(3, info.getCode() != 0, info.getMessage());
                break;
            default:
                callback.onNetworkResult(cmd, info);
            }
        }
    }
}
