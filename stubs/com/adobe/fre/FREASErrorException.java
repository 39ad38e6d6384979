// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: thrown when
// ActionScript throws an error.
package com.adobe.fre;

public class FREASErrorException extends Exception {
}
