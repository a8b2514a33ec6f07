package com.tencent.mbox.cp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

// Stand-in for the Tencent MBox SDK and its community server: QQ login, the community page, my and the
// opponent's info, the player lists by category, joining and giving up a challenge, score upload and the
// ranking text. The server keeps its players in memory, seeded from players.txt beside this file
// (uid|nickName|score|level|challengeLevel|weaponBits|tags 1 friend 2 enemy|rival uid; row 1 = the local player),
// with uploaded scores added. Every answer arrives later on an SDK thread through MBoxListener.onNetworkResult.
// Joining answers -1 when I already challenge another player or the chosen player is in a challenge.
public final class MBox implements CommandListener
{
    public static final int CMD_CLOSED = 5, CMD_MY_INFO = 7, CMD_OPP_INFO = 8, CMD_PLAYERS = 9, CMD_JOIN = 10, CMD_GIVE_UP = 11,
        CMD_UPLOAD = 12, CMD_RANKING = 13;
    private static final int DELAY_MS = 300;
    private static Vector players;
    private static boolean offline;

    private final Display display;
    private final Canvas canvas;
    private final MBoxListener listener;
    private final String defaultName;
    private volatile boolean login;
    private Form community;
    private UserInfo me;
    private UserInfo opp;
    private UserInfo[] list = new UserInfo[0];

    public MBox(MIDlet midlet, Display display, Canvas canvas, int leftKey, int rightKey, int w, int h, MBoxListener listener,
        int appId, int channelId, String defaultName)
    {
        this.display = display;
        this.canvas = canvas;
        this.listener = listener;
        this.defaultName = defaultName;
    }

    // a test's own call may take the server off the network: every command then answers an error
    public static void setOfflineForTest(boolean down)
    {
        offline = down;
    }

    public boolean isLogin()
    {
        return login;
    }

    // page 1: QQ login (the stand-in logs in as the seed's first player); other pages: the community page
    public void startMBox(int page, int flags)
    {
        if (page == 1)
        {
            post(-1, null, 0);
            return;
        }
        login = true;
        if (display == null)
        {
            post(CMD_CLOSED, null, 0);
            return;
        }
        UserInfo u = local();
        community = new Form("QQ\u793e\u533a");
        community.append(u.nickName + "\n" + u.score + "\u5206  \u7b49\u7ea7" + u.level);
        community.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        community.setCommandListener(this);
        display.setCurrent(community);
    }

    public void commandAction(Command c, Displayable d)
    {
        closeMBox();
        post(CMD_CLOSED, null, 0);
    }

    // gives the screen back to the game canvas
    public void closeMBox()
    {
        if (community != null && display != null)
        {
            display.setCurrent(canvas);
        }
        community = null;
    }

    // 1001: my info (answer 7), 1002: the opponent's info (answer 8)
    public void requestData(int key)
    {
        post(key == 1001 ? CMD_MY_INFO : CMD_OPP_INFO, null, 0);
    }

    // list 1 friends, 2 enemies, 3 scores near mine, 4 best scores; count entries of page (from 1)
    public void requestPlayerInfo(int listType, int count, int page)
    {
        post(CMD_PLAYERS, null, listType << 16 | count << 8 | page);
    }

    public void joinChallenge(String uid, String dataValue, int score)
    {
        post(CMD_JOIN, uid, score);
    }

    public void giveupChallenge(String uid)
    {
        post(CMD_GIVE_UP, uid, 0);
    }

    public void uploadScore(int score, String title, String text, String extra)
    {
        syncStatus();
        post(CMD_UPLOAD, title, score);
    }

    // answer 13: "score|nick|#|score|nick|#|..." best first, "" when nobody has a score
    public void requestRanking()
    {
        post(CMD_RANKING, null, 0);
    }

    public UserInfo getUserInfo()
    {
        return me;
    }

    public UserInfo getOppUserInfo()
    {
        return opp;
    }

    public UserInfo[] getPlayersInfo()
    {
        return list;
    }

