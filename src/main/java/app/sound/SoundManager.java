/*
 * Keeps at most one media player, a looping music track, and restores it around app pauses. init
 * opens the tsnd resource pack and starts a PollThread, and must run before playLoop reads from
 * that pack. playLoop builds a SoundPlayer from stream 0 at the music gain and loops it, stopSound
 * releases it, and hideNotify and showNotify save and restore the loop state. loopPlaying is 0
 * while the loop runs and -1 otherwise.
 */
package app.sound;

import app.engine.io.BinLoader;

public final class SoundManager {
    private static SoundPlayer currentPlayer;
    private static int musicGain = 30;
    private static int soundGain = 30;
    private static int[] buffer = null;
    private static int curSoundFile = -1;
    private static int loopPlaying = -1;
    private static BinLoader resources;
    private static PollThread pollThread = null;

    /**
     * Saves 0 if the loop was playing or -1 if not before stopping, so showNotify restarts it only
     * in the first case.
     */
    public static void hideNotify() {
        curSoundFile = loopPlaying;
        stopSound();
    }

    public static void showNotify() {
        if (curSoundFile != -1) {
            playLoop(curSoundFile);
        }
    }

    private static SoundPlayer createPlayer(int resId, int type) {
        try {
            SoundPlayer player = new SoundPlayer(resources.getStream(resId));
            if (player.play(type == 0 ? musicGain : soundGain)) {
                return player;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Skipped when music is muted or already looping; a null from createPlayer leaves loopPlaying
     * at -1.
     */
    public static void playLoop(int soundId) {
        if (musicGain == 0) {
            return;
        }
        if (loopPlaying == 0) {
            return;
        }
        stopSound();
        try {
            currentPlayer = createPlayer(0, 0);
            if (currentPlayer != null) {
                SoundPlayer player = currentPlayer;
                player.player.setLoopCount(10000);
                player.player.start();
                loopPlaying = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAll() {
        stopSound();
    }

    /**
     * Clamps to 0 to 100 and sets the music gain; dropping from nonzero to 0 stops the loop, and
     * playLoop then refuses to restart it until the gain is raised.
     */
    public static void setVolume(int category, int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 100) {
            value = 100;
        }
        if (currentPlayer == null) {
            musicGain = value;
            return;
        }
        if (musicGain != 0 && value == 0) {
            musicGain = value;
            stopSound();
        } else {
            musicGain = value;
            currentPlayer.setVolume(musicGain);
        }
    }

    public static void stopSound() {
        if (currentPlayer != null) {
            try {
                currentPlayer.release();
            } catch (Exception e) {
            }
            currentPlayer = null;
        }
        loopPlaying = -1;
    }

    public static void init() {
        resources = BinLoader.open("tsnd", 0);
        PollThread thread = new PollThread();
        pollThread = thread;
        thread.start();
    }
}
