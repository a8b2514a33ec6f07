package lib.kit.core;

import javax.microedition.lcdui.Graphics;

// Callbacks of app.sound.MessageDialog
public interface DialogListener
{
    // Left soft key / fire: the positive answer
    void onAccept();

    // Right soft key: back
    void onBack();

    // The dialog has closed
    void onDialogFinished();

    // Draws the dialog body for dialog id at the dialog's position and size
    void paintDialogContent(Graphics g, int id, int x, int y, int w, int h);
}
