package app.data;

import app.sound.CanvasState;
import game.BattleScreen;
import game.MathUtil;

// A gun attached to an enemy or boss (Entity.children): fires enemy shots (types 100..116)
// through LevelManager.addEffect every `interval` frames.
public final class Emitter
{
    private final Entity owner;
    private final int bulletType;
    private final int delay;
    private final int chance;
    private final int offsetX;
    private final int offsetY;
    private final int bulletSpeed;
    private final int interval;
    private int count = 1;
    private int fanStep;
    private boolean aimed = true;
    private int repeats = 1;
    private int timer;

    public Emitter(Entity owner, int bulletType, int delay, int chance, int offsetX, int offsetY, int bulletSpeed, int interval)
    {
        this.owner = owner;
        this.bulletType = bulletType;
        this.delay = delay;
        this.chance = chance;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.bulletSpeed = Math.max(3, bulletSpeed);
        this.interval = Math.max(4, interval);
        restart();
    }

    // How many shots a volley has, the angle between them, and whether the volley aims at the ship
    public void setFan(int count, int fanStep, boolean aimed)
    {
        this.count = Math.max(1, count);
        this.fanStep = fanStep;
        this.aimed = aimed;
    }

    // 999 = fire for ever
    public void setRepeats(int repeats)
    {
        this.repeats = repeats;
    }

    public void restart()
    {
        this.timer = -this.delay;
    }

    // Returns true when a volley was fired this frame
    public boolean tick()
    {
        if (this.repeats == 0)
        {
            return false;
        }
        if (++this.timer < this.interval)
        {
            return false;
        }
        this.timer = 0;
        if (this.repeats != 999)
        {
            --this.repeats;
        }
        if (CanvasState.randomInt(1, 100) > this.chance)
        {
            return false;
        }
        fire();
        return true;
    }

    private void fire()
    {
        int x = this.owner.posX + this.offsetX;
        int y = this.owner.posY + this.offsetY;
        int angle = 90;
        if (this.aimed && BattleScreen.hud != null)
        {
            angle = MathUtil.angleBetween(x, y, BattleScreen.hud.posX, BattleScreen.hud.posY);
        }
        int shots = this.count;
        int step = this.fanStep;
        // the pattern of a shot type when the table gives no fan
        if (shots == 1)
        {
            switch (this.bulletType)
            {
                case 103:
                    angle = 90;
                    break;
                case 105:
                    shots = 3;
                    step = 20;
                    break;
                case 106:
                    shots = 5;
                    step = 15;
                    angle = 90;
                    break;
            }
        }
        for (int i = 0; i < shots; i++)
        {
            int a = angle + (2 * i - (shots - 1)) * step / 2;
            if (a < 0)
            {
                a += 360;
            }
            LevelManager.addEffect(this.owner, 0, this.bulletType, x, y, this.bulletSpeed, a, -1);
        }
        this.owner.onFired(x, y);
    }
}
