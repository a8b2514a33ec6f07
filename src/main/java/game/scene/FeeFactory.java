package game.scene;

import a.b.a.FeeManager;
import moregame.ui.FeeCallback;

// Makes the billing adapter for the fee mode: 3 = the fee SDK (JAD FeeMode "0"), 0 = direct SMS
public final class FeeFactory
{
    public static FeeManager create(FeeCallback callback, int mode)
    {
        return new FeeManager(callback, mode == 3 ? 3 : 0);
    }
}
