package com.bradetor.libgif;

import android.graphics.Bitmap;

/**
 * A source of animated GIF frames.
 */
public interface GifImageInterface {

	/** Duration of the current frame in milliseconds. */
	int duration();

	/** Decodes and returns the next frame. */
	Bitmap getNextFrame();

	/** Index of the current frame. */
	int index();
}
