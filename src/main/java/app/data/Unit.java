/*
 * Models one shot fired by an Entity, driven each tick by move(), spawnChildren() and tryAttack()
 * and rendered by draw(), while isExpired() tells the owner when to drop it. The type number
 * selects everything else: types below 100 use frames from image cache 8, types 100 and up use
 * groups on the shared Entity.sheet, and sub-ranges of both decide size, image and drawing style.
 * Straight shots step along sin/cos of their heading. Homing shots pick the nearest visible enemy
 * once, turn toward it and record a trail. Beam types stay put and are redrawn from their owner's
 * position. Hits are found by sweeping the shot's box along its path, against BattleScreen.hud for
 * owner kinds 2 and 3 or against LevelManager.enemies for owner kind 1.
 */
package app.data;

import javax.microedition.lcdui.Image;

import app.graphics.ImageUtil;
import app.groupcache.GroupFrame;
import app.sound.CanvasState;
import game.BattleScreen;
import game.GameScreen;
import game.MathUtil;
import game.scene.SceneMain;

public final class Unit {

	// Speed value for units that only drift with the screen scroll.
	public static int NO_SPEED = 999;
	/**
	 * Centre of the shot in screen pixels; isOnScreen and tryAttack build its box by subtracting
	 * half the measured size.
	 */
	private int posX;
	private int posY;
	/**
	 * Measured size, where 0 means not measured yet; beam types re-measure on every call because
	 * their height follows the owner's y.
	 */
	private int cachedWidth;
	private int cachedHeight;
	private int type;
	/**
	 * 0 and 2 fly straight and 1 homes; for owner kind 1 this is also the shot mode, where 2 lets
	 * the shot survive a hit.
	 */
	private int movementMode;
	/**
	 * Pixels per tick; NO_SPEED makes the shot drift with the scroll instead, and tryAttack sweeps
	 * up to this distance.
	 */
	private int speed;
	/**
	 * Heading in degrees, expected in 0..359; x moves by its sin and y by its cos.
	 */
	private int angle;
	private int damage;
	private BattleScreen sheet;
	/**
	 * Owning entity: its kind picks the hit targets and damage source, and beams are anchored to
	 * its position.
	 */
	public Entity world;
	/**
	 * Counts drawn frames; its parity or remainder picks animation cells and rotation codes.
	 */
	private int animFrame;
	/**
	 * Transform codes cycled one per drawn frame by spinning types.
	 */
	public static final int[] FRAME_ORDER;
	/**
	 * Scratch holder for the beam base image, refilled on every drawStack call and shared by all
	 * shots.
	 */
	private static Image effectImage;
	/**
	 * Beam placement: 1 and 3 sit either side of Entity.targetX, 2 sits above the owner, and other
	 * values use the owner's position.
	 */
	private int slot;
	/**
	 * Enemy a homing shot chases; targetSearched limits the nearest-enemy search to one pass.
	 */
	private Entity target;
	private boolean targetSearched;
	/**
	 * Maximum degrees a homing shot may turn per tick.
	 */
	private static int TURN_SPEED;
	/**
	 * Point a homing shot steers at this tick.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Recent trail points of a homing shot, rebuilt each tick through MathUtil.append.
	 */
	private int[] pathX;
	private int[] pathY;
	private int pathStep;
	/**
	 * Ticks left before types 111 and 114 burst; set to 10 at construction.
	 */
	private int countdown;
	/**
	 * Consecutive ticks spent off screen; more than 20 expires the shot.
	 */
	private int stuckCount;
	/**
	 * Set once the shot has hit or burst; move then only counts finishedTicks.
	 */
	private boolean finished;
	/**
	 * Running total of overlap tests made by tryAttack across all shots; nothing here resets it.
	 */
	public static int scanCount;
	private int finishedTicks;
	static {
		NO_SPEED = 999;
		FRAME_ORDER = new int[] { 0, 5, 3, 6 };
		TURN_SPEED = 60;
		scanCount = 0;
	}

	/**
	 * Every type takes the same path here; the countdown of 10 only matters to the bursting types
	 * 111 and 114.
	 */
	public Unit(Entity world, int movementMode, int type, int posX, int posY,
			int speed, int angle, int damage) {
		this.damage = damage;
		this.world = world;
		this.posX = posX;
		this.posY = posY;
		this.type = type;
		this.movementMode = movementMode;
		switch (this.type) {
		default:
			this.speed = speed;
			this.angle = angle;
			if (this.sheet == null) {
				this.sheet = GameScreen.stage;
			}
			this.countdown = 10;
			break;
		}
	}

	/**
	 * For owner kinds other than 1 the mode is read from NameTable.shotModes at type minus 100, so
	 * those shots need types 100 and up; mode 2 keeps a shot alive after a hit.
	 */
	private int getShotMode() {
		if (Entity.getKind(this.world.typeId) != 1) {
			return NameTable.shotModes[this.type - 100];
		}
		return this.movementMode;
	}

	/**
	 * Damage follows the same split: a table entry at type minus 100 for other owner kinds, the
	 * constructor value for kind 1.
	 */
	private int getDamage() {
		if (Entity.getKind(this.world.typeId) != 1) {
			return NameTable.damages[this.type - 100];
		}
		return this.damage;
	}

