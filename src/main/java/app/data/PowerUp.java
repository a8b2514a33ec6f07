/*
 * Runs one dropped pickup. It drifts at a fixed angle, homes in on the HUD target once it is close
 * and old enough, and on overlap reports its kind to the HUD. After capture it stops moving and
 * drawing its sprite, and instead shows a rising label for 20 in-view ticks before collected is
 * set. update is meant to run each tick ahead of draw, since frame, hoverTicks and position drive
 * both the animation and the label.
 */
package app.data;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.graphics.ImageUtil;
import app.sound.CanvasState;
import game.BattleScreen;
import game.GameScreen;
import game.MathUtil;
import game.scene.SceneMain;

public final class PowerUp {
	private int kind;
	private int x;
	private int y;
	private int angle;
	private int frame;
	private boolean captured;
	public boolean collected;
	private boolean active = false;
	private int hoverTicks = 0;
	/**
	 * Doubles as the homing step length, growing 8, 12, 16 and so on with each aiming tick.
	 */
	private int drawSize = 11;
	private int aimCount;
	private boolean aiming;
	private int age;
	public static final String[] itemNames = { "能量", "生命", "必杀", "子弹等级", "防护罩", "贯通弹", "勋章" };

	/**
	 * Maps kind to an index in itemNames. Kinds 3 and 4 both give index 1, and kinds outside 3 to
	 * 9 give -1, which hides the label.
	 */
	private int itemIndex() {
		switch (this.kind) {
		case 3:
			return 1;
		case 4:
			return 1;
		case 5:
			return 6;
		case 6:
			return 2;
		case 7:
			return 3;
		case 8:
			return 4;
		case 9:
			return 5;
		default:
			return -1;
		}
	}

	public PowerUp(int kind, int x, int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		// The start heading is either 20 or 160 degrees.
		if (CanvasState.randomInt(1, 2) == 1) {
			this.angle = 20;
		} else {
			this.angle = 160;
		}
		PowerUp p = this;

		// Clamps the centre so the 44 by 44 box lies inside the 240 by 320 screen: x stays in 22
		// to 218 and y in 22 to 298, so an x of 5 becomes 22.
		if (p.x - 22 < 0) {
			p.x = 22;
		}

		if (p.x + 22 > 240) {
			p.x = 218;
		}

		if (p.y - 22 < 0) {
			p.y = 22;
		}

		if (p.y + 22 > 320) {
			p.y = 298;
		}
	}

	public final void update() {
		PowerUp p = this;
		p.frame++;
		PowerUp u = this;

		// Homing needs at least 20 aged ticks and a distance under 200 from the target. It is
		// rechecked every tick, so leaving range stops it.
		if (MathUtil.distanceBetween(p.x, u.y, BattleScreen.hud.targetX, BattleScreen.hud.targetY) < 200 && u.age >= 20) {
			u.aiming = true;
		} else {
			u.aiming = false;
		}

		PowerUp _p = this;
		// Off-screen items are frozen: no movement, no aging and no label countdown.
		if (_p.isInView()) {
			PowerUp p2 = _p;
			// After capture the label counts 20 ticks, then collected is set, which hides the
			// label.
			if (_p.active && !p2.collected) {
				p2.hoverTicks++;
				if (p2.hoverTicks >= 20) {
					p2.collected = true;
				}
			}

			PowerUp p3 = _p;
			if (_p.captured) {
				return;
			}

			// Tests the box at its next 3-pixel step against the HUD box centred on the target;
			// sin and cos are scaled by 1024.
			if (MathUtil.intersects(p3.x - 22 + 3 * CanvasState.sin(p3.angle) / 1024,
					p3.y - 22 + 3 * CanvasState.cos(p3.angle) / 1024, 44, 44,
					BattleScreen.hud.targetX - BattleScreen.hud.getWidth() / 2,
					BattleScreen.hud.targetY - BattleScreen.hud.getHeight() / 2, BattleScreen.hud.getWidth(),
					BattleScreen.hud.getHeight())) {
				// Capture happens once. On later ticks captured returns early, so collect is not
				// called again.
				p3.captured = true;
				p3.active = true;
				BattleScreen.hud.collect(p3.kind);
			}

			int offsetX = 0;
			int offsetY = 0;

			if (p3.aiming) {
				// fly towards the target, faster each tick
				p3.drawSize = 8 + 4 * p3.aimCount;
				p3.aimCount++;
				int tx = BattleScreen.hud.targetX;
				int ty = BattleScreen.hud.targetY;
				// Negative angles are shifted up by 360, so -90 becomes 270.
				int angle = MathUtil.angleBetween(p3.x, p3.y, tx, ty);
				if (angle < 0) {
					angle += 360;
				}

				offsetX = p3.drawSize * CanvasState.sin(angle) / 1024;
				offsetY = p3.drawSize * CanvasState.cos(angle) / 1024;
			} else {
				// If the next step would cross the left or right edge, the step is set from the
				// distance to that edge and the angle becomes 180 minus itself.
				if (p3.x - 22 + 3 * CanvasState.sin(p3.angle) / 1024 < 0) {
					offsetX = p3.x - 22;
					p3.angle = 180 - p3.angle;
				} else if (p3.x + 22 + 3 * CanvasState.sin(p3.angle) / 1024 > 240) {
					offsetX = p3.x + 22 - 240;
					p3.angle = 180 - p3.angle;
				} else {
					offsetX = 3 * CanvasState.sin(p3.angle) / 1024;
				}

				// A kind 2 item below y 270 takes no vertical step this tick and sets aiming,
				// which the next update recomputes.
				if (p3.kind == 2) {
					if (p3.y > 270) {
						p3.aiming = true;
					} else {
						offsetY = 3 * CanvasState.cos(p3.angle) / 1024;
					}
				} else {
					offsetY = 3 * CanvasState.cos(p3.angle) / 1024;
				}
			}

			p3.x += offsetX;
			p3.y += offsetY;
			p3.age++;
		}
	}

