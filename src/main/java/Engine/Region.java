/*
 * Holds a mutable rectangle as four public ints that set writes together and callers read
 * directly.
 */
package Engine;

/**
 * A rectangle: the part of an image that a Sprite draws, or a place to draw at.
 */
public final class Region {

	public int x;
	public int y;
	public int width;
	public int height;

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
