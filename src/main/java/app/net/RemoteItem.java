package app.net;

// A fee item with its value in points
public class RemoteItem
{
    /**
     * Points value of the item; 0 until the field is assigned.
     */
    private int points;

    public int getPoints()
    {
        return points;
    }
}
