package moregame.ui;

// The moregame module's settings: the four fee items (0 activation, 1 points pack, 2 revive, 3 stage-2 unlock),
// the MBox application ids and the three recommended games
public final class GameConfig
{
    public static final String appId = "100001";
    public static final String channelId = "1";

    public static final int itemCount = 4;
    public static final String[] itemNames = { "\u6fc0\u6d3b\u6b63\u5f0f\u7248\u6e38\u620f", "\u8d2d\u4e7010000\u79ef\u5206", "\u7acb\u5373\u539f\u5730\u590d\u6d3b", "\u5f00\u542f\u7b2c\u4e8c\u5173\u5361" };
    // yuan, SMS messages to send (FeeMode "1" makes the activation one message)
    public static final int[] prices = { 6, 2, 2, 4 };
    public static int[] smsCounts = { 3, 1, 1, 2 };
    // true: bought once for good (counts toward isPurchased); false: bought again each time
    public static final boolean[] hasLimit = { true, false, false, true };
    // false: every payment goes to the SDK's test number
    public static boolean payEnabled = true;
    // fee SDK mode (FeeMode "0"): fee code and name of each item
    public static final String[] feeCodes = { "000101", "000102", "000103", "000104" };
    public static final String[] feeNames = itemNames;
    // direct SMS mode: the service number and the message text of each item
    public static final String[] smsCodes = { "10660000", "10660000", "10660000", "10660000" };
    public static final String[] smsPorts = { "JH" + appId, "JF" + appId, "FH" + appId, "KQ" + appId };

    public static final String[] confirmTexts = { "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1", "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1", "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1", "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1" };
    public static final String[] retryTexts = { "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f", "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f",
        "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f", "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f" };
    public static final String[] doneTexts = { "\u6fc0\u6d3b\u6210\u529f\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01", "\u8d2d\u4e70\u6210\u529f\uff0c\u83b7\u5f9710000\u79ef\u5206\uff01",
        "\u590d\u6d3b\u6210\u529f\uff0c\u7ee7\u7eed\u6218\u6597\u5427\uff01", "\u7b2c\u4e8c\u5173\u5361\u5df2\u5f00\u542f\uff01" };

    // recommended games 1..3: title, three lines of description (pictures /moregame/15..17.png, links Tj<n>Url)
    public static final String[][] titles = { { "\u661f\u9645\u7a81\u51fb" }, { "\u75af\u72c2\u8d5b\u8f66" }, { "\u4e09\u56fd\u7fa4\u82f1" } };
    public static final String[][] descs = {
        { "\u592a\u7a7a\u5c04\u51fb\u65b0\u4f5c", "\u767e\u79cd\u654c\u673a\u6b66\u5668", "\u7206\u70b8\u573a\u9762\u7ed9\u529b" },
        { "\u6781\u901f\u98d9\u8f66\u4f53\u9a8c", "\u5341\u4f59\u6761\u8d5b\u9053", "\u5b8c\u7f8e\u6f02\u79fb\u64cd\u4f5c" },
        { "\u7ecf\u5178\u4e09\u56fd\u7b56\u7565", "\u540d\u5c06\u4efb\u4f60\u8c03\u9063", "\u4e89\u9738\u5929\u4e0b\u4e00\u7edf" } };
}
