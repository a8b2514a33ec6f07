/*
 * Holds one stage's opened and cleared flags and its group, read from stream 3 by 1-based id; only
 * stage 1 starts opened.
 */
package st.scene;

import st.data.TextData;

// One stage (5 groups of 5): opened = playable, cleared = won; group from raw stream 3
public final class Medal
{
    public static int count = 25;
    private final int group;
    private boolean opened;
    private boolean cleared;

    public Medal(int id)
    {
        opened = id == 1;
        // The id must be 1 or more: id 1 reads row 0.
        group = TextData.subKinds[id - 1];
    }

    public boolean isOpened()
    {
        return opened;
    }

    public void setOpened(boolean opened)
    {
        this.opened = opened;
    }

    public boolean isCleared()
    {
        return cleared;
    }

    public void setCleared(boolean cleared)
    {
        this.cleared = cleared;
    }

    public int getGroup()
    {
        return group;
    }
}
