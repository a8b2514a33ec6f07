package st.scene;

import st.data.TextData;

// Campaign step from raw stream 4 (1 = trial stage, 2 = trial done, 3 = all cleared); progress = stages cleared, goal = stages to clear
public final class Mission
{
    public static int count = 3;
    private final int id;
    private final int type;
    private final int goal;
    private int progress;
    private int grade;

    public Mission(int id)
    {
        this.id = id;
        int row = 0;
        for (int i = 0; i < TextData.itemIds.length; i++)
        {
            if (TextData.itemIds[i] == id)
            {
                row = i;
            }
        }
        type = TextData.itemTypes[row];
        goal = TextData.itemLevels[row];
    }

    public int getId()
    {
        return id;
    }

    public int getType()
    {
        return type;
    }

    // Stages to clear before the next mission
    public int getGoal()
    {
        return goal;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public int getGrade()
    {
        return grade;
    }

    public void setGrade(int grade)
    {
        this.grade = grade;
    }
}
