package st.scene;

// A stage cleared without a hit (one task a stage; SceneMain marks it on the results screen)
public final class Task
{
    public static int count = Medal.count;
    private boolean done;

    public Task(int id)
    {
    }

    public boolean isDone()
    {
        return done;
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }
}
