/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members this game calls, done through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing calls beyond MIDP's Graphics, obtained from DirectUtils.getDirectGraphics.
 */
public interface DirectGraphics {

	/**
	 * Fills the triangle in the RGB part of argbColor.
	 */
	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

	/**
	 * Draws the image flipped by manipulation: 8192 horizontally, 16384 vertically, 24576 both
	 * ways, 0 as it is. The anchor places the flipped image.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
