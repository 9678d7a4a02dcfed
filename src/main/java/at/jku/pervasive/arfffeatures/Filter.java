package at.jku.pervasive.arfffeatures;

import java.util.List;

/**
 * Interface for filter implementations.
 */
public interface Filter {

	/**
	 * Configures the filter.
	 * 
	 * @param params Contains the optional parameters parsed from the 
	 * colon separated query string. So 'slidingwindow:0:0' will result 
	 * in configure("0", "0").
	 */
    public void configure(String... params);

    /**
     * Called before any data is send to the filter.
     * @param ina Input attributes
     */
    public void setInputAttributes(ARFFFile.Attribute[] ina);

    /**
     * Return the attributes the filter outputs.
     * @return resulting attributes
     */
    public ARFFFile.Attribute[] getOutputAttributes();

    /**
     * Sets the next filter in the chain.
     * @param f next filter
     */
    public void setNext(Filter f);

    /**
     * Called when the feature filter needs to update all
     * features. When the filter is finished all data will be forwarded
     * to the next filter in the chain.
     * @param window Current feature window
     */
    public void windowChanged(List<Instance> window);

}
