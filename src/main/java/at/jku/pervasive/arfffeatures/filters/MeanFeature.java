/*
 * Collapses a window of instances into a single instance holding the arithmetic mean of each
 * numeric input column, stamped with the last instance's timestamp. The result is forwarded as a
 * one-element list to the next filter. Non-numeric input attributes are refused when the
 * attributes are set.
 */
package at.jku.pervasive.arfffeatures.filters;

import at.jku.pervasive.arfffeatures.ARFFFile;
import at.jku.pervasive.arfffeatures.Filter;
import at.jku.pervasive.arfffeatures.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * Mean ( x ): [cols x n] -> mean -> [cols x 1]
 */
public class MeanFeature implements Filter {
	
	public static final String name = "mean";
	public static final String help = 
	    "   [cols x n] -> mean -> [cols x 1]\n" + 
	    "       Mean of each attribute.\n";

	private Filter next = null;
	private ARFFFile.Attribute[] inAttributes;
	private ARFFFile.Attribute[] outAttributes;

	public MeanFeature() {
	}

	@Override
	public void configure(String... params) {
	}

	@Override
	public void setInputAttributes(ARFFFile.Attribute[] ina) {
		inAttributes = ina;
		ArrayList<ARFFFile.Attribute> ol = new ArrayList<ARFFFile.Attribute>(20);
		for (int j=0;j<ina.length;j++) {
			if (!ina[j].type.equalsIgnoreCase("NUMERIC")) {
				throw new IllegalArgumentException("input attribute for mean filter needs to be numeric");
			}
			// Output column j gets index j, matching its slot in the result's data.
			ol.add(new ARFFFile.Attribute(j, ina[j].name, "NUMERIC"));
		}
		outAttributes = ol.toArray(new ARFFFile.Attribute[ina.length]);
	}

	@Override
	public ARFFFile.Attribute[] getOutputAttributes() {
		if (outAttributes == null) throw new IllegalStateException("attribute configuration missing");
		return outAttributes;
	}

	@Override
	public void setNext(Filter f) {
		next = f;
		// Passes this filter's output attributes, so setInputAttributes must precede setNext.
		f.setInputAttributes(outAttributes);
	}

	@Override
	public void windowChanged(List<Instance> window) {
		if (window.size() == 0) return;
		Instance result = new Instance(outAttributes.length);
		int n = window.size();
		result.timestamp = window.get(n-1).timestamp;
		for (int j=0;j<inAttributes.length;j++) {
			double sum = 0;
			for (Instance i : window) {
				sum += (Double) i.data[inAttributes[j].index];
			}
			// Divides by the window length, e.g. values 1, 2 and 6 give 9 / 3 = 3; an empty window
			// returned earlier, so n is never zero.
			result.data[j] = sum / n;
		}
		final List<Instance> rl = new ArrayList<Instance>(1);
		rl.add(result);
		next.windowChanged(rl);
	}
	
	@Override
	public String toString() {
		return name;
	}

}
