/*
 * Plays a list of Sprite frames in order, moving to the next frame every few calls to advance()
 * and drawing whichever frame is current. Frames come from single images, ready sprites, a
 * horizontal strip or a grid cut from one image, and each becomes a Sprite over a sub-region. A
 * frameIndex of -1 marks a non-looping animation that has run past its end, and draw and
 * getCurrentIndex then show the last frame. The animation's own transform is applied to a frame
 * only while that frame is drawn.
 */
package Engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	/**
	 * Index of the current frame, or -1 once a non-looping run has finished.
	 */
	protected int frameIndex;
	/**
	 * Only addStrip and addGrid set this. advance, getSprite and setFrameIndex all bound against
	 * it, so frames added only through addImage or addSprite are not counted.
	 */
	protected int frameCount;
	protected int frameDelay = 3;
	private Sprite currentSprite;
	private int height;
	private boolean looping;
	protected int drawIndex;
	protected Vector frames;
	private int width;
	/**
	 * Calls to advance() since the last frame change, compared against frameDelay.
	 */
	private short frameTick;
	protected int spriteTransform;
	public int transform;

	public Animation() {
		frames = new Vector();
		frameIndex = 0;
		frameCount = 0;
		frameDelay = 3;
		frameTick = 0;
		looping = true;
		drawIndex = 0;
		width = 0;
		height = 0;
	}

	public Animation(int frameDelay) {
		this.frames = new Vector();
		frameIndex = 0;
		frameCount = 0;
		this.frameDelay = frameDelay;
		this.frameTick = 0;
		this.looping = true;
		this.drawIndex = 0;
		this.width = 0;
		this.height = 0;
	}

	public void addImage(Image image) {

		if (image != null) {
			width = image.getWidth();
			height = image.getHeight();
		} else {
			height = 0;
			width = 0;
		}
		frames.addElement(Sprite.create(image, 0, 0, width, height));
	}

	public void addSprite(Sprite sprite) {

		if (sprite != null) {
			width = sprite.getRegionWidth();
			height = sprite.getRegionHeight();
		} else {
			width = 0;
			height = 0;
		}
		frames.addElement(sprite);
	}

	public void addStrip(Image image, int frameCount) {

		if (image != null) {
			// Each frame is an equal slice of the strip's width; e.g. a 96-pixel image with 4
			// frames gives 24-pixel frames at x = 0, 24, 48 and 72.
			width = image.getWidth() / frameCount;
			height = image.getHeight();
		} else {
			width = 0;
			height = 0;
		}
		this.frameCount = frameCount;
		byte i = 0;
		while (i < frameCount) {
			frames.addElement(Sprite.create(image, i * width, 0, width, height));
			i++;
		}
	}

	public void addGrid(Image image, int frameWidthCount, int frameHeightCount) {

		if (image != null) {
			width = image.getWidth() / frameWidthCount;
			height = image.getHeight() / frameHeightCount;
		} else {
			width = 0;
			height = 0;
		}
		frameCount = (byte) (frameWidthCount * frameHeightCount);
		// Frames are added row by row, left to right, so a frame's index is row * frameWidthCount
		// + column.
		byte m = 0;
		while (m < frameHeightCount) {
			byte i = 0;
			while (i < frameWidthCount) {
				frames.addElement(Sprite.create(image, i * width, m * height, width, height));
				i++;
			}
			m++;
		}
	}

	public void draw(Graphics g, int x, int y) {

		// A finished non-looping animation keeps showing its last frame.
		if (frameIndex == -1) {
			drawIndex = (byte) (frameCount - 1);
		} else {
			drawIndex = frameIndex;
		}
		currentSprite = ((Sprite) frames.elementAt(drawIndex));
		if (currentSprite == null) {
			return;
		}
		// The frame's own transform is saved and put back, so a shared Sprite does not keep this
		// animation's flip.
		spriteTransform = currentSprite.transform;
		currentSprite.setTransform(transform);
		currentSprite.draw(g, x, y);
		currentSprite.setTransform(spriteTransform);
	}

	public void draw(Graphics g, Region region) {

		draw(g, region.x, region.y);
	}

	public int getFrameCount() {

		return frameCount;
	}

	public Image getImage(int index) {

		if (index > frames.size()) {
			throw new NullPointerException(new StringBuffer().append("GetImage:All count ").append(frames.size())
					.append(" < ").append(index).toString());
		}
		return ((Sprite) frames.elementAt(index)).getImage();
	}

	public Sprite getSprite(int index) {

		if (frames != null && index < frameCount) {
			return (Sprite) frames.elementAt(index);
		}
		throw new NullPointerException(new StringBuffer().append("GetMyImage:Index ").append(index).append(" is null")
				.toString());
	}

	public int getCurrentIndex() {

		if (frameIndex == -1) {
			return frameCount - 1;
		}
		return frameIndex;
	}

	public void advance() {

		if (frameIndex == -1) {
			return;
		}
		// Because of the post-increment, a frame stays for frameDelay + 1 calls: with the default
		// of 3, ticks 0, 1 and 2 hold it and the fourth call moves on.
		if (frameTick++ >= frameDelay) {
			frameIndex++;
			frameTick = 0;
			if (looping) {
				// Looping wraps to frame 0; e.g. with 4 frames, index 4 becomes 0.
				frameIndex = (byte) (frameIndex % frameCount);
				return;
			}
			// Without looping, stepping past the last frame marks the animation finished instead
			// of wrapping.
			if (frameIndex >= frameCount) {
				frameIndex = -1;
				return;
			}
		}
	}

	public void release() {

		currentSprite = null;
		if (frames != null) {
			frames.removeAllElements();
		}
		frames = null;
		System.gc();
	}

	public void setFrameDelay(int frameDelay) {

		this.frameDelay = frameDelay;
	}

	public void setLooping(boolean looping) {

		this.looping = looping;
		// Turning looping on restarts at frame 0, which also clears a finished state.
		if (looping) {
			reset();
		}
	}

	public int getFrameHeight() {
		if (frames != null && getCurrentIndex() < frames.size() && frames.elementAt(getCurrentIndex()) != null) {
			return ((Sprite) frames.elementAt(getCurrentIndex())).getRegionHeight();
		}
		throw new NullPointerException(
				new StringBuffer().append("getFrameHeight:Index ").append(frameIndex).append(" is null").toString());
	}

	public int getFrameWidth() {
		if (frames != null && getCurrentIndex() < frames.size() && frames.elementAt(getCurrentIndex()) != null) {
			return ((Sprite) frames.elementAt(getCurrentIndex())).getRegionWidth();
		}
		throw new NullPointerException(
				new StringBuffer().append("getFrameWidth:Index ").append(frameIndex).append(" is null").toString());
	}

	public boolean isFinished() {

		return frameIndex == -1;
	}

	public void reset() {
		frameIndex = 0;
		frameTick = 0;
	}

	public void setTransform(int transform) {

		this.transform = transform;
	}

	public void setFrameIndex(int index) {
		// Indices past the end clamp to the last frame.
		if (index < frameCount) {
			frameIndex = (byte) index;
		} else {
			frameIndex = (byte) (frameCount - 1);
		}
	}
}