	// Types below 100 are measured from their image, the others from the shared sprite sheet.
	private int measure(boolean wantWidth) {
		// Each image range folds its second half onto the first by subtracting the range's span,
		// so type 31 is handled as 24 and gets twice its image width.
		if (this.type >= 0 && this.type <= 63) {
			if (this.type >= 22 && this.type <= 35) {
				int sub;
				switch (sub = ((this.type >= 29) ? (this.type - 7) : this.type)) {
				default:
					break;
				case 22:
				case 24:
				case 26:
				case 28:
					if (wantWidth) {
						return this.getImage().getWidth() << 1;
					}
					return this.getImage().getHeight();
				}
			}
			if (this.type >= 36 && this.type <= 49) {
				int sub;
				switch (sub = ((this.type >= 43) ? (this.type - 7) : this.type)) {
				default:
					break;
				case 36:
				case 37:
				case 38:
					if (wantWidth) {
						return this.getImage().getWidth() << 1;
					}
					return this.getImage().getHeight();
				}
			}
			if (this.type >= 50 && this.type <= 57) {
				int sub;
				// Beam types take half the strip width, since the image holds two animation cells,
				// and their height is the owner's y, the distance from y 0 down to the owner.
				switch (sub = ((this.type >= 54) ? (this.type - getFrameSpan(this.type)) : this.type)) {
				default:
					break;
				case 50:
				case 51:
				case 52:
					if (wantWidth) {
						return this.getImage().getWidth() / 2;
					}
					return this.world.posY;
				}
			}
			// Type 59 is also a two-cell strip, so only its width halves; its height falls through
			// to the full image height below.
			if (this.type == 59 && wantWidth) {
				return this.getImage().getWidth() / 2;
			}
			switch (this.type) {
			default:
				if (wantWidth) {
					return this.getImage().getWidth();
				}
				return this.getImage().getHeight();
			case 60:
				if (wantWidth) {
					return this.getImage().getWidth() / 2;
				}
				return this.world.posY;
			case 61:
				if (wantWidth) {
					return this.getImage().getWidth() / 2;
				}
				return this.getImage().getHeight();
			}
		}
		// A sheet type selects its group first, then reads that group's size; i keeps the
		// transform draw will use, so the box matches the drawn frame.
		int i = 0;
		switch (this.type) {
		case 100: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 101: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 102: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 103: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 104: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 105: {
			Entity.sheet.getGroup(this.getSpriteId() + 2 * this.getAngleClass());
			i = this.getDirection();
			break;
		}
		case 106: {
			Entity.sheet.getGroup(this.getSpriteId() + 1 * this.getAngleClass());
			i = this.getDirection();
			break;
		}
		case 107: {
			Entity.sheet.getGroup(this.getSpriteId());
			i = this.getDirection();
			break;
		}
		case 108: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 109: {
			Entity.sheet.getGroup(this.getSpriteId());
			i = this.getDirection();
			break;
		}
		case 110: {
			Entity.sheet.getGroup(this.getSpriteId());
			i = this.getDirection();
			break;
		}
		case 111: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 112: {
			Entity.sheet.getGroup(this.getSpriteId());
			i = this.getDirection();
			break;
		}
		case 113: {
			Entity.sheet.getGroup(this.getSpriteId());
			i = this.getDirection();
			break;
		}
		case 114: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		case 115: {
			Entity.sheet.getGroup(this.getSpriteId());
			i = this.getDirection();
			break;
		}
		case 116: {
			Entity.sheet.getGroup(this.getSpriteId());
			break;
		}
		}
		// Transforms 4..7 rotate the frame, swapping width and height.
		if (wantWidth) {
			// For example, type 107 at angle 0 uses transform 6, so its width is the group's
			// height.
			switch (i) {
			default:
				return Entity.sheet.getWidth();
			case 4:
			case 5:
			case 6:
			case 7:
				return Entity.sheet.getHeight();
			}
		} else {
			switch (i) {
			default:
				return Entity.sheet.getHeight();
			case 4:
			case 5:
			case 6:
			case 7:
				return Entity.sheet.getWidth();
			}
		}
	}

