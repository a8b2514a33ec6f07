package app.sound;

import game.LoadingScreen;

// Runs one loading step on its own thread
public final class LoaderTask implements Runnable
{
    public final void run()
    {
        LoadingScreen.loadByThread();
        LoadingScreen.stopThread();
    }
}
