package moregame.ui;

// The billing SDK (through a.b.a.FeeManager) answers a payment: 1 paid, -1 not paid
public interface FeeCallback
{
    void onFeeResult(int result);
}
