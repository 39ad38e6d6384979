// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: the class the
// extension descriptor names. The runtime calls initialize(), then createContext(id).
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String extId);

	void dispose();
}