    private void post(final int cmd, final String arg, final int n)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(DELAY_MS);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                ResponseInfo info = serve(cmd, arg, n);
                if (cmd == CMD_JOIN || cmd == CMD_GIVE_UP)
                {
                    syncStatus();
                }
                if (info != null)
                {
                    listener.onNetworkResult(cmd, info);
                }
            }
        }).start();
    }

    // the SDK keeps my record (getUserInfo) current when a challenge starts or ends and when a score is sent
    private void syncStatus()
    {
        synchronized (MBox.class)
        {
            if (me != null)
            {
                me.status = local().rival.length() > 0 ? 1 : 0;
            }
        }
    }

    private ResponseInfo serve(int cmd, String arg, int n)
    {
        synchronized (MBox.class)
        {
            UserInfo self = local();
            if (cmd == -1)
            {
                login = true;
                return null;
            }
            if (cmd == CMD_CLOSED)
            {
                return new ResponseInfo(0, null);
            }
            if (offline)
            {
                return new ResponseInfo(1, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            }
            if (cmd == CMD_UPLOAD)
            {
                return upload(self, n);
            }
            if (cmd == CMD_RANKING)
            {
                return new ResponseInfo(0, ranking());
            }
            if (!login)
            {
                return new ResponseInfo(1, "\u672a\u767b\u5f55");
            }
            switch (cmd)
            {
            case CMD_MY_INFO:
                me = self.copy();
                return new ResponseInfo(0, null);
            case CMD_OPP_INFO:
                UserInfo o = find(self.rival.length() > 0 ? self.rival : opp == null ? "" : opp.uid);
                opp = o == null ? null : o.copy();
                return new ResponseInfo(o == null ? 1 : 0, null);
            case CMD_PLAYERS:
                list = select(self, n >> 16, n >> 8 & 255, n & 255);
                return new ResponseInfo(0, null);
            case CMD_JOIN:
                return join(self, find(arg));
            default:
                UserInfo g = find(arg);
                if (g == null)
                {
                    return new ResponseInfo(1, "\u65e0\u6b64\u73a9\u5bb6");
                }
                if (g.rival.equals(self.uid))
                {
                    g.rival = "";
                    self.rival = "";
                }
                opp = g.copy();
                return new ResponseInfo(0, null);
            }
        }
    }

    // -1: I already challenge someone else, or the chosen player is in a challenge; opp is then that challenge's player
    private ResponseInfo join(UserInfo self, UserInfo p)
    {
        if (p == null || p == self)
        {
            return new ResponseInfo(1, "\u65e0\u6b64\u73a9\u5bb6");
        }
        if (self.rival.length() > 0 && !self.rival.equals(p.uid))
        {
            opp = find(self.rival).copy();
            return new ResponseInfo(-1, null);
        }
        opp = p.copy();
        if (p.rival.length() > 0 && !p.rival.equals(self.uid))
        {
            return new ResponseInfo(-1, null);
        }
        p.rival = self.uid;
        self.rival = p.uid;
        return new ResponseInfo(0, null);
    }

    // the best score is kept; a running challenge ends with the upload (a win raises my level)
    private ResponseInfo upload(UserInfo self, int score)
    {
        if (score > self.score)
        {
            self.score = score;
        }
        UserInfo r = find(self.rival);
        StringBuffer sb = new StringBuffer("\u4e0a\u4f20\u6210\u529f\uff0c\u672c\u6b21\u6210\u7ee9").append(score).append("\u5206");
        if (r != null)
        {
            sb.append(score > r.score ? "\uff0c\u6311\u6218\u80dc\u5229\uff01" : "\uff0c\u6311\u6218\u5931\u8d25\u3002");
            self.level += score > r.score ? 1 : 0;
            r.rival = "";
            self.rival = "";
        }
        UserInfo[] all = sorted(self, 4, true);
        for (int i = 0; i < all.length; i++)
        {
            if (all[i] == self)
            {
                sb.append("\n\u5f53\u524d\u6392\u540d\uff1a\u7b2c").append(i + 1).append("\u540d");
            }
        }
        return new ResponseInfo(0, sb.toString());
    }

    private static String ranking()
    {
        UserInfo[] all = sorted(null, 4, true);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].score > 0)
            {
                sb.append(all[i].score).append('|').append(all[i].nickName).append("|#|");
            }
        }
        return sb.toString();
    }

    private static UserInfo[] select(UserInfo self, int listType, int count, int page)
    {
        UserInfo[] all = sorted(self, listType, false);
        int from = Math.max(0, (page - 1) * count);
        int n = Math.max(0, Math.min(count, all.length - from));
        UserInfo[] out = new UserInfo[n];
        for (int i = 0; i < n; i++)
        {
            out[i] = all[from + i].copy();
        }
        return out;
    }

    // the players of a list (1 friends, 2 enemies: tag; 3 nearest score to self; 4 best score), self left out unless withSelf
    private static UserInfo[] sorted(UserInfo self, int listType, boolean withSelf)
    {
        Vector v = new Vector();
        for (int i = 0; i < players.size(); i++)
        {
            UserInfo u = (UserInfo) players.elementAt(i);
            if ((withSelf || i > 0) && (listType > 2 || (u.tags & listType) != 0))
            {
                int key = listType == 3 ? Math.abs(u.score - self.score) : -u.score;
                int at = v.size();
                while (at > 0 && key < (listType == 3 ? Math.abs(((UserInfo) v.elementAt(at - 1)).score - self.score)
                    : -((UserInfo) v.elementAt(at - 1)).score))
                {
                    at--;
                }
                v.insertElementAt(u, at);
            }
        }
        UserInfo[] out = new UserInfo[v.size()];
        v.copyInto(out);
        return out;
    }

    private static UserInfo find(String uid)
    {
        for (int i = 0; uid != null && i < players.size(); i++)
        {
            UserInfo u = (UserInfo) players.elementAt(i);
            if (u.uid.equals(uid))
            {
                return u;
            }
        }
        return null;
    }

    // the local player (row 1 of the seed; this SDK's default name when the seed is missing)
    private UserInfo local()
    {
        if (players == null)
        {
            players = new Vector();
            load();
        }
        if (players.isEmpty())
        {
            UserInfo u = new UserInfo();
            u.uid = "1";
            u.nickName = defaultName.length() > 0 ? defaultName : "QQ\u73a9\u5bb6";
            u.level = 1;
            u.dataKey = "\u0001\u0000";
            players.addElement(u);
        }
        return (UserInfo) players.elementAt(0);
    }

    private static void load()
    {
        InputStream in = MBox.class.getResourceAsStream("players.txt");
        if (in == null)
        {
            return;
        }
        try
        {
            byte[] buf = new byte[4096];
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int k; (k = in.read(buf)) > 0;)
            {
                all.write(buf, 0, k);
            }
            String text = new String(all.toByteArray(), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int i = 0; i <= text.length(); i++)
            {
                char c = i < text.length() ? text.charAt(i) : '\n';
                if (c != '\n')
                {
                    line.append(c);
                    continue;
                }
                String[] f = split(line.toString().trim());
                line.setLength(0);
                if (f.length >= 7)
                {
                    UserInfo u = new UserInfo();
                    u.uid = f[0];
                    u.nickName = f[1];
                    u.score = Integer.parseInt(f[2]);
                    u.level = Integer.parseInt(f[3]);
                    u.dataKey = new String(new char[] { (char) Integer.parseInt(f[4]), (char) Integer.parseInt(f[5]) });
                    u.dataValue = u.dataKey;
                    u.tags = Integer.parseInt(f[6]);
                    u.rival = f.length > 7 ? f[7] : "";
                    players.addElement(u);
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String[] split(String s)
    {
        Vector v = new Vector();
        int from = 0;
        for (int at; (at = s.indexOf('|', from)) >= 0; from = at + 1)
        {
            v.addElement(s.substring(from, at));
        }
        v.addElement(s.substring(from));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
