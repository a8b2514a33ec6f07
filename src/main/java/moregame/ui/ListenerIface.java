package moregame.ui;

// The host game as the moregame module sees it (GameScreen implements it)
public interface ListenerIface
{
    void gotoScene(int sceneCode);

    int getSceneId();

    // soft-key labels of the online screens
    void setLeftText(String text);

    void setRightText(String text);

    // false: the screen is handed to the system (SMS, browser, QQ community), no pause screen then
    void setKeyLock(boolean flag);

    // fee dialog 203: the item's result, the dialog text, the frame
    void handleResult(boolean ok, int code);

    void showFee(int feeType, int feeIndex, String msg);

    void updateFee(int feeType, int feeIndex, String text);

    // online screens 60000..60005 and the opponent list cells
    void drawRanking(int code, String text);

    void drawUploadPanel(int step);

    void finishUpload(int action);

    void drawLoginRequired();

    void drawPlayerList(int step);

    void drawChallenge(int step, String s);

    void drawGiveUp(int state, String s);

    void initRankList();

    /**
     * Same parameters as ShareCallback.paintCell: listId tells which RankList is painted,
     * itemState is the mode that list was given by RankList.setMode.
     */
    void drawRankItem(int x, int y, int w, int h, int index, int column, boolean selected, int listId, int itemState);

    // leaving the online screens: back to the main menu, or home
    void gotoMainMenu();

    void goHome();

    // an opponent was chosen on 60003
    void onOpponentChosen();

    // "开始挑战": the challenge battle on this level (1-based)
    void startLevelAt(int value);
}
