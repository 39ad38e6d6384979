// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: thrown when
// a runtime call is made off the ActionScript thread.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
}
