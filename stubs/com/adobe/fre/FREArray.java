// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: an
// ActionScript Array of FREObjects.
package com.adobe.fre;

public class FREArray extends FREObject {
	private final FREObject[] elements;

	private FREArray(int numElements) {
		super(null);
		elements = new FREObject[numElements];
	}

	public static FREArray newArray(int numElements) throws FREASErrorException, FRENoSuchNameException,
			FREWrongThreadException {
		return new FREArray(numElements);
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
		return elements.length;
	}

	public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
		return elements[(int) index];
	}

	public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FRETypeMismatchException,
			FREWrongThreadException {
		elements[(int) index] = value;
	}
}
