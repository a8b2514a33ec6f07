/*
 * Draws images and parts of images onto the shared CanvasState graphics, applying anchor offsets
 * and Sprite transform codes. It also builds alpha-scaled copies of images and fills rectangles
 * with small translucent solid-colour tiles. The clipped drawing methods first save the current
 * clip. They narrow it with clipRect, draw, and then restore the saved clip. initCache must run
 * before fillTiled, because the five-slot tile cache lives in static arrays that only initCache
 * allocates. All of this cache state is static and shared by every caller.
 */
package app.graphics;

import app.sound.CanvasState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** 图片加工/裁剪等处理*/
public final class ImageUtil {
    /**
     * Cached tiles, one per slot; slot i is built from tmp_color_arr[i] and tmp_alpha_arr[i];
     * initCache allocates five slots.
     */
    private static Image[] tmp_img_arr = null;

    /**
     * Scratch buffer of 30*30 ARGB values; createTileImage refills and reuses it for every tile.
     */
    private static int[] tmp_img_pixels = null;

    /**
     * Colour of each cache slot, matched against the colour passed to fillTiled; a slot holding -1
     * is treated as free.
     */
    private static int[] tmp_color_arr = null;

    /**
     * Alpha of each cache slot, on the same percent scale that fillTiled receives.
     */
    private static int[] tmp_alpha_arr = null;

    /**
     * Slot index whose tile the fillTiled loop draws; fillTiled also compares it with the alpha
     * argument to decide whether to search the cache.
     */
    private static int tmp_img_alpha = -1;

    /**
     * Slot that createTileImage fills; it starts at -1 and is set to a slot before any tile is
     * built.
     */
    private static int tmp_cur_img_index = -1;

    /**
     * Side in pixels of each square tile; both the scratch buffer and the tile loop in fillTiled
     * rely on it.
     */
    private static final int tmp_img_size = 30;

    /**
     * Slot that is overwritten next when no slot matches and none is free; it cycles through 0..4.
     */
    private static int tmp_cur_img_arr_index = 0;

