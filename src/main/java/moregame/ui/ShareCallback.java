package moregame.ui;

import com.tencent.mbox.cp.ResponseInfo;

// What the network side (MBoxClient, the MBox SDK, RankList) calls back on ChallengeScreen
public interface ShareCallback
{
    // false: the screen is handed to the QQ community, true: back in the game
    void setLoading(boolean loading);

    // type 2 upload, 3 ranking text, 7 list, 8 challenge, 9 give-up; failed = the request failed, data = the server's text
    void onDataReady(int type, boolean failed, String data);

    // the QQ community UI was closed: 0 back, 1 home
    void closeCommunity(int action);

    // an MBox SDK command answered (7 my info, 8 opponent info, 9 player list, 10 join, 11 give up)
    void onNetworkResult(int commandId, ResponseInfo info);

    // paints one cell of a RankList
    void paintCell(int x, int y, int w, int h, int index, int column, boolean selected, int listId, int itemState);
}
