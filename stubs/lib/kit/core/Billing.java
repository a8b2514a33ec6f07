package lib.kit.core;

import java.util.Hashtable;

// Stand-in for the China Mobile activation service (CMWAP request with sender/cpId/cpServiceId/fid/key).
// Nothing is sent: send() answers "not activated" a moment later on its own thread, sets the message shown
// in scene 120 and calls host.startGame(). It always refuses: activated stays false.
public final class Billing
{
    // the game (GameScreen sets it), told when the answer has come
    public static GameEvents host;
    public static boolean activated;
    private static final int DELAY_MS = 1000;
    private static final Hashtable params = new Hashtable();
    private static String message = "";

    public static void reset()
    {
        params.clear();
        message = "";
    }

    public static void setParam(String key, String value)
    {
        params.put(key, value == null ? "" : value);
    }

    public static void send()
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
                message = "\u6fc0\u6d3b\u5931\u8d25\uff1a\u65e0\u6cd5\u8fde\u63a5\u5230\u6fc0\u6d3b\u670d\u52a1\u5668\uff0c\u8bf7\u786e\u8ba4\u5df2\u8bbe\u7f6eCMWAP\u540e\u91cd\u8bd5\u3002";
                if (host != null)
                {
                    host.startGame();
                }
            }
        }).start();
    }

    public static String getMessage()
    {
        return message;
    }
}
