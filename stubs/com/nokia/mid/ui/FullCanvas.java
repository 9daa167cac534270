/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members this game calls, done through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas shown full screen, without the soft key bar.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Commands are accepted here; Nokia's FullCanvas throws on addCommand.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
