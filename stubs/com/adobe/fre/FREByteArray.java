// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: an
// ActionScript ByteArray, sized through its "length" property, whose bytes are reachable only
// between acquire() and release().
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {
	private byte[] bytes = new byte[0];

	private FREByteArray() {
		super(null);
	}

	public static FREByteArray newByteArray() throws FREWrongThreadException {
		return new FREByteArray();
	}

	@Override
	public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
		if (name.equals("length")) {
			bytes = Arrays.copyOf(bytes, value.getAsInt());
		} else {
			super.setProperty(name, value);
		}
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
		acquire(bytes);
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
		return acquired().capacity();
	}

	public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException {
		return acquired();
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException {
		releaseBytes();
	}
}
