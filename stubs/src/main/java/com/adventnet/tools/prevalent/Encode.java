// Stand-in for the licensing library's key encoder: the vendor's encoding is not here, so the fields come back
// unencoded and match no part of a real licence key.
package com.adventnet.tools.prevalent;

public class Encode {

	public static String getFinalKey(StringBuffer fields) {
		return fields.toString();
	}
}
