/*
 * Draws a rectangular region of an image at a screen position by clipping to the region and
 * offsetting the image, optionally flipped through the Nokia DirectGraphics API. One image can
 * back many sprites, each with its own Region and transform, and Animation builds its frames from
 * these. Static helpers do one-off clipped or transformed draws without a Sprite.
 */
package Engine;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public static final int NO_FLIP = 0;
	/**
	 * These values match the DirectGraphics flip constants and are passed straight to its
	 * drawImage.
	 */
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_BOTH = 24576;
	public static final int FLIP_VERTICAL = 16384;
	private int savedClipHeight;
	private int savedClipWidth;
	private int savedClipX;
	private int savedClipY;
	private Image image;
	private Region region;
	public int transform = 0;
	private int savedX;
	private int savedY;

	public void init(Image sourceImage, int offsetX, int offsetY, int regionWidth, int regionHeight) {

		this.image = sourceImage;
		this.region = new Region();
		this.region.set(offsetX, offsetY, regionWidth, regionHeight);
	}

	public static Sprite fromImage(Image sourceImage) {

		Sprite sprite = new Sprite();
		if (sourceImage != null) {
			sprite.init(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight());
		} else {
			sprite.init(sourceImage, 0, 0, 0, 0);
		}
		return sprite;
	}

	public static Sprite create(Image sourceImage, int offsetX, int offsetY, int regionWidth, int regionHeight) {

		Sprite sprite = new Sprite();
		sprite.init(sourceImage, offsetX, offsetY, regionWidth, regionHeight);
		return sprite;
	}

	public void draw(Graphics g, int drawX, int drawY) {

		if (this.image == null) {
			return;

		}
		this.savedClipX = g.getClipX();
		this.savedClipY = g.getClipY();
		this.savedClipHeight = g.getClipHeight();
		this.savedClipWidth = g.getClipWidth();
		// Only the region's width and height show through the clip. The image is shifted by the
		// region's offset so that the region's top-left corner lands on drawX, drawY.
		g.setClip(drawX, drawY, this.region.width, this.region.height);
		this.savedX = this.region.x;
		this.savedY = this.region.y;
		// Flipping the whole image also mirrors the region, so its offset is mirrored as well;
		// e.g. with image width 64, a region at x 16 with width 16 flipped horizontally is read
		// from x 32.
		if (this.transform == FLIP_HORIZONTAL) {
			this.region.x = this.image.getWidth() - this.region.x - this.region.width;
		}
		if (this.transform == FLIP_VERTICAL) {
			this.region.y = this.image.getHeight() - this.region.y - this.region.height;
		}
		if (this.transform == FLIP_BOTH) {
			this.region.x = this.image.getWidth() - this.region.x - this.region.width;
			this.region.y = this.image.getHeight() - this.region.y - this.region.height;
		}
		// Any other non-zero transform is also passed to DirectGraphics, but the region is not
		// mirrored for it.
		if (this.transform != NO_FLIP) {
			DirectUtils.getDirectGraphics(g).drawImage(this.image, drawX - this.region.x,
					drawY - this.region.y, Graphics.TOP | Graphics.LEFT, this.transform);
		} else {
			g.drawImage(this.image, drawX - this.region.x, drawY - this.region.y, Graphics.TOP | Graphics.LEFT);
		}
		// The clip and region offsets are restored, so the next draw starts from the unflipped
		// state.
		g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
		this.region.x = this.savedX;
		this.region.y = this.savedY;
	}

	public void draw(Graphics g, Region screen) {

		draw(g, screen.x, screen.y);
	}

	public Image getImage() {

		return this.image;
	}

	/**
	 * Unlike init, set also resets the transform to NO_FLIP.
	 */
	public void set(Image sourceImage, int offsetX, int offsetY, int regionWidth, int regionHeight) {

		this.image = sourceImage;
		this.region = new Region();
		this.region.set(offsetX, offsetY, regionWidth, regionHeight);
		this.transform = 0;
	}

	/**
	 * The region getters need a region, so they must not be called after clear; draw simply
	 * returns early once the image is null.
	 */
	public void clear() {

		this.image = null;
		this.region = null;
	}

	public static void drawClipped(Graphics g, Image sourceImage, int drawX, int drawY, int offsetX, int offsetY,
			int regionWidth, int regionHeight) {
		if (sourceImage == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(drawX, drawY, regionWidth, regionHeight);
		// Uses the same clip-and-offset method as draw, for an image that has no Sprite.
		g.drawImage(sourceImage, drawX - offsetX, drawY - offsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawTransformed(Graphics g, Image sourceImage, int drawX, int drawY, int transform) {

		if (transform == NO_FLIP) {
			g.drawImage(sourceImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		DirectUtils.getDirectGraphics(g).drawImage(sourceImage, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
	}

	public int getTransform() {

		return this.transform;
	}

	public int getRegionHeight() {

		return this.region.height;
	}

	public int getRegionWidth() {

		return this.region.width;
	}

	public void setTransform(int transform) {

		this.transform = transform;
	}
}
