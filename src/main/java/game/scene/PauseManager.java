package game.scene;

// Pause of the battle: while paused BattleScreen stops updating and only key 0 (resume) is read.
public final class PauseManager
{
    private static boolean paused;

    public static boolean isPaused()
    {
        return paused;
    }

    public static void togglePause()
    {
        paused = !paused;
    }
}
