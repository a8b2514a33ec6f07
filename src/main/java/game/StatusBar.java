/*
 * Keeps the battle HUD's counters and draws them over the play field. tick runs the frame timers:
 * it counts down the effect and combo timers, and it advances the low-health blink while the
 * ship's health is at most a quarter of its maximum. drawStatus reads these counters together with
 * the ship entity, coins, kills, stage score and the pause/clear state, and paints bars, icons and
 * texts at fixed pixel positions. Each reset method clears its own group of counters.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.data.Entity;
import app.data.LevelManager;
import game.scene.PauseManager;

// The battle HUD (GameScreen.statusBar): ship health, special gauge, stage score, Gundam parts,
// the combo counter and the icons of the running item effects (shield, piercing shots).
public final class StatusBar
{
    /**
     * EFFECT_KINDS sizes effectTicks and indexes EFFECT_COLORS and EFFECT_NAMES in step, so all
     * three must keep the same length.
     */
    private static final int EFFECT_KINDS = 2;
    private static final int[] EFFECT_COLORS = { 0x40C0FF, 0xFFA020 };
    private static final String[] EFFECT_NAMES = { "盾", "穿" };
    private static final int COMBO_SHOW_TICKS = 40;

    private int offset;
    private int combo;
    private int comboTicks;
    private final int[] effectTicks = new int[EFFECT_KINDS];
    private int ticks;
    private int lowHealthBlink;
    /**
     * Set on the first low-health frame and cleared only by resetFlags. The bar flashes only while
     * lowHealthBlink also advances, so once health recovers the flash stops.
     */
    private boolean warned;

    // Bottom panel shift (pixels) while the soft-key bar slides in
    public final void setOffset(int offset)
    {
        this.offset = offset;
    }

    public final void resetEffects()
    {
        for (int i = 0; i < EFFECT_KINDS; i++)
        {
            this.effectTicks[i] = 0;
        }
    }

    public final void resetCombo()
    {
        this.combo = 0;
        this.comboTicks = 0;
    }

    public final void resetTimers()
    {
        this.ticks = 0;
        this.lowHealthBlink = 0;
    }

    public final void resetFlags()
    {
        this.warned = false;
    }

    // An item effect of kind (0 shield, 1 piercing) now runs for `duration` frames
    public final void addEffect(int kind, int duration)
    {
        if (kind >= 0 && kind < EFFECT_KINDS)
        {
            // The remaining time is replaced, not added to: a new 300-frame shield with 100 frames
            // left gives 300.
            this.effectTicks[kind] = duration;
        }
    }

    public final void setCombo(int combo)
    {
        this.combo = combo;
        // A combo of 0 or 1 hides the counter at once.
        this.comboTicks = combo > 1 ? COMBO_SHOW_TICKS : 0;
    }

    public final void tick()
    {
        ++this.ticks;
        for (int i = 0; i < EFFECT_KINDS; i++)
        {
            if (this.effectTicks[i] > 0)
            {
                --this.effectTicks[i];
            }
        }
        if (this.comboTicks > 0)
        {
            --this.comboTicks;
        }
        Entity hud = BattleScreen.hud;
        // The maxHealth > 0 check skips ships with no maximum. With a maximum of 100, health 25
        // counts as low (100 <= 100) and 26 does not.
        if (hud != null && hud.maxHealth > 0 && hud.health * 4 <= hud.maxHealth)
        {
            ++this.lowHealthBlink;
            this.warned = true;
        }
        else
        {
            this.lowHealthBlink = 0;
        }
    }

    public final void drawStatus(Graphics g)
    {
        Entity hud = BattleScreen.hud;
        if (hud == null)
        {
            return;
        }
        // health bar, top left
        int maxHealth = hud.maxHealth > 0 ? hud.maxHealth : 1;
        // maxHealth was clamped to 1 so the division below cannot be by zero. The fill is
        // barW*health/max, e.g. 80*30/120 = 20 px, and negative health draws no fill.
        int barW = 80;
        g.setColor(0x202020);
        g.fillRect(4, 4, barW + 2, 8);
        // lowHealthBlink%8 >= 4 turns the bar white for 4 frames out of every 8.
        boolean blink = this.warned && this.lowHealthBlink % 8 >= 4;
        g.setColor(blink ? 0xFFFFFF : (hud.health * 4 <= maxHealth ? 0xFF2020 : 0x20E040));
        g.fillRect(5, 5, barW * Math.max(0, hud.health) / maxHealth, 6);
        // special gauge under it
        g.setColor(0x202020);
        g.fillRect(4, 14, barW + 2, 5);
        g.setColor(Entity.hasLowCoins() ? 0x808080 : 0xFFE000);
        // Coins above 100 fill the gauge completely; 45 coins give 80*45/100 = 36 px.
        g.fillRect(5, 15, barW * Math.min(Entity.coins, 100) / 100, 3);
        // stage score, top right
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(GameScreen.stageScore), 236, 2, Graphics.TOP | Graphics.RIGHT);
        // Gundam parts
        StringBuffer parts = new StringBuffer();
        // Six markers, of which the first Entity.kills are filled.
        for (int i = 0; i < 6; i++)
        {
            parts.append(i < Entity.kills ? '■' : '□');
        }
        g.setColor(0xC0C0FF);
        g.drawString(parts.toString(), 236, 18, Graphics.TOP | Graphics.RIGHT);
        // item effects, bottom left, above the soft-key bar
        int x = 4;
        // Subtracting offset lifts the icons as the soft-key bar slides in.
        int y = 296 - this.offset;
        for (int i = 0; i < EFFECT_KINDS; i++)
        {
            // Effects with fewer than 60 frames left are hidden for 3 frames of every 6. A hidden
            // icon takes no slot, so the next icon moves left into its place.
            if (this.effectTicks[i] <= 0 || (this.effectTicks[i] < 60 && this.effectTicks[i] % 6 < 3))
            {
                continue;
            }
            g.setColor(EFFECT_COLORS[i]);
            g.fillRect(x, y, 16, 16);
            g.setColor(0);
            g.drawString(EFFECT_NAMES[i], x + 8, y, Graphics.TOP | Graphics.HCENTER);
            x += 20;
        }
        // combo counter
        if (this.comboTicks > 0 && this.combo > 1)
        {
            g.setColor(0xFFFF40);
            g.drawString(new StringBuffer().append(this.combo).append(" COMBO").toString(), 236, 40, Graphics.TOP | Graphics.RIGHT);
        }
        // The pause text has priority over CLEAR, and CLEAR shows for 5 frames of every 10 of
        // ticks.
        if (PauseManager.isPaused())
        {
            g.setColor(0xFFFFFF);
            g.drawString("暂停 (0键继续)", 120, 150, Graphics.TOP | Graphics.HCENTER);
        }
        else if (LevelManager.levelCleared && this.ticks % 10 < 5)
        {
            g.setColor(0xFFFFFF);
            g.drawString("CLEAR", 120, 140, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
