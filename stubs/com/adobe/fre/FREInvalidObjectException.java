// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: thrown when
// an FREObject is no longer valid.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
}
