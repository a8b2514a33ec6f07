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
// SDK's answers to ChallengeScreen on the UI thread, and reports an operation that gets no answer as failed
public final class MBoxClient
    implements MBoxListener, Runnable
{
    private static final long TIMEOUT_MS = 15000;
    // 1: the pending operation is an MBox command (QQ community), 0: score upload or ranking
    public static int loadMode;
    public MBox mbox;
    public UserInfo myInfo;
    public UserInfo oppInfo;
    public UserInfo[] players = new UserInfo[0];
    private final ShareCallback callback;
    private final Display display;
    private final Vector answers = new Vector();
    private int pendingType = -1;
    private long pendingSince;

    public MBoxClient(MIDlet midlet, Display display, Canvas canvas, int leftKey, int rightKey, int w, int h, ShareCallback callback,
        int appId, int channelId, String defaultName)
    {
        this.callback = callback;
        this.display = display;
        this.mbox = new MBox(midlet, display, canvas, leftKey, rightKey, w, h, this, appId, channelId, defaultName);
    }

    // an operation of this type is under way (6 ranking, 7 list, 8 challenge, 9 give-up, 2 upload)
    public void start(int type)
    {
        pendingType = type;
        pendingSince = System.currentTimeMillis();
    }

    // the ranking query (after start(6)); the text arrives as data type 3
    public void show()
    {
        mbox.requestRanking();
    }

    public void upload(int score, String title, String text, String extra)
    {
        start(2);
        mbox.uploadScore(score, title, text, extra);
    }

    // opens the QQ community page; the screen goes to the SDK until closeCommunity
    public void back()
    {
        callback.setLoading(false);
        mbox.startMBox(2, 0);
    }

    // leaves the community page: the screen goes back to the game
    public void close()
    {
        mbox.closeMBox();
    }

    // every frame while waiting: the answers that arrived, or the failure of an operation that timed out
    public void refresh()
    {
        run();
        if (pendingType >= 0 && System.currentTimeMillis() - pendingSince > TIMEOUT_MS)
        {
            int type = pendingType;
            pendingType = -1;
            // the ranking's answer, and so its failure, is data type 3
            callback.onDataReady(type == 6 ? 3 : type, true, loadMode == 1 ? "QQ\u793e\u533a\u8fde\u63a5\u8d85\u65f6" : "\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6");
        }
    }

    // SDK thread: queue the answer for the UI thread
    public void onNetworkResult(int commandId, ResponseInfo info)
    {
        answers.addElement(new Object[] { new Integer(commandId), info });
        if (display != null)
        {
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
                answers.removeElementAt(0);
            }
            int cmd = ((Integer) a[0]).intValue();
            ResponseInfo info = (ResponseInfo) a[1];
            pendingType = -1;
            switch (cmd)
            {
            case MBox.CMD_CLOSED:
                callback.closeCommunity(info.getCode());
                break;
            case MBox.CMD_UPLOAD:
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
