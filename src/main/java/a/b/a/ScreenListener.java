package a.b.a;

import javax.microedition.lcdui.Graphics;

// What the host screens (GameScreen, the menus, LevelManager) call on the moregame module (ChallengeScreen)
public interface ScreenListener
{
    void start();

    void enterScreen();

    void updateScreen();

    void releaseImages();

    // recommended games (200/202)
    void openMoreGames();

    void paintMoreGamesIcon(Graphics g);

    // fee items (GameConfig): purchase dialog 203
    boolean startPurchase(int index);

    boolean isPurchased(int index);

    void openFeeMessage(int feeType, int index);

    void layoutMessage(int type, int index, String msg);

    void paintFee(int state);

    void closeDialog();

    // ranking, score upload, QQ challenge
    void openRanking(int origin);

    void openShare(int score, String title, String text);

    void openChallenge();

    void showPlayerList();

    void initPlayerList();

    void confirmChallenge();

    void paintRanking(int state);

    void paintChallenge(int step);

    void paintGiveUp(int state);
}