	/**
	 * Base group ids for sheet types; type 100 alternates between two neighbouring groups on
	 * animFrame parity, and draw and measure add angle or frame offsets on top.
	 */
	private int getSpriteId() {
		switch (this.type) {
		case 100: {
			return 846 + this.animFrame % 2;
		}
		case 101: {
			return 848;
		}
		case 102: {
			return 829;
		}
		case 103: {
			return 855;
		}
		case 104: {
			return 838;
		}
		case 105: {
			return 849;
		}
		case 106: {
			return 826;
		}
		case 107: {
			return 837;
		}
		case 108: {
			return 834;
		}
		case 109: {
			return 832;
		}
		case 110: {
			return 830;
		}
		case 111: {
			return 823;
		}
		case 112: {
			return 824;
		}
		case 113: {
			return 841;
		}
		case 114: {
			return 844;
		}
		case 115: {
			return 839;
		}
		case 116: {
			return 845;
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Result is kept in cachedWidth; beams skip the cache because their height tracks world.posY.
	 */
	private int getWidth() {
		if (this.cachedWidth == 0 || this.isBeam()) {
			this.cachedWidth = this.measure(true);
		}
		return this.cachedWidth;
	}

	private int getHeight() {
		if (this.cachedHeight == 0 || this.isBeam()) {
			this.cachedHeight = this.measure(false);
		}
		return this.cachedHeight;
	}

	/**
	 * Gap between the first and second halves of each image range, used to fold a type onto its
	 * first-half partner; -1 outside those ranges.
	 */
	private static int getFrameSpan(int type) {
		if (type >= 0 && type <= 7) {
			return 4;
		}
		if (type >= 8 && type <= 21) {
			return 7;
		}
		if (type >= 22 && type <= 35) {
			return 7;
		}
		if (type >= 36 && type <= 49) {
			return 7;
		}
		if (type >= 50 && type <= 57) {
			return 4;
		}
		return -1;
	}

	/**
	 * Maps image types to cache 8 frames; sheet types and unmatched types get null, so callers
	 * must only use this for types below 100.
	 */
	private Image getImage() {
		if (this.type < 100) {
			if (this.type >= 0 && this.type <= 7) {
				int index = this.type;
				return GroupFrame.getCache(8).loadFrame(index + 0, (byte) (-1),
						50);
			}
			if (this.type >= 8 && this.type <= 21) {
				int index = this.type - 8;
				return GroupFrame.getCache(8).loadFrame(index + 43,
						(byte) (-1), 50);
			}
			// Second-half types add 13 to the frame number.
			if (this.type >= 22 && this.type <= 35) {
				int index = (this.type >= 29) ? 13 : 0;
				int delta;
				int sub;
				switch (sub = ((this.type >= 29) ? (this.type - getFrameSpan(this.type))
						: this.type)) {
				default:
					break;
				case 22:
					return GroupFrame.getCache(8).loadFrame(index + 57,
							(byte) (-1), 50);
				case 23:
					// Odd sub types pick one of three frames by how far the heading is from 270:
					// under 5 degrees, under 20, or more. Angle 280 gives delta 10 and the middle
					// frame.
					if (Math.abs(delta = this.angle - 270) < 5) {
						return GroupFrame.getCache(8).loadFrame(index + 58,
								(byte) (-1), 50);
					}
					if (Math.abs(delta) < 20) {
						return GroupFrame.getCache(8).loadFrame(index + 59,
								(byte) (-1), 50);
					}
					return GroupFrame.getCache(8).loadFrame(index + 60,
							(byte) (-1), 50);
				case 24:
					return GroupFrame.getCache(8).loadFrame(index + 61,
							(byte) (-1), 50);
				case 25:
					if (Math.abs(delta = this.angle - 270) < 5) {
						return GroupFrame.getCache(8).loadFrame(index + 62,
								(byte) (-1), 50);
					}
					if (Math.abs(delta) < 20) {
						return GroupFrame.getCache(8).loadFrame(index + 63,
								(byte) (-1), 50);
					}
					return GroupFrame.getCache(8).loadFrame(index + 64,
							(byte) (-1), 50);
				case 26:
					return GroupFrame.getCache(8).loadFrame(index + 65,
							(byte) (-1), 50);
				case 27:
					if (Math.abs(delta = this.angle - 270) < 5) {
						return GroupFrame.getCache(8).loadFrame(index + 66,
								(byte) (-1), 50);
					}
					if (Math.abs(delta) < 20) {
						return GroupFrame.getCache(8).loadFrame(index + 67,
								(byte) (-1), 50);
					}
					return GroupFrame.getCache(8).loadFrame(index + 68,
							(byte) (-1), 50);
				case 28:
					return GroupFrame.getCache(8).loadFrame(index + 69,
							(byte) (-1), 50);
				}
			}
			if (this.type >= 36 && this.type <= 49) {
				// Both halves keep their own frame here, 8 plus the offset from 36, but only sub
				// types 36..39 load through loadFrame.
				int index = this.type - 36;
				int sub;
				switch (sub = ((this.type >= 43) ? (this.type - getFrameSpan(this.type))
						: this.type)) {
				case 36:
				case 37:
				case 38:
				case 39:
					return GroupFrame.getCache(8).loadFrame(index + 8,
							(byte) (-1), 50);
				default:
					return GroupFrame.getCache(8).getImage(index + 8);
				}
			}
			if (this.type >= 50 && this.type <= 57) {
				int index;
				// Type 50 maps to frame 29 and type 54 to frame 36.
				if (this.type >= 54) {
					index = this.type - 54 + 7;
				} else {
					index = this.type - 50;
				}
				return GroupFrame.getCache(8).loadFrame(index + 29,
						(byte) (-1), 50);
			}
			switch (this.type) {
			case 58:
				return GroupFrame.getCache(8).getImage(27);
			case 59:
				return GroupFrame.getCache(8).loadFrame(28, (byte) (-1), 50);
			case 60:
			case 61:
			case 62:
			case 63:
				break;
			}
			// Types 60..63 use frames 23..26, and 60 and 61 pass 100 instead of 50 as the last
			// loadFrame argument.
			if (this.type >= 60 && this.type <= 63) {
				int index = this.type - 60;
				return GroupFrame.getCache(8).loadFrame(index + 23,
						(byte) (-1), (index < 2) ? 100 : 50);
			}
		}
		return null;
	}

	/**
	 * Draws the homing trail first. It then returns early for a finished shot past its first
	 * frames or for one off screen, and only after that advances animFrame, so off-screen shots
	 * don't animate.
	 */
	public final void draw() {
		Unit self = this;
		// Homing units leave a trail along their recorded path.
		if (this.movementMode == 1 && self.pathY != null
				&& self.pathY.length > 1) {
			// Each pair of distinct consecutive points becomes one coloured segment; repeated
			// points are skipped.
			for (int seg = 0; seg < self.pathY.length - 1; ++seg) {
				if (self.pathX[seg] != self.pathX[seg + 1]
						|| self.pathY[seg] != self.pathY[seg + 1]) {
					int segAngle;
					// Segments whose angle lies in 45..135 or 225..315 are widened along x, others
					// along y.
					int horizontal = ((segAngle = MathUtil.angleBetween(
							self.pathX[seg], self.pathY[seg],
							self.pathX[seg + 1], self.pathY[seg + 1])) > 45 && segAngle < 135)
							|| (segAngle > 225 && segAngle < 315) ? 1 : 0;
					// The first segment is a single wedge from the first point to a two-pixel span
					// at the next, tapering the tail. Later segments are filled as two wedges that
					// make a two-pixel-wide band.
					if (seg == 0) {
						if (horizontal != 0) {
							SceneMain
									.drawThickLine(self.pathX[seg],
											self.pathY[seg],
											self.pathX[seg + 1] - 1,
											self.pathY[seg + 1],
											self.pathX[seg + 1] + 1,
											self.pathY[seg + 1],
											self.getColor(seg));
						} else {
							SceneMain
									.drawThickLine(self.pathX[seg],
											self.pathY[seg],
											self.pathX[seg + 1],
											self.pathY[seg + 1] - 1,
											self.pathX[seg + 1],
											self.pathY[seg + 1] + 1,
											self.getColor(seg));
						}
					} else if (horizontal != 0) {
						SceneMain
								.drawThickLine(self.pathX[seg] - 1,
										self.pathY[seg], self.pathX[seg] + 1,
										self.pathY[seg], self.pathX[seg + 1]
												- 1, self.pathY[seg + 1],
										self.getColor(seg));
						SceneMain.drawThickLine(self.pathX[seg + 1] - 1,
								self.pathY[seg + 1], self.pathX[seg + 1] + 1,
								self.pathY[seg + 1], self.pathX[seg] + 1,
								self.pathY[seg], self.getColor(seg));
					} else {
						SceneMain.drawThickLine(self.pathX[seg], self.pathY[seg]
								- 1, self.pathX[seg], self.pathY[seg] + 1,
								self.pathX[seg + 1], self.pathY[seg + 1] - 1,
								self.getColor(seg));
						SceneMain.drawThickLine(self.pathX[seg + 1],
								self.pathY[seg + 1] - 1, self.pathX[seg + 1],
								self.pathY[seg + 1] + 1, self.pathX[seg],
								self.pathY[seg] + 1, self.getColor(seg));
					}
				}
			}
		}
		// A finished shot keeps drawing until it has been finished for more than one tick and
		// drawn more than once, so a hit still shows briefly.
		if (this.finished && this.finishedTicks > 1 && this.animFrame > 1) {
			return;
		}
		if (!this.isOnScreen()) {
			return;
		}
		// Only drawn frames are counted, so all animation freezes while the shot is off screen.
		++this.animFrame;
		if (this.type < 100) {
			if (this.type >= 0 && this.type <= 7) {
				CanvasState.graphics.drawImage(this.getImage(), this.posX,
						this.posY, 3);
			}
			if (this.type >= 8 && this.type <= 21) {
				this.getImage();
				// Transform 2 (a mirror in the MIDP Sprite numbering) is applied when the heading
				// is below 270.
				CanvasState.drawTransformed(this.getImage(), this.posX,
						this.posY, 3, (this.angle < 270) ? 2 : 0);
			}
			if (this.type >= 22 && this.type <= 35) {
				int sub;
				switch (sub = ((this.type >= 29) ? (this.type - 7) : this.type)) {
				default:
					break;
				case 22:
					SceneMain.drawImage(this.getImage(), this.posX, this.posY,
							0);
					break;
				case 23:
					CanvasState.drawTransformed(this.getImage(), this.posX,
							this.posY, 3, (this.angle < 270) ? 2 : 0);
					break;
				case 24:
					SceneMain.drawImage(this.getImage(), this.posX, this.posY,
							0);
					break;
				case 25:
					CanvasState.drawTransformed(this.getImage(), this.posX,
							this.posY, 3, (this.angle < 270) ? 2 : 0);
					break;
				case 26:
					SceneMain.drawImage(this.getImage(), this.posX, this.posY,
							0);
					break;
				case 27:
					CanvasState.drawTransformed(this.getImage(), this.posX,
							this.posY, 3, (this.angle < 270) ? 2 : 0);
					break;
				case 28:
					SceneMain.drawImage(this.getImage(), this.posX, this.posY,
							0);
					break;
				}
			}
			if (this.type >= 36 && this.type <= 49) {
				int sub;
				switch (sub = ((this.type >= 43) ? (this.type - getFrameSpan(this.type))
						: this.type)) {
				case 36:
				case 37:
				case 38:
					SceneMain.drawImage(this.getImage(), this.posX, this.posY,
							0);
					break;
				case 39:
					CanvasState.graphics.drawImage(this.getImage(), this.posX,
							this.posY, 3);
					break;
				// The remaining members of this range spin by taking the next FRAME_ORDER code on
				// each drawn frame.
				default:
					CanvasState.drawTransformed(this.getImage(), this.posX,
							this.posY, 3, Unit.FRAME_ORDER[this.animFrame % 4]);
					break;
				}
			}
			if (this.type >= 50 && this.type <= 57) {
				int sub;
				switch (sub = ((this.type >= 54) ? (this.type - getFrameSpan(this.type))
						: this.type)) {
				default:
					break;
				case 50:
				case 51:
				case 52:
					// Beams are drawn by drawStack from the owner's position plus slot offsets,
					// not from posX and posY.
					this.drawStack();
					break;
				case 53:
					CanvasState.graphics.drawImage(this.getImage(), this.posX,
							this.posY, 3);
					break;
				}
			}
			switch (this.type) {
			case 58:
				// Type 58 first draws an extra image from cache 6 just below itself, flipping it
				// every other frame, and then its own image on top.
				CanvasState.drawTransformed(
						GroupFrame.getCache(6).getImage(38), this.posX,
						this.posY + 5, 17, (this.animFrame % 2 == 0) ? 0 : 2);
				CanvasState.graphics.drawImage(this.getImage(), this.posX,
						this.posY, 3);
				break;
			case 59:
				// Type 59 shows one half of its two-cell strip per frame, alternating on animFrame
				// parity, and is centred using the halved width from measure.
				CanvasState.drawClipped(this.getImage(),
						this.posX - this.getWidth() / 2,
						this.posY - this.getHeight() / 2,
						this.getImage().getWidth() / 2 * (this.animFrame % 2),
						0, this.getImage().getWidth() / 2, this.getImage()
								.getHeight());
				break;
			}
			switch (this.type) {
			case 60:
				this.drawStack();
				break;
			case 61:
				CanvasState.drawClipped(this.getImage(),
						this.posX - this.getWidth() / 2,
						this.posY - this.getHeight() / 2,
						this.getImage().getWidth() / 2 * (this.animFrame % 2),
						0, this.getImage().getWidth() / 2, this.getImage()
								.getHeight());
				break;
			case 62:
				CanvasState.graphics.drawImage(this.getImage(), this.posX,
						this.posY + 5, 3);
				break;
			case 63:
				CanvasState.drawTransformed(this.getImage(), this.posX,
						this.posY, 3, (this.angle < 270) ? 2 : 0);
				break;
			}
		} else if (this.type >= 100) {
			switch (this.type) {
			case 100: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3, 0);
				break;
			}
			case 101: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3, 0);
				break;
			}
			case 102: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3, 0);
				break;
			}
			case 103: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						Unit.FRAME_ORDER[this.animFrame % 4]);
				break;
			}
			case 104: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						Unit.FRAME_ORDER[this.animFrame % 4]);
				break;
			}
			case 105: {
				// Type 105 picks its group from the base id, plus two groups per angle class, plus
				// a two-frame animation.
				Entity.sheet.getGroup(this.getSpriteId()
						+ 2 * this.getAngleClass() + this.animFrame % 2);
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 106: {
				Entity.sheet.getGroup(this.getSpriteId() + 1
						* this.getAngleClass());
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 107: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 108: {
				Entity.sheet.getGroup(this.getSpriteId() + this.animFrame % 3);
				Entity.sheet.drawFrame(this.posX, this.posY, 3, 0);
				break;
			}
			case 109: {
				Entity.sheet.getGroup(this.getSpriteId() + this.animFrame % 2);
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 110: {
				Entity.sheet.getGroup(this.getSpriteId() + this.animFrame % 2);
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 111: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						Unit.FRAME_ORDER[this.animFrame % 4]);
				break;
			}
			case 112: {
				Entity.sheet.getGroup(this.getSpriteId() + this.animFrame % 2);
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 113: {
				Entity.sheet.getGroup(this.getSpriteId() + this.animFrame % 3);
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 114: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						Unit.FRAME_ORDER[this.animFrame % 4]);
				break;
			}
			case 115: {
				Entity.sheet.getGroup(this.getSpriteId() + this.animFrame % 2);
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						this.getDirection());
				break;
			}
			case 116: {
				Entity.sheet.getGroup(this.getSpriteId());
				Entity.sheet.drawFrame(this.posX, this.posY, 3,
						Unit.FRAME_ORDER[this.animFrame % 4]);
				break;
			}
			}
		}
	}

	/**
	 * Turns the heading into a sheet transform code: exact axis angles get their own codes and
	 * other angles one code per quadrant; headings outside 0..359 give -1.
	 */
	private int getDirection() {
		if (this.angle == 0) {
			return 6;
		}
		if (this.angle == 90) {
			return 0;
		}
		if (this.angle == 180) {
			return 5;
		}
		if (this.angle == 270) {
			return 3;
		}
		if (this.angle < 90) {
			return 0;
		}
		if (this.angle < 180) {
			return 2;
		}
		if (this.angle < 270) {
			return 3;
		}
		if (this.angle < 360) {
			return 1;
		}
		return -1;
	}

	/**
	 * Sorts headings into 0 on an axis, 1 within 35 degrees of 90 or 270, and 2 nearer 0 or 180;
	 * 100 gives 1 and 30 gives 2. Types 105 and 106 use the result as a group offset.
	 */
	private int getAngleClass() {
		if (this.angle % 90 == 0) {
			return 0;
		}
		if (this.angle > 0 && this.angle <= 55) {
			return 2;
		}
		if (this.angle > 55 && this.angle < 90) {
			return 1;
		}
		if (this.angle > 90 && this.angle <= 125) {
			return 1;
		}
		if (this.angle > 125 && this.angle < 180) {
			return 2;
		}
		if (this.angle > 180 && this.angle <= 235) {
			return 2;
		}
		if (this.angle > 235 && this.angle < 270) {
			return 1;
		}
		if (this.angle > 270 && this.angle <= 305) {
			return 1;
		}
		if (this.angle > 305 && this.angle < 360) {
			return 2;
		}
		return -1;
	}

	// Draws a beam: a mirrored effect at its base and the body repeated upwards.
	private void drawStack() {
		// Same frame index as getImage uses for the 50..57 range. The base effect is frame 33 plus
		// this index, while type 60 uses frame 34.
		int index;
		if (this.type >= 54) {
			index = this.type - 54 + 7;
		} else {
			index = this.type - 50;
		}
		if (this.type == 60) {
			Unit.effectImage = GroupFrame.getCache(8).getImage(34);
		} else {
			Unit.effectImage = GroupFrame.getCache(8).getImage(index + 33);
		}
		if (Unit.effectImage != null) {
			int width = Unit.effectImage.getWidth();
			int height = Unit.effectImage.getHeight();
			// Base offset below the beam's anchor: 2 by default, 11 for slot 2 at tier 2, and 30
			// for type 60.
			int yOffset = 2;
			if (this.slot == 2 && Entity.tier == 2) {
				yOffset = 11;
			}
			if (this.type == 60) {
				yOffset = 30;
			}
			// The current cell of the effect is drawn once as is, and once through transform 2
			// half a width to the left, which gives a paired base.
			CanvasState.drawClipped(
					Unit.effectImage,
					this.world.posX + this.getOffsetX(),
					this.world.posY + yOffset + this.getOffsetY(),
					width / 2 * (this.animFrame % 2),
					0,
					width / 2,
					height);
			ImageUtil
					.drawTransformedClipped(
							Unit.effectImage,
							this.world.posX + this.getOffsetX() - width / 2,
							this.world.posY + yOffset + this.getOffsetY(),
							width / 2 * (this.animFrame % 2),
							0,
							width / 2,
							height, 20, 2);
		}
		if (this.type == 60) {
			// Enough rows to cover the beam's height plus two. With the owner at y 200 and
			// 16-pixel rows that is 200/16+2 = 14 rows, stacked upward from the anchor;
			// subtracting a quarter of the strip width centres the half-width cell.
			for (int row = 0; row < this.getHeight()
					/ this.getImage().getHeight() + 2; ++row) {
				int width = this.getImage().getWidth();
				int height = this.getImage().getHeight();
				CanvasState.drawClipped(
						this.getImage(),
						this.world.posX + this.getOffsetX() - width / 2 / 2,
						this.world.posY + this.getOffsetY() - height * row,
						width / 2 * (this.animFrame % 2),
						0,
						width / 2,
						height);
			}
		} else {
			for (int row = 0; row < this.getHeight()
					/ this.getImage().getHeight() + 2; ++row) {
				int width = this.getImage().getWidth();
				int height = this.getImage().getHeight();
				// Non-animated beams use the strip's left cell for the bottom row and its right
				// cell for every row above.
				if (row == 0) {
					CanvasState.drawClipped(
							this.getImage(),
							this.world.posX + this.getOffsetX() - width / 2 / 2,
							this.world.posY + this.getOffsetY() - height * row,
							0,
							0,
							width / 2,
							height);
				} else {
					CanvasState.drawClipped(
							this.getImage(),
							this.world.posX + this.getOffsetX() - width / 2 / 2,
							this.world.posY + this.getOffsetY() - height * row,
							width / 2,
							0,
							width / 2,
							height);
				}
			}
		}
	}

	/**
	 * Side slots are placed relative to Entity.targetX instead of the owner. Adding the offset to
	 * world.posX gives targetX minus or plus spread, so targetX 120 and spread 20 put slot 1 at
	 * 100.
	 */
	private int getOffsetX() {
		switch (this.slot) {
		default:
			return 0;
		case 1:
			return -Entity.spread + (Entity.targetX - this.world.posX);
		case 3:
			return Entity.spread + (Entity.targetX - this.world.posX);
		}
	}

	/**
	 * Side slots sit 12 pixels above Entity.targetY, or 24 at tier 2; slot 2 sits a fixed 36
	 * pixels above the owner, or 80 for type 60.
	 */
	private int getOffsetY() {
		switch (this.slot) {
		default:
			return 0;
		case 1:
		case 3:
			if (Entity.tier == 2) {
				return -24 + (Entity.targetY - this.world.posY);
			}
			return -12 + (Entity.targetY - this.world.posY);
		case 2:
			if (this.type == 60) {
				return -80;
			}
			return -36;
		}
	}

	public final void setSlot(int slot) {
		this.slot = slot;
	}

	public final int getSlot() {
		return this.slot;
	}

	/**
	 * Drops the recorded trail; draw skips the trail while pathY is null.
	 */
	public final void clearPath() {
		this.pathX = null;
		this.pathY = null;
	}

	/**
	 * Beam types skip movement and re-measure their size on every call; isOnScreen treats all of
	 * these except 60 as always visible.
	 */
	private boolean isBeam() {
		switch (this.type) {
		case 50:
		case 51:
		case 52:
		case 54:
		case 55:
		case 56:
		case 60:
			return true;
		case 53:
		case 57:
		case 58:
		case 59:
		case 61:
		case 62:
		case 63:
		default:
			return false;
		}
	}

	/**
	 * Advances one tick. Finished shots only age, beams stay where their owner puts them, and
	 * NO_SPEED shots drift by the scroll speed without touching the off-screen counter.
	 */
	public final void move() {
		if (this.finished) {
			++this.finishedTicks;
			return;
		}
		if (this.isBeam()) {
			return;
		}
		if (this.speed == Unit.NO_SPEED) {
			this.posY += BattleScreen.scrollSpeed;
			return;
		}
		switch (this.movementMode) {
		case 0:
		case 2:
			// Dividing by 1024 treats the trig results as fixed point with 1024 meaning one, so
			// speed 8 at a heading whose sin is 1024 moves 8 pixels in x.
			this.posX += this.speed * CanvasState.sin(this.angle) / 1024;
			this.posY += this.speed * CanvasState.cos(this.angle) / 1024;
			break;
		case 1: {
			if (!this.finished) {
				Unit self = this;
				if (!self.finished) {
					int found = 0;
					// The old target is kept only while it is alive and both it and the shot are
					// on screen; otherwise the shot aims at y -80 straight above its current x.
					if (self.target != null && !self.target.dead
							&& self.target.isOnScreen() && self.isOnScreen()) {
						found = 1;
					}
					if (found != 0) {
						self.targetX = self.target.posX;
						self.targetY = self.target.posY
								+ self.target.getHitOffsetY();
					} else {
						self.targetX = self.posX;
						self.targetY = -80;
					}
					// Pick the closest visible enemy once.
					if (LevelManager.enemies != null
							&& LevelManager.enemies.length >= 1) {
						// The search keeps any enemy strictly nearer than the current aim point,
						// so the last replacement is the nearest live, visible enemy. If there is
						// no enemies array, the flag stays false and the search is retried next
						// tick.
						if (self.target == null
								&& !self.targetSearched) {
							for (int enemyIndex = 0; enemyIndex < LevelManager.enemies.length; ++enemyIndex) {
								if (!LevelManager.enemies[enemyIndex].dead
										&& LevelManager.enemies[enemyIndex]
												.isOnScreen()
										&& MathUtil.distanceBetween(
												self.posX,
												self.posY,
												self.targetX,
												self.targetY) > MathUtil
												.distanceBetween(
														self.posX,
														self.posY,
														LevelManager.enemies[enemyIndex].posX,
														LevelManager.enemies[enemyIndex].posY
																+ LevelManager.enemies[enemyIndex]
																		.getHitOffsetY())) {
									self.target = LevelManager.enemies[enemyIndex];
									self.targetX = LevelManager.enemies[enemyIndex].posX;
									self.targetY = LevelManager.enemies[enemyIndex].posY
											+ LevelManager.enemies[enemyIndex].getHitOffsetY();
								}
							}
						}
						// Once this is set, a lost target is never replaced, so the shot then
						// heads for y -80.
						if (!self.targetSearched) {
							self.targetSearched = true;
						}
					}
				}
				int diff;
				// Turn needed toward the aim point, brought into 0..359 by a single wrap.
				if ((diff = MathUtil.angleBetween(this.posX, this.posY, this.targetX,
						this.targetY)
						- this.angle) < 0) {
					diff += 360;
				}
				// Turn towards the target by at most TURN_SPEED degrees.
				int step = diff;
				// Under 180 the shot turns positively, otherwise negatively by the complement.
				// Heading 90 with the target at 350 gives diff 260, a 100-degree negative turn
				// clamped to 60, so the heading becomes 30.
				if (diff < 180) {
					if (step > Unit.TURN_SPEED) {
						step = Unit.TURN_SPEED;
					}
					this.angle += step;
					this.angle %= 360;
				} else {
					step = 360 - diff;
					if (step > Unit.TURN_SPEED) {
						step = Unit.TURN_SPEED;
					}
					this.angle -= step;
					if (this.angle < 0) {
						this.angle += 360;
					}
				}
				int spd = this.speed;
				// When a full step would overshoot, the shot lands exactly on the aim point.
				if (this.speed > MathUtil.distanceBetween(this.posX, this.posY,
						this.targetX, this.targetY)) {
					this.posX = this.targetX;
					this.posY = this.targetY;
				} else {
					this.posX += spd * CanvasState.sin(this.angle) / 1024;
					this.posY += spd * CanvasState.cos(this.angle) / 1024;
				}
			}
			Unit self = this;
			if (!self.finished) {
				// pathStep % 1 is always 0, so a point is recorded every tick. Copying out of
				// MathUtil.result keeps pathX separate before the pathY append refills it.
				if (self.pathStep % 1 == 0) {
					MathUtil.append(self.pathX, self.posX, 8);
					self.pathX = new int[MathUtil.result.length];
					System.arraycopy(MathUtil.result, 0, self.pathX, 0,
							self.pathX.length);
					MathUtil.append(self.pathY, self.posY, 8);
					self.pathY = new int[MathUtil.result.length];
					System.arraycopy(MathUtil.result, 0, self.pathY, 0,
							self.pathY.length);
				}
				++self.pathStep;
			}
			break;
		}
		}
		// Only straight and homing shots reach this count.
		if (!this.isOnScreen()) {
			++this.stuckCount;
		} else {
			this.stuckCount = 0;
		}
	}

	/**
	 * Counts down the bursting types 111 and 114. The tenth call after construction marks the
	 * shell finished and fires a ring from its position: 16 shots of type 100 every 22 degrees
	 * (0..330) or 32 of type 101 every 11 degrees (0..341), each with the shell's speed, mode 0
	 * and damage -1. The loop overwrites the shell's own angle.
	 */
	public final void spawnChildren() {
		if (this.finished) {
			return;
		}
		switch (this.type) {
		case 114:
		case 111: {
			--this.countdown;
			if (this.countdown == 0) {
				this.finished = true;
				switch (this.type) {
				case 111: {
					for (int index = 0; index < 16; ++index) {
						this.angle = 0 + index * 22;
						LevelManager.addEffect(this.world, 0, 100, this.posX,
								this.posY, this.speed, this.angle, -1);
					}
					return;
				}
				case 114: {
					for (int index = 0; index < 32; ++index) {
						this.angle = 0 + index * 11;
						LevelManager.addEffect(this.world, 0, 101, this.posX,
								this.posY, this.speed, this.angle, -1);
					}
					return;
				}
				}
				return;
			} else {
				return;
			}
		}
		default:
			break;
		}
	}

	/**
	 * A shot expires once finished or after more than 20 consecutive off-screen ticks.
	 */
	public final boolean isExpired() {
		if (this.stuckCount > 20 || this.finished) {
			return true;
		}
		return false;
	}

	/**
	 * Trail colour by segment index. Consecutive pairs share a colour, so segments 0-1, 2-3 and
	 * 4-5 get the type's three shades and later ones the default; types without a palette always
	 * get the default.
	 */
	private int getColor(int index) {
		switch (this.type) {
		default:
			return 16777215;
		case 40:
			switch (index / 2) {
			default:
				return 16777215;
			case 0:
				return 87704;
			case 1:
				return 45790;
			case 2:
				return 8454143;
			}
		case 41:
		case 49:
			switch (index / 2) {
			default:
				return 16777215;
			case 0:
				return 8651263;
			case 1:
				return 11822335;
			case 2:
				return 13342719;
			}
		case 42:
			switch (index / 2) {
			default:
				return 16777215;
			case 0:
				return 39236;
			case 1:
				return 65280;
			case 2:
				return 8191868;
			}
		case 47:
			switch (index / 2) {
			default:
				return 16777215;
			case 0:
				return 15425792;
			case 1:
				return 15963904;
			case 2:
				return 16773376;
			}
		case 48:
			switch (index / 2) {
			default:
				return 16777215;
			case 0:
				return 12583255;
			case 1:
				return 16732832;
			case 2:
				return 16754383;
			}
		}
	}

	/**
	 * Marks the shot finished once; repeated calls don't restart finishedTicks, which draw uses to
	 * show the hit briefly.
	 */
	private void kill() {
		if (!this.finished) {
			this.finished = true;
			this.finishedTicks = 0;
		}
	}

	/**
	 * Checks one tick's worth of the shot's path for a hit and damages at most one target,
	 * returning true on a hit; owner kinds other than 1, 2 and 3 never hit.
	 */
	public final boolean tryAttack() {
		if (!this.isOnScreen()) {
			return false;
		}
		if (this.finished) {
			return false;
		}
		int kind;
		switch (kind = Entity.getKind(this.world.typeId)) {
		case 2:
		case 3:
			// Sweeps the box forward in steps of 4 from 1 up to below speed; with speed 1 or less
			// no step is tested.
			for (int step = 1; step < this.speed; step += 4) {
				++Unit.scanCount;
				if (MathUtil.intersects(this.posX - this.getWidth() / 2 + step
						* CanvasState.sin(this.angle) / 1024, this.posY
						- this.getHeight() / 2 + step
						* CanvasState.cos(this.angle) / 1024,
						this.getWidth(), this.getHeight(),
						BattleScreen.hud.posX - BattleScreen.hud.getHitWidth()
								/ 2, BattleScreen.hud.posY
								- BattleScreen.hud.getHitHeight() / 2,
						BattleScreen.hud.getHitWidth(),
						BattleScreen.hud.getHitHeight())) {
					// Non-piercing shots are shifted and killed, while mode 2 shots stay alive and
					// can be tested again on later calls.
					if (BattleScreen.hud.isTargetable()) {
						BattleScreen.hud.takeDamage(getDamage());
						if (this.getShotMode() != 2) {
							this.posX -= this.getWidth() / 2 + step
									* CanvasState.sin(this.angle) / 1024;
							this.posY -= this.getHeight() / 2 + step
									* CanvasState.cos(this.angle) / 1024;
							this.kill();
						}
						return true;
					}
				}
			}
			break;
		case 1:
			// Shots with owner kind 1 need a non-empty enemies array.
			if (LevelManager.enemies == null) {
				return false;
			}
			if (LevelManager.enemies.length < 1) {
				return false;
			}
			for (int step = 1; step <= this.speed; step += 4) {
				for (int enemyIndex = 0; enemyIndex < LevelManager.enemies.length; ++enemyIndex) {
					// Waiting enemies are skipped without counting a scan.
					if (!LevelManager.enemies[enemyIndex].isWaiting()) {
						++Unit.scanCount;
						if (LevelManager.enemies[enemyIndex].isTargetable()) {
							// A beam tests a column from y 0 with its full measured size, at the
							// owner's x plus the slot offset. It damages without being killed, so
							// it can hit on every call while it overlaps.
							if (this.isBeam()) {
								if (MathUtil.intersects(this.world.posX
										- this.getWidth() / 2
										+ this.getOffsetX(), 0, this.getWidth(),
										this.getHeight(),
										LevelManager.enemies[enemyIndex].posX
												- LevelManager.enemies[enemyIndex]
														.getHitWidth() / 2,
										LevelManager.enemies[enemyIndex].posY
												- LevelManager.enemies[enemyIndex]
														.getHitHeight() / 2
												+ LevelManager.enemies[enemyIndex]
														.getHitOffsetY(),
										LevelManager.enemies[enemyIndex]
												.getHitWidth(),
										LevelManager.enemies[enemyIndex]
												.getHitHeight())) {
									LevelManager.enemies[enemyIndex]
											.takeDamage(this.getDamage());
									return true;
								}
							} else if (MathUtil.intersects(this.posX
									- this.getWidth() / 2 + step
									* CanvasState.sin(this.angle) / 1024,
									this.posY - this.getHeight() / 2 + step
											* CanvasState.cos(this.angle)
											/ 1024, this.getWidth(),
									this.getHeight(),
									LevelManager.enemies[enemyIndex].posX
											- LevelManager.enemies[enemyIndex]
													.getHitWidth() / 2,
									LevelManager.enemies[enemyIndex].posY
											- LevelManager.enemies[enemyIndex]
													.getHitHeight() / 2
											+ LevelManager.enemies[enemyIndex]
													.getHitOffsetY(),
									LevelManager.enemies[enemyIndex]
											.getHitWidth(),
									LevelManager.enemies[enemyIndex]
											.getHitHeight())) {
								// The first overlapping enemy takes the damage and ends the scan,
								// so a shot never hits two enemies in one call.
								LevelManager.enemies[enemyIndex]
										.takeDamage(this.getDamage());
								if (this.getShotMode() != 2) {
									this.posX -= this.getWidth() / 2 + step
											* CanvasState.sin(this.angle) / 1024;
									this.posY -= this.getHeight() / 2 + step
											* CanvasState.cos(this.angle) / 1024;
									this.kill();
								}
								return true;
							}
						}
					}
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Beam types 50..52 and 54..56 count as always visible; every other type tests its box against
	 * the 240 by 320 rectangle starting at 0,0.
	 */
	private boolean isOnScreen() {
		switch (this.type) {
		case 50:
		case 51:
		case 52:
		case 54:
		case 55:
		case 56:
			return true;
		default: {
			return MathUtil.intersects(0, 0, 240, 320, this.posX
					- this.getWidth() / 2, this.posY - this.getHeight() / 2,
					this.getWidth(), this.getHeight());
		}
		}
	}
}
