package st.scene;

import st.data.TextData;

// One achievement; its conditions are in GameScreen.unlockAchievements, its texts and reward in raw stream 1
public final class Achievement
{
    public static int count = 20;
    private final int id;
    private boolean unlocked;
    private final Reward reward;

    public Achievement(int id)
    {
        this.id = id;
        int row = indexOf(id);
        reward = new Reward(TextData.mainTypes[row], TextData.mainValues[row]);
    }

    // Row of the achievement in stream 1, -1 if absent
    public static int indexOf(int id)
    {
        for (int i = 0; i < TextData.mainIds.length; i++)
        {
            if (TextData.mainIds[i] == id)
            {
                return i;
            }
        }
        return -1;
    }

    public int getId()
    {
        return id;
    }

    public boolean isUnlocked()
    {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked)
    {
        this.unlocked = unlocked;
    }

    public Reward getReward()
    {
        return reward;
    }
}