    static {
	// 未使用的数据表
	byte[] colorRamp = {0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 0, 1, 2, 0, 2, 3, 0, 2, 4, 1, 3, 5, 1, 4, 5, 1, 4, 6, 1, 5, 7, 1, 5,
		8, 2, 6, 8, 2, 7, 9, 2, 7, 10, 2, 8, 11, 3, 9, 12, 3, 9, 12, 4, 8, 13, 4, 8, 14, 4, 8, 15, 4, 8, 16, 5,
		8, 16, 5, 8, 17, 5, 8, 18, 5, 8, 19, 6, 7, 20, 6, 7, 20, 6, 7, 21, 6, 7, 22, 7, 7, 23, 7, 7, 24, 7, 7,
		25, 7, 7, 25, 8, 6, 26, 8, 6, 27, 8, 6, 28, 8, 6, 29, 9, 6, 29, 9, 6, 30, 9, 6, 31, 9, 6, 32, 10, 5, 33,
		10, 5, 33, 10, 5, 34, 11, 5, 35, 11, 5, 36, 11, 5, 37, 11, 5, 37, 12, 5, 38, 12, 4, 39, 12, 4, 40, 12,
		4, 41, 13, 4, 41, 13, 4, 42, 13, 4, 43, 13, 4, 44, 14, 4, 45, 14, 3, 45, 14, 3, 46, 14, 3, 47, 15, 3,
		48, 15, 3, 49, 15, 3, 50, 15, 3, 50, 16, 3, 51, 16, 2, 52, 16, 2, 53, 16, 2, 54, 17, 2, 54, 17, 2, 55,
		17, 2, 56, 17, 2, 57, 18, 1, 58, 18, 1, 58, 18, 1, 59, 18, 1, 60, 19, 1, 61, 19, 1, 62, 19, 1, 63, 20,
		0, 63, 21, 0, 63, 21, 0, 63, 22, 0, 63, 22, 0, 63, 23, 0, 63, 24, 0, 63, 24, 0, 63, 25, 0, 63, 25, 0,
		63, 26, 0, 63, 26, 0, 63, 27, 0, 63, 27, 0, 63, 28, 0, 63, 28, 0, 63, 29, 0, 63, 29, 0, 63, 30, 0, 63,
		30, 0, 63, 31, 0, 63, 31, 0, 63, 32, 0, 63, 32, 0, 63, 33, 0, 63, 33, 0, 63, 34, 0, 63, 34, 0, 63, 35,
		0, 63, 35, 0, 63, 36, 0, 63, 36, 0, 63, 37, 0, 63, 38, 0, 63, 38, 0, 63, 39, 0, 63, 39, 0, 63, 40, 0,
		63, 40, 0, 63, 41, 0, 63, 41, 0, 63, 42, 0, 63, 42, 0, 63, 43, 0, 63, 43, 0, 63, 44, 0, 63, 44, 0, 63,
		45, 0, 63, 45, 0, 63, 46, 0, 63, 46, 0, 63, 47, 0, 63, 47, 0, 63, 48, 0, 63, 48, 0, 63, 49, 0, 63, 49,
		0, 63, 50, 0, 63, 50, 0, 63, 51, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 53, 0,
		63, 53, 0, 63, 53, 0, 63, 53, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 55, 0, 63,
		55, 0, 63, 55, 0, 63, 55, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 57, 0, 63, 57, 0, 63, 57,
		0, 63, 57, 0, 63, 57, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 59, 0, 63, 59, 0, 63, 59, 0,
		63, 59, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 61, 0, 63, 61, 0, 63, 61, 0, 63,
		61, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 63, 0, 63, 63, 1, 63, 63, 2, 63, 63, 3, 63, 63,
		4, 63, 63, 5, 63, 63, 6, 63, 63, 7, 63, 63, 8, 63, 63, 9, 63, 63, 10, 63, 63, 10, 63, 63, 11, 63, 63,
		12, 63, 63, 13, 63, 63, 14, 63, 63, 15, 63, 63, 16, 63, 63, 17, 63, 63, 18, 63, 63, 19, 63, 63, 20, 63,
		63, 21, 63, 63, 21, 63, 63, 22, 63, 63, 23, 63, 63, 24, 63, 63, 25, 63, 63, 26, 63, 63, 27, 63, 63, 28,
		63, 63, 29, 63, 63, 30, 63, 63, 31, 63, 63, 31, 63, 63, 32, 63, 63, 33, 63, 63, 34, 63, 63, 35, 63, 63,
		36, 63, 63, 37, 63, 63, 38, 63, 63, 39, 63, 63, 40, 63, 63, 41, 63, 63, 42, 63, 63, 42, 63, 63, 43, 63,
		63, 44, 63, 63, 45, 63, 63, 46, 63, 63, 47, 63, 63, 48, 63, 63, 49, 63, 63, 50, 63, 63, 51, 63, 63, 52,
		63, 63, 52, 63, 63, 53, 63, 63, 54, 63, 63, 55, 63, 63, 56, 63, 63, 57, 63, 63, 58, 63, 63, 59, 63, 63,
		60, 63, 63, 61, 63, 63, 62, 63, 63, 63};
    }

    /**
     * 按锚点绘制图片中的一块区域
     */

