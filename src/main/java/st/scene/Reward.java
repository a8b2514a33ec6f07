package st.scene;

// What an achievement gives: type 1 points at once, 2 attack bonus, 3 prop time, 4 group time, 5-7 others (GameScreen.recalcRewards)
public final class Reward
{
    private final int type;
    private final int amount;

    public Reward(int type, int amount)
    {
        this.type = type;
        this.amount = amount;
    }

    public int getType()
    {
        return type;
    }

    public int getAmount()
    {
        return amount;
    }
}
