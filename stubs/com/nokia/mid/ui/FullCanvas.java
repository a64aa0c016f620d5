// Stand-in for com.nokia.mid.ui.FullCanvas of Nokia's UI API, which no registry serves:
// a plain MIDP 2.0 Canvas that takes the whole screen, with only what ReaderCanvas uses of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
