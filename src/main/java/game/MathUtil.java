package game;

// Int-array append and the geometry helpers
public final class MathUtil
{
    // Output of the last append
    public static int[] result;

    // tan of 0..45 degrees, x1024
    private static final int[] TAN_TABLE = new int[46];

    static
    {
        for (int a = 0; a <= 45; a++)
        {
            TAN_TABLE[a] = (int) Math.floor(Math.tan(a * Math.PI / 180.0) * 1024.0 + 0.5);
        }
    }

    // result = arr + [value]; the oldest (front) values are dropped beyond max
    public static void append(int[] arr, int value, int max)
    {
        int len = arr == null ? 0 : arr.length;
        int keep = len + 1 > max ? max - 1 : len;
        if (keep < 0)
        {
            keep = 0;
        }
        int[] out = new int[keep + 1];
        if (keep > 0)
        {
            System.arraycopy(arr, len - keep, out, 0, keep);
        }
        out[keep] = value;
        result = out;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Direction from (x1,y1) to (x2,y2): atan2(dy, dx) in degrees, [0, 360)
    public static int angleBetween(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0)
        {
            return 0;
        }
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // angle of the first octant part, 0..45
        int a = ax >= ay ? atanRatio(ay, ax) : 90 - atanRatio(ax, ay);
        int angle;
        if (dx >= 0)
        {
            angle = dy >= 0 ? a : 360 - a;
        }
        else
        {
            angle = dy >= 0 ? 180 - a : 180 + a;
        }
        return angle % 360;
    }

    // atan(num/den) in degrees for 0 <= num <= den
    private static int atanRatio(int num, int den)
    {
        long t = ((long) num << 10) / den;
        int best = 0;
        for (int a = 1; a <= 45; a++)
        {
            int mid = (TAN_TABLE[a - 1] + TAN_TABLE[a]) >> 1;
            if (t >= mid)
            {
                best = a;
            }
        }
        return best;
    }

    public static int distanceBetween(int x1, int y1, int x2, int y2)
    {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }
}
