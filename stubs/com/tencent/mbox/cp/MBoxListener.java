package com.tencent.mbox.cp;

// Stand-in for the Tencent MBox SDK's listener: every command is answered on an SDK thread
public interface MBoxListener
{
    void onNetworkResult(int commandId, ResponseInfo info);
}
