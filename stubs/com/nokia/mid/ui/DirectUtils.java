/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members this game calls, done through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				int color = g.getColor();
				g.setColor(argbColor & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
				g.setColor(color);
			}

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				// Only 0, 8192, 16384 and 24576 are mapped; any other manipulation, including the
				// Nokia API's rotations, draws the image unchanged.
				switch (manipulation) {
					case 8192:
						transform = Sprite.TRANS_MIRROR;
						break;
					case 16384:
						transform = Sprite.TRANS_MIRROR_ROT180;
						break;
					case 24576:
						transform = Sprite.TRANS_ROT180;
						break;
					default:
						transform = Sprite.TRANS_NONE;
						break;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
