package at.jku.pervasive.arfffeatures;

/**
 * Simple help structure for storing arff instances.
 */
public class Instance {

	/**
	 * Time stamp indicator.
	 */
	public long timestamp;
	
	/**
	 * Instance data. Strings have to be converted separately.
	 */
	public Object[] data;
	
	/**
	 * data stays null, so callers must assign it before use.
	 */
	public Instance() {
		timestamp = 0; data = null;
	}
	
	public Instance(int attributes) {
		timestamp = 0;
		data = new Object[attributes];
	}
	
}
