package app.ui;

// Highlighted line of a rendered TextPanel (index -1 = none)
public final class SelectionState
{
    public int index = -1;
}