	public final boolean isInView() {
		return MathUtil.intersects(this.x - 22, this.y - 22, 44, 44, 0, 0, 240, 320);
	}

	private Image getIcon() {
		switch (this.kind) {
		case 3:
			return GameScreen.imagePack.getImage(17);
		case 4:
			return GameScreen.imagePack.getImage(16);
		case 5:
			return GameScreen.imagePack.getImage(18);
		case 9:
			return GameScreen.imagePack.getImage(19);
		default:
			return null;
		}
	}

	public final void draw() {
		PowerUp p = this;
		if (p.active && !p.collected && p.itemIndex() >= 0) {
			Graphics g = CanvasState.graphics;
			// The label is the item name and a plus sign, followed by an amount for kinds 3 to 7.
			StringBuffer append = new StringBuffer().append(itemNames[p.itemIndex()]).append("+");
			boolean hasAmount = false;
			switch (p.kind) {
			case 3:
				hasAmount = true;
				break;
			case 4:
				hasAmount = true;
				break;
			case 5:
				hasAmount = true;
				break;
			case 6:
				hasAmount = true;
				break;
			case 7:
				hasAmount = true;
				break;
			}

			String amountStr;
			if (hasAmount) {
				StringBuffer amountBuf = new StringBuffer().append("");
				int amount = -1;
				switch (p.kind) {
				case 3:
					// Kind 3 shows 20% and kind 4 shows 50% of max health, rounded down; with max
					// health 300 these are 60 and 150.
					amount = BattleScreen.hud.maxHealth * 20 / 100;
					break;
				case 4:
					amount = BattleScreen.hud.maxHealth * 50 / 100;
					break;
				case 5:
					amount = 1;
					break;
				case 6:
					amount = 1;
					break;
				case 7:
					amount = 1;
					break;
				case 8:
					amount = 1;
					break;
				case 9:
					amount = 1;
					break;
				}
				amountStr = amountBuf.append(amount).toString();
			} else {
				amountStr = "";
			}

			// The label starts 40 pixels above the item and rises 3 pixels per hover tick.
			SceneMain.drawTextLine(g, append.append(amountStr).toString(), p.x, p.y - 3 * p.hoverTicks - 40, 17, 16777215,
					255, true);
		}

		// A captured item draws only its label.
		if (this.captured) {
			return;
		}

		switch (this.kind) {
		case 2:
			// Kinds 2, 6, 7 and 8 cycle through four consecutive sheet groups, one per update.
			Entity.sheet.getGroup(438 + this.frame % 4);
			Entity.sheet.drawFrame(this.x, this.y, 3, 0);
			break;
		case 3:
			// Kinds 3 and 4 show their sprite for two ticks out of every four. They also play a
			// glow strip cut into four equal frames, each held two ticks, so at frame 5 the source
			// x is width/4 times 2.
			if (this.frame % 4 < 2) {
				SceneMain.drawSprite(GameScreen.imagePack, 17, this.x, this.y, 3, 2, 100, 1);
			}

			// Anchor 3 is HCENTER|VCENTER, so images are centred on x and y.
			CanvasState.graphics.drawImage(this.getIcon(), this.x, this.y, 3);
			Image smallGlow = GameScreen.imagePack.loadFrame(15, (byte) -1, 80);
			ImageUtil.drawAnchored(smallGlow, this.x, this.y, smallGlow.getWidth() / 4 * (this.frame / 2 % 4), 0,
					smallGlow.getWidth() / 4, smallGlow.getHeight(), 3);
			break;
		case 4:
			if (this.frame % 4 < 2) {
				SceneMain.drawSprite(GameScreen.imagePack, 16, this.x, this.y, 3, 2, 100, 1);
			}

			CanvasState.graphics.drawImage(this.getIcon(), this.x, this.y, 3);
			Image largeGlow = GameScreen.imagePack.loadFrame(14, (byte) -1, 80);
			ImageUtil.drawAnchored(largeGlow, this.x, this.y, largeGlow.getWidth() / 4 * (this.frame / 2 % 4), 0,
					largeGlow.getWidth() / 4, largeGlow.getHeight(), 3);
			break;
		case 5:
			if (this.frame % 4 < 2) {
				SceneMain.drawSprite(GameScreen.imagePack, 18, this.x, this.y, 3, 2, 100, 1);
			} else {
				CanvasState.graphics.drawImage(this.getIcon(), this.x, this.y, 3);
			}
			break;
		case 6:
			Entity.sheet.getGroup(18 + this.frame % 4);
			Entity.sheet.drawFrame(this.x, this.y, 3, 0);
			break;
		case 7:
			Entity.sheet.getGroup(193 + this.frame % 4);
			Entity.sheet.drawFrame(this.x, this.y, 3, 0);
			break;
		case 9:
			CanvasState.graphics.drawImage(this.getIcon(), this.x, this.y, 3);
			break;
		case 8:
			Entity.sheet.getGroup(809 + this.frame % 4);
			Entity.sheet.drawFrame(this.x, this.y, 3, 0);
			break;
		}
	}
}
