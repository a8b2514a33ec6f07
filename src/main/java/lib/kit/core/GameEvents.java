package lib.kit.core;

import javax.microedition.lcdui.Graphics;

// Engine callbacks: the canvas calls the first two every frame, the activation service the third when it finishes
public interface GameEvents
{
    void applyPendingScene();

    void paint(Graphics graphics);

    void startGame();
}