    public static void drawAnchored(Image img, int x, int y, int x_begin, int y_begin, int img_width_to_draw,
	    int img_height_to_draw, int anchor) {
	// The region's top-left starts at the anchor point, and each flag pulls it left or up; the
	// checks are independent, so combined flags add together.
	int _x = x;
	int _y = y;
	if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {// 右锚点
	    _x -= img_width_to_draw;
	}
	if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {// 下锚点
	    _y -= img_height_to_draw;
	}
	// Example: a 40x20 region with HCENTER|VCENTER at (100,50) gets its top-left at (80,40).
	if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {// 水平居中：再左移一半宽度
	    _x -= img_width_to_draw >> 1;
	}
	if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
	    _y -= img_height_to_draw >> 1;
	}
	// Draws only the source rectangle starting at (x_begin,y_begin), at the adjusted top-left.
	CanvasState.drawClipped(img, _x, _y, x_begin, y_begin, img_width_to_draw, img_height_to_draw);
    }

    /**
     * 画一张剪切图，带旋转变换
     * 剪切图的注意点是，按照传过来的锚点计算偏移，剪切框坐标不能做变换，但是偏移后的图需要做变换得到实际坐标
     * @param img
     * @param x_draw
     * @param y_draw 剪切框架的坐标
     * @param x_begin
     * @param y_begin 图的剪切的起始坐标
     * @param img_width_to_draw
     * @param img_height_to_draw 剪切框
     * @param anchor
     * @param rotate
     */

    public static void drawTransformedClipped(Image img, int x_draw, int y_draw, int x_begin, int y_begin, int img_width_to_draw, int img_height_to_draw, int anchor,
	    int rotate) {
	// The clip is saved here because clipRect below only narrows it; the saved values are restored
	// after drawing.
	int _x_org_clip = CanvasState.graphics.getClipX();
	int _y_org_clip = CanvasState.graphics.getClipY();
	int _tar_x_org_clip = CanvasState.graphics.getClipWidth();
	int _tar_y_org_clip = CanvasState.graphics.getClipHeight();
	int _pic_width = img.getWidth();
	int _pic_height = img.getHeight();
	// The whole image is drawn and the clip cuts it down to the region, so these hold the whole
	// image's top-left. With no transform, source pixel (x_begin,y_begin) lands on
	// (x_draw,y_draw).
	int _tag_x = x_draw - x_begin;
	int _tag_y = y_draw - y_begin;
	boolean _change_anchor = true;
	// Each case picks the image's top-left so that, under the Sprite transform, the source
	// region's corner lands at (x_draw,y_draw).
	switch (rotate) {
	case Sprite.TRANS_NONE:// 0
	    break;
	case Sprite.TRANS_ROT90:// 5
	    // A clockwise quarter turn sends source row r to column pic_height-1-r, so the region's
	    // bottom row becomes the left edge.
	    _tag_x = x_draw + img_height_to_draw + y_begin - _pic_height;
	    _tag_y = y_draw - x_begin;
	    _change_anchor = false;
	    break;
	case Sprite.TRANS_ROT180:// 3
	    // Example: a 64-wide image with x_begin=16 and w=16 gives x_draw-32; after the half turn,
	    // columns 31..16 fall on x_draw..x_draw+15.
	    _tag_x = x_draw + img_width_to_draw + x_begin - _pic_width;
	    _tag_y = y_draw + img_height_to_draw + y_begin - _pic_height;
	    break;
	case Sprite.TRANS_ROT270:// 6
	    _tag_x = x_draw - y_begin;
	    _tag_y = y_draw + x_begin + img_width_to_draw - _pic_width;
	    _change_anchor = false;
	    break;
	case Sprite.TRANS_MIRROR:// 2
	    _tag_x = x_draw + img_width_to_draw + x_begin - _pic_width;
	    break;
	case Sprite.TRANS_MIRROR_ROT90:// 7
	    _tag_x = x_draw + img_height_to_draw + y_begin - _pic_height;
	    _tag_y = y_draw + img_width_to_draw + x_begin - _pic_width;
	    _change_anchor = false;
	    break;
	case Sprite.TRANS_MIRROR_ROT270:// 4
	    _tag_x = x_draw - y_begin;
	    _tag_y = y_draw - x_begin;
	    _change_anchor = false;
	    break;
	case Sprite.TRANS_MIRROR_ROT180:// 1
	    _tag_y = y_draw + img_height_to_draw + y_begin - _pic_height;
	    break;
	default:
	    break;
	}
	// 旋转90/270度时剪切框的宽高互换
	int temp = img_width_to_draw;
	// For the four 90/270 variants, the region shows rotated, so its on-screen width and height
	// swap before anchoring.
	if (!_change_anchor) {
	    img_width_to_draw = img_height_to_draw;
	    img_height_to_draw = temp;
	}
	// The frame and the image position move by the same amount, so the region stays aligned inside
	// the frame; RIGHT wins over HCENTER and BOTTOM over VCENTER here.
	if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
	    x_draw -= img_width_to_draw;
	    _tag_x -= img_width_to_draw;
	} else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
	    x_draw -= img_width_to_draw >> 1;
	    _tag_x -= img_width_to_draw >> 1;
	}
	if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
	    y_draw -= img_height_to_draw;
	    _tag_y -= img_height_to_draw;
	} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
	    y_draw -= img_height_to_draw >> 1;
	    _tag_y -= img_height_to_draw >> 1;
	}
	// Intersects with the saved clip, so pixels outside both the frame and the old clip are not
	// drawn.
	CanvasState.graphics.clipRect(x_draw, y_draw, img_width_to_draw, img_height_to_draw);
	if (rotate == Sprite.TRANS_NONE) {
	    CanvasState.graphics.drawImage(img, _tag_x, _tag_y, Graphics.TOP | Graphics.LEFT);
	} else {
	    // The value 20 is Graphics.TOP|Graphics.LEFT, matching the top-left position computed
	    // above.
	    CanvasState.drawTransformed(img, _tag_x, _tag_y, 20, rotate);
	}
	CanvasState.graphics.setClip(_x_org_clip, _y_org_clip, _tar_x_org_clip, _tar_y_org_clip);
    }

    /**
     * 在一个经过 anchor 变换的区域（intX, intY, intW, intH）内，按偏移（offX, offY）绘制自身带 tf 变换的图片，
     * 两个变换合成后绘制
     */
    public static void drawAligned(Image img, int offX, int offY, int intX, int intY, int intW, int intH, int tf, int anchor) {
	// Despite its name, intResAnchor and the anchor parameter carry Sprite transform codes, not
	// Graphics anchor flags.
	int intResAnchor = -1;
	int dx = intX + offX;
	int dy = intY + offY;
	int iw = img.getWidth();
	int ih = img.getHeight();
	// The 90/270 variants of tf turn the image on its side, so iw and ih become its drawn size and
	// are used by the position formulas below.
	switch (tf) {
	case Sprite.TRANS_MIRROR_ROT90:
	case Sprite.TRANS_MIRROR_ROT270:
	case Sprite.TRANS_ROT90:
	case Sprite.TRANS_ROT270:
	    int iTmp = iw;
	    iw = ih;
	    ih = iTmp;
	    break;
	}
	// A TRANS_NONE on either side leaves the other transform unchanged.
	if (tf == Sprite.TRANS_NONE) {
	    intResAnchor = anchor;
	} else {
	    if (anchor == Sprite.TRANS_NONE) {
		intResAnchor = tf;
	    } else {
		// A fixed table turns each pair of transforms into one code. Example: tf ROT90 with anchor
		// ROT270 gives TRANS_NONE, since the two turns cancel.
		switch (tf) {
		case Sprite.TRANS_ROT90:
		    switch (anchor) {
		    case Sprite.TRANS_ROT90:
			intResAnchor = Sprite.TRANS_ROT180;
			break;
		    case Sprite.TRANS_ROT180:
			intResAnchor = Sprite.TRANS_ROT270;
			break;
		    case Sprite.TRANS_ROT270:
			intResAnchor = Sprite.TRANS_NONE;
			break;
		    case Sprite.TRANS_MIRROR:
			intResAnchor = Sprite.TRANS_MIRROR_ROT270;
			break;
		    case Sprite.TRANS_MIRROR_ROT90:
			intResAnchor = Sprite.TRANS_MIRROR;
			break;
		    case Sprite.TRANS_MIRROR_ROT180:
			intResAnchor = Sprite.TRANS_MIRROR_ROT90;
			break;
		    case Sprite.TRANS_MIRROR_ROT270:
			intResAnchor = Sprite.TRANS_MIRROR_ROT180;
			break;
		    default:
			// Codes outside the listed cases fall back to the plain sum of the two values.
			intResAnchor = tf + anchor;
			break;
		    }
		    break;
		case Sprite.TRANS_ROT180:
		    switch (anchor) {
		    case Sprite.TRANS_ROT90:
			intResAnchor = Sprite.TRANS_ROT270;
			break;
		    case Sprite.TRANS_ROT180:
			intResAnchor = Sprite.TRANS_NONE;
			break;
		    case Sprite.TRANS_ROT270:
			intResAnchor = Sprite.TRANS_ROT90;
			break;
		    case Sprite.TRANS_MIRROR:
			intResAnchor = Sprite.TRANS_MIRROR_ROT180;
			break;
		    case Sprite.TRANS_MIRROR_ROT90:
			intResAnchor = Sprite.TRANS_MIRROR_ROT270;
			break;
		    case Sprite.TRANS_MIRROR_ROT180:
			intResAnchor = Sprite.TRANS_MIRROR;
			break;
		    case Sprite.TRANS_MIRROR_ROT270:
			intResAnchor = Sprite.TRANS_MIRROR_ROT90;
			break;
		    default:
			intResAnchor = tf + anchor;
			break;
		    }
		    break;
		case Sprite.TRANS_ROT270:
		    switch (anchor) {
		    case Sprite.TRANS_ROT90:
			intResAnchor = Sprite.TRANS_NONE;
			break;
		    case Sprite.TRANS_ROT180:
			intResAnchor = Sprite.TRANS_ROT90;
			break;
		    case Sprite.TRANS_ROT270:
			intResAnchor = Sprite.TRANS_ROT180;
			break;
		    case Sprite.TRANS_MIRROR:
			intResAnchor = Sprite.TRANS_MIRROR_ROT90;
			break;
		    case Sprite.TRANS_MIRROR_ROT90:
			intResAnchor = Sprite.TRANS_MIRROR_ROT180;
			break;
		    case Sprite.TRANS_MIRROR_ROT180:
			intResAnchor = Sprite.TRANS_MIRROR_ROT270;
			break;
		    case Sprite.TRANS_MIRROR_ROT270:
			intResAnchor = Sprite.TRANS_MIRROR;
			break;
		    default:
			intResAnchor = tf + anchor;
			break;
		    }
		    break;
		case Sprite.TRANS_MIRROR:
		    switch (anchor) {
		    case Sprite.TRANS_ROT90:
			intResAnchor = Sprite.TRANS_MIRROR_ROT90;
			break;
		    case Sprite.TRANS_ROT180:
			intResAnchor = Sprite.TRANS_MIRROR_ROT180;
			break;
		    case Sprite.TRANS_ROT270:
			intResAnchor = Sprite.TRANS_MIRROR_ROT270;
			break;
		    case Sprite.TRANS_MIRROR:
			intResAnchor = Sprite.TRANS_NONE;
			break;
		    case Sprite.TRANS_MIRROR_ROT90:
			intResAnchor = Sprite.TRANS_ROT90;
			break;
		    case Sprite.TRANS_MIRROR_ROT180:
			intResAnchor = Sprite.TRANS_ROT180;
			break;
		    case Sprite.TRANS_MIRROR_ROT270:
			intResAnchor = Sprite.TRANS_ROT270;
			break;
		    default:
			intResAnchor = tf + anchor;
			break;
		    }
		    break;
		case Sprite.TRANS_MIRROR_ROT90:
		    switch (anchor) {
		    case Sprite.TRANS_ROT90:
			intResAnchor = Sprite.TRANS_MIRROR_ROT180;
			break;
		    case Sprite.TRANS_ROT180:
			intResAnchor = Sprite.TRANS_MIRROR_ROT270;
			break;
		    case Sprite.TRANS_ROT270:
			intResAnchor = Sprite.TRANS_MIRROR;
			break;
		    case Sprite.TRANS_MIRROR:
			intResAnchor = Sprite.TRANS_ROT270;
			break;
		    case Sprite.TRANS_MIRROR_ROT90:
			intResAnchor = Sprite.TRANS_NONE;
			break;
		    case Sprite.TRANS_MIRROR_ROT180:
			intResAnchor = Sprite.TRANS_ROT90;
			break;
		    case Sprite.TRANS_MIRROR_ROT270:
			intResAnchor = Sprite.TRANS_ROT180;
			break;
		    default:
			intResAnchor = tf + anchor;
			break;
		    }
		    break;
		case Sprite.TRANS_MIRROR_ROT180:
		    switch (anchor) {
		    case Sprite.TRANS_ROT90:
			intResAnchor = Sprite.TRANS_MIRROR_ROT270;
			break;
		    case Sprite.TRANS_ROT180:
			intResAnchor = Sprite.TRANS_MIRROR;
			break;
		    case Sprite.TRANS_ROT270:
			intResAnchor = Sprite.TRANS_MIRROR_ROT90;
			break;
		    case Sprite.TRANS_MIRROR:
			intResAnchor = Sprite.TRANS_ROT180;
			break;
		    case Sprite.TRANS_MIRROR_ROT90:
			intResAnchor = Sprite.TRANS_ROT270;
			break;
		    case Sprite.TRANS_MIRROR_ROT180:
			intResAnchor = Sprite.TRANS_NONE;
			break;
		    case Sprite.TRANS_MIRROR_ROT270:
			intResAnchor = Sprite.TRANS_ROT90;
			break;
		    default:
			intResAnchor = tf + anchor;
			break;
		    }
		    break;
		case Sprite.TRANS_MIRROR_ROT270:
		    switch (anchor) {
		    case Sprite.TRANS_ROT90:
			intResAnchor = Sprite.TRANS_MIRROR;
			break;
		    case Sprite.TRANS_ROT180:
			intResAnchor = Sprite.TRANS_MIRROR_ROT90;
			break;
		    case Sprite.TRANS_ROT270:
			intResAnchor = Sprite.TRANS_MIRROR_ROT180;
			break;
		    case Sprite.TRANS_MIRROR:
			intResAnchor = Sprite.TRANS_ROT90;
			break;
		    case Sprite.TRANS_MIRROR_ROT90:
			intResAnchor = Sprite.TRANS_ROT180;
			break;
		    case Sprite.TRANS_MIRROR_ROT180:
			intResAnchor = Sprite.TRANS_ROT270;
			break;
		    case Sprite.TRANS_MIRROR_ROT270:
			intResAnchor = Sprite.TRANS_NONE;
			break;
		    default:
			intResAnchor = tf + anchor;
			break;
		    }
		    break;
		default:
		    intResAnchor = tf + anchor;
		    break;
		}
	    }
	}
	// Remaps the offset inside the region by the region's transform, measuring from the far edge
	// where the region is flipped. With TRANS_NONE or an unlisted code, dx and dy stay intX+offX
	// and intY+offY.
	switch (anchor) {
	case Sprite.TRANS_MIRROR_ROT180:
	    dy = intY + intH - offY - ih;
	    break;
	case Sprite.TRANS_MIRROR:
	    // Example: intX=0, intW=100, offX=10 and iw=20 give dx=70, so the image's right edge sits
	    // 10 pixels from the region's right edge.
	    dx = intX + intW - offX - iw;
	    break;
	case Sprite.TRANS_ROT180:
	    dx = intX + intW - offX - iw;
	    dy = intY + intH - offY - ih;
	    break;
	case Sprite.TRANS_MIRROR_ROT270:
	    // For this transpose the offsets swap axes: offY moves the image along x and offX along y.
	    dx = intX + offY;
	    dy = intY + offX;
	    break;
	case Sprite.TRANS_ROT90:
	    dx = intX + intH - offY - ih;
	    dy = intY + offX;
	    break;
	case Sprite.TRANS_ROT270:
	    dx = intX + offY;
	    dy = intY + intW - iw - offX;
	    break;
	case Sprite.TRANS_MIRROR_ROT90:
	    dx = intX + intH - offY - ih;
	    dy = intY + intW - offX - iw;
	    break;
	}
	// Draws at TOP|LEFT (20) with the combined transform.
	CanvasState.drawTransformed(img, dx, dy, 20, intResAnchor);
    }

    /**
     * 根据给定的alpha值（0 - 100）增加图片的alpha层
     * 
     * @param img
     * @return
     */
    public static Image withAlpha(Image img, int alpha) {
	if (img == null) {
	    return null;
	}
	// Clamps alpha to a 0-100 percent scale, so the scaled alpha byte below can never exceed the
	// original.
	if (alpha < 0) {
	    alpha = 0;
	} else if (alpha > 100) {
	    alpha = 100;
	}
	try {
	    int width = img.getWidth();
	    int height = img.getHeight();
	    int pixels[] = new int[width * height];
	    // Copies the pixels out, so the caller's image is left unchanged and a new image is
	    // returned.
	    img.getRGB(pixels, 0, width, 0, 0, width, height);
	    for (int i = 0; i < pixels.length; i++) {
		// Fully transparent pixels are skipped; scaling would leave them at 0 anyway.
		if (((pixels[i] >>> 24) != 0)) {
		    int _alpha = pixels[i] >>> 24;
		    pixels[i] &= 0x00FFFFFF;
		    // Scales the existing alpha, keeping per-pixel shape. Example: 255 at alpha 50 gives
		    // 255*50/100 = 127, since integer division truncates.
		    pixels[i] |= ((_alpha * alpha / 100) << 24);
		}
	    }
	    // The true flag makes the new image keep the modified alpha channel.
	    return Image.createRGBImage(pixels, width, height, true);
	} catch (Exception e) {
	    String err_msg = "create rgb img error : " + e.getMessage();
	    // Any exception while reading or building the image yields null, just as a null input
	    // does.
	    return null;
	}
    }

    /** ---------------- 图片cache ----------------- */
    public static void initCache() {
	// Each guard lets repeated calls keep the existing buffer and cached tiles.
	if (tmp_img_pixels == null) {// 创建图片数据存储缓冲区
	    // One entry per tile pixel, sized tmp_img_size squared.
	    tmp_img_pixels = new int[30 * 30];
	}
	if (tmp_img_arr == null) {// 创建图片cache
	    tmp_img_arr = new Image[5];
	    tmp_color_arr = new int[5];
	    tmp_alpha_arr = new int[5];
	}
    }

    /** 创建当前这种颜色透明度的图片 */
    private static void createTileImage() {
	// Every pixel gets the same value: the slot colour ORed with the percent alpha scaled to
	// 0-255. Example: alpha 50 gives 127 in the top byte, so the colour should have its top byte
	// clear.
	for (int i = 0; i < tmp_img_pixels.length; i++) {
	    tmp_img_pixels[i] = (tmp_color_arr[tmp_cur_img_index] | ((tmp_alpha_arr[tmp_cur_img_index] * 255 / 100) << 24));
	}
	try {
	    // On an exception the slot's image is not replaced, while its colour and alpha entries
	    // already hold the new values.
	    tmp_img_arr[tmp_cur_img_index] = Image.createRGBImage(tmp_img_pixels, tmp_img_size, tmp_img_size, true);
	} catch (Exception e) {
	    String err_msg = "create rgb img error : " + e.getMessage();
	}
    }

    /**
     * 绘制透明层区域的方法
     * 
     * @param x
     * @param y
     * @param w
     * @param h
     * @param color
     * @param alpha
     */
    public static void fillTiled(int x, int y, int w, int h, int color, int alpha) {
	// Raises any alpha below 10 to 10; larger values pass through unchanged.
	if (alpha < 10) {
	    alpha = 10;
	}
	int _alpha = alpha;
	int _color = color;
	// The cache search is skipped only when color equals tmp_cur_img_index and alpha equals
	// tmp_img_alpha.
	if (color != tmp_cur_img_index || _alpha != tmp_img_alpha) {// 与当前缓存下标比较，不同则需要重新取图
	    boolean find = false;
	    for (int i = 0; i < 5; i++) {
		// An exact colour-and-alpha match reuses that slot's tile without rebuilding it.
		if (tmp_color_arr[i] == _color && tmp_alpha_arr[i] == _alpha) {// 遍历cache查找是否存在这张颜色的图
		    tmp_cur_img_index = i;
		    tmp_img_alpha = tmp_cur_img_index;
		    find = true;
		    break;
		}
	    }
	    if (!find) {
		for (int i = 0; i < 5; i++) {
		    // Otherwise the first slot whose colour is -1 is filled and its tile built.
		    if (tmp_color_arr[i] == -1) {// 如果图片cache中有空位则创建新的图
			tmp_alpha_arr[i] = _alpha;
			tmp_color_arr[i] = _color;
			tmp_img_alpha = i;
			tmp_cur_img_index = tmp_img_alpha;
			createTileImage();
			find = true;
			break;
		    }
		}
		if (!find) {
		    // With no match and no free slot, the round-robin slot is overwritten and rebuilt.
		    tmp_alpha_arr[tmp_cur_img_arr_index] = _alpha;
		    tmp_color_arr[tmp_cur_img_arr_index] = _color;
		    tmp_img_alpha = tmp_cur_img_arr_index;
		    tmp_cur_img_index = tmp_img_alpha;
		    createTileImage();
		    // Advances the eviction slot modulo 5, so after slot 4 comes slot 0.
		    tmp_cur_img_arr_index = ++tmp_cur_img_arr_index % 5;
		}
	    }
	}
	int _x_org_clip = CanvasState.graphics.getClipX();
	int _y_org_clip = CanvasState.graphics.getClipY();
	int _tar_x_org_clip = CanvasState.graphics.getClipWidth();
	int _tar_y_org_clip = CanvasState.graphics.getClipHeight();
	// Clipping to the target rectangle hides the parts of edge tiles that reach past w or h.
	CanvasState.graphics.clipRect(x, y, w, h);
	// Tile count per axis. Example: w=45 gives 1 then 2, and w=60 gives 2 then 3; w below 30 gives
	// 0, which the check below raises to 1.
	int realWidth = w / tmp_img_size;
	if ((realWidth % tmp_img_size) != 0) {
	    realWidth++;
	}
	int realHeight = h / tmp_img_size;
	if ((realHeight % tmp_img_size) != 0) {
	    realHeight++;
	}
	if (realWidth <= 0) {
	    realWidth = 1;
	}
	if (realHeight <= 0) {
	    realHeight = 1;
	}
	for (int i = 0; i < realWidth; i++) {
	    for (int j = 0; j < realHeight; j++) {
		// Lays tiles out from (x,y) in 30-pixel steps, using the slot chosen above.
		CanvasState.graphics.drawImage(tmp_img_arr[tmp_img_alpha], x + i * tmp_img_size, y + j * tmp_img_size, Graphics.TOP | Graphics.LEFT);
	    }
	}
	// Restores the clip saved before drawing so later drawing is not confined to this rectangle.
	CanvasState.graphics.setClip(_x_org_clip, _y_org_clip, _tar_x_org_clip, _tar_y_org_clip);
    }
}
