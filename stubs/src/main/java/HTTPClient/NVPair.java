// Replaces HTTPClient 0.3-3's NVPair (a form field's name and value), beside the HTTPConnection replacement.
package HTTPClient;

/**
 * HTTPClient's NVPair also has getName() and getValue(); this one has neither.
 */
public class NVPair {

	String name;
	String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
