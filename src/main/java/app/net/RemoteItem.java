package app.net;

// A fee item with its value in points
public class RemoteItem
{
    private final int points;

    public RemoteItem(int points)
    {
        this.points = points;
    }

    public int getPoints()
    {
        return points;
    }
}
