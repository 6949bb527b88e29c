package com.bradetor.libgif;

import android.graphics.Bitmap;

/**
 * Class for decoding animated GIF images.
 * Needs the native "gif8" library (libgif8.so).
 */
public class GifImage implements GifImageInterface {

	private Bitmap frame;

	private int index, duration;
	// Fields used by the native library
	private int ptr_it, ptr_decoder, ptr_gifFrameBuffer, ptr_file;
	private int err, colorArr[];
	private String filename;
	
	/**
	 * Constructs GifImage object.
	 * @param filename filename of the GIF image file
	 */
	public GifImage(String filename) {
		this.filename = filename;
		index = 0;
		duration = 0;
	}
	
	/**
	 * Returns duration of the current frame in ms
	 * @return duration of the current frame in milliseconds
	 */
	@Override
	public int duration() {
		return duration;
	}

	/**
	 * Returns next frame in the animated GIF as a bitmap.
	 * @return next frame of the GIF image.
	 */
	@Override
	public Bitmap getNextFrame() {
		// The first call opens the file and creates the bitmap natively. Later calls decode the
		// next frame into that same bitmap, so callers holding it see it change.
		if (index == 0) {
			// Passes the heap limit from Runtime.maxMemory() as the memory figure for the native
			// decoder.
			long mem = getFreeNativeMem();
			frame = getFirstFrame(filename, mem);			
		}
		else {
			getNextFrame(frame);
		}
		index++;
		return frame;
	}
	
	/**
	 * Returns the index of the current frame
	 * @return index of current frame
	 */
	@Override
	public int index() {
		return index;
	}

	public long getFreeNativeMem() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory();
	}

	public Bitmap getFrame() {
		// Before any frame exists, this decodes the first one.
		if (frame == null) { getNextFrame(); }
		return frame;
	}
	
	public void freeFrame()
	{
		if ((frame!=null) && (!frame.isRecycled()))
		{
			frame.recycle();
			frame = null;
		}
		// Native state is closed even when the bitmap is already null or recycled.
		closeAll();
	}
	
	private native Bitmap getFirstFrame(String fileName, long memory);
	private native int getNextFrame(Bitmap bitmap);
	private native int closeAll();
	
	/**
	 *  JNI library load
	 */
	static {
		System.loadLibrary("gif8");
	}
}
