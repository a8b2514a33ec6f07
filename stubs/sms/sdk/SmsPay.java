package sms.sdk;

import javax.microedition.midlet.MIDlet;

// Stand-in for the SMS billing SDK behind a.b.a.FeeManager, in both of its modes: 3 = the fee SDK
// (pay by fee code), 0 = a direct SMS to the service number. No message is sent: every payment is
// answered "not paid" (-1) a moment later on the SDK's thread. Only a test's own call of
// answerPaidForTest(true) makes it answer "paid" (1).
public final class SmsPay
{
    public interface Listener
    {
        void onPayResult(int result);
    }

    public static final int MODE_SMS = 0, MODE_SDK = 3;
    private static final int DELAY_MS = 500;
    private static boolean testPaid;
    private static MIDlet midlet;
    private static int mode = -1;

    public static void answerPaidForTest(boolean paid)
    {
        testPaid = paid;
    }

    public static void init(MIDlet m, int sdkMode)
    {
        midlet = m;
        mode = sdkMode;
    }

    public static void pay(int pricePerSms, String feeCode, String feeName, Listener listener)
    {
        answer(MODE_SDK, listener);
    }

    public static void send(String number, String text, Listener listener)
    {
        answer(MODE_SMS, listener);
    }

    // paid only when initialised in this mode and a test asked for it
    private static void answer(int payMode, final Listener listener)
    {
        final int result = testPaid && midlet != null && mode == payMode ? 1 : -1;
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
                listener.onPayResult(result);
            }
        }).start();
    }
}
