package a.b.a;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import moregame.ui.FeeCallback;
import sms.sdk.SmsPay;

// The game's side of the SMS billing SDK (mode 3 fee SDK, mode 0 direct SMS): starts a payment and hands the
// SDK's answer (1 paid, -1 not paid) to the callback on the UI thread
public final class FeeManager
    implements SmsPay.Listener, Runnable
{
    private final FeeCallback callback;
    private final int mode;
    private Display display;
    private int result;

    public FeeManager(FeeCallback callback, int mode)
    {
        this.callback = callback;
        this.mode = mode;
    }

    public void init(MIDlet midlet)
    {
        display = Display.getDisplay(midlet);
        SmsPay.init(midlet, mode);
    }

    // fee SDK mode
    public void pay(int pricePerSms, String feeCode, String feeName)
    {
        SmsPay.pay(pricePerSms, feeCode, feeName, this);
    }

    // direct SMS mode: the service number and the message text
    public void pay(String number, String text)
    {
        SmsPay.send(number, text, this);
    }

    public void onPayResult(int result)
    {
        this.result = result;
        if (display != null)
        {
            display.callSerially(this);
            return;
        }
        run();
    }

    public void run()
    {
        callback.onFeeResult(result);
    }
}
