// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: thrown when
// an ActionScript property is read-only.
package com.adobe.fre;

public class FREReadOnlyException extends Exception {
}
