package game;

// Stand-in for the channel's payment helper: paid = the full version was bought through the channel
// (it unlocks the more-games link of exit page 123). It stays false; only a test may set it.
public final class PayHelper
{
    public static boolean paid;
}
