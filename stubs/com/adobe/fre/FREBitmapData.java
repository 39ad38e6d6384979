// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: an
// ActionScript BitmapData. Each pixel is a 32-bit ARGB word stored little-endian, so its bytes run
// B, G, R, A; size and pixels are reachable only between acquire() and release().
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject {
	private final int width;
	private final int height;
	private final byte[] bits;

	/** A transparent black BitmapData, as the host's ActionScript would create it. */
	public FREBitmapData(int width, int height) {
		super(null);
		this.width = width;
		this.height = height;
		bits = new byte[width * height * 4];
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
		acquire(bits);
	}

	public int getWidth() throws FREInvalidObjectException, FREWrongThreadException {
		acquired();
		return width;
	}

	public int getHeight() throws FREInvalidObjectException, FREWrongThreadException {
		acquired();
		return height;
	}

	public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException {
		return acquired();
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException {
		releaseBytes();
	}
}
