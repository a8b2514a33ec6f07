package com.tencent.mbox.cp;

// Stand-in for the Tencent MBox SDK's answer to one command: a code (0 = ok) and the server's text
public final class ResponseInfo
{
    private final int code;
    private final String message;

    public ResponseInfo(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
}
