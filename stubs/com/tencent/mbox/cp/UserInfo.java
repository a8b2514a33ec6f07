package com.tencent.mbox.cp;

// Stand-in for the Tencent MBox SDK's user record (me, the opponent, the list entries)
public final class UserInfo
{
    public String uid;
    public String nickName;
    public int score;
    public int level;
    // 1 = in a challenge
    public int status;
    // byte 0 = challenge level, byte 1 = weapon bits
    public String dataKey;
    public String dataValue;
    // server side only: list tags (1 friend, 2 enemy) and the uid of the challenge partner ("" = none)
    int tags;
    String rival = "";

    UserInfo copy()
    {
        UserInfo u = new UserInfo();
        u.uid = uid;
        u.nickName = nickName;
        u.score = score;
        u.level = level;
        u.status = rival.length() > 0 ? 1 : 0;
        u.dataKey = dataKey;
        u.dataValue = dataValue;
        return u;
    }
}
