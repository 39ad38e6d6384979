// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: an
// ActionScript value (int, Boolean or String) as native code sees it.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREObject {
	private final Object value;
	private ByteBuffer acquired;

	FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(Integer.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(Boolean.class);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return as(String.class);
	}

	/** A plain value has no properties; FREByteArray has its length. */
	public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
		throw new FRENoSuchNameException(name);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException {
		if (!type.isInstance(value)) {
			throw new FRETypeMismatchException("not " + type.getSimpleName() + ": " + value);
		}
		return type.cast(value);
	}

	/** The bytes of a ByteArray or BitmapData, reachable only between acquire and release. */
	void acquire(byte[] bytes) {
		acquired = ByteBuffer.wrap(bytes);
	}

	ByteBuffer acquired() {
		if (acquired == null) {
			throw new IllegalStateException("not acquired");
		}
		return acquired;
	}

	void releaseBytes() {
		acquired();
		acquired = null;
	}
}
