/*
 * Turns each instance into one whose single numeric column "abs" holds the Euclidean magnitude of
 * all input columns, keeps its timestamp, and forwards the same number of instances to the next
 * filter.
 */
package at.jku.pervasive.arfffeatures.filters;

import at.jku.pervasive.arfffeatures.ARFFFile;
import at.jku.pervasive.arfffeatures.Filter;
import at.jku.pervasive.arfffeatures.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * Absolute value or magnitude: [cols x n] -> abs -> [1 x n]
 */
public class AbsoluteFeature implements Filter {

	public static final String name = "abs";
	public static final String help = 
	    "   [cols x n] -> abs -> [1 x n]\n" + 
	    "       Absolute value or magnitude.\n";

	private Filter next = null;
	private ARFFFile.Attribute[] inAttributes;
	private ARFFFile.Attribute[] outAttributes;

	public AbsoluteFeature() {
	}

	@Override
	public void configure(String... params) {
	}

	@Override
	public void setInputAttributes(ARFFFile.Attribute[] ina) {
		inAttributes = ina;
		this.outAttributes = new ARFFFile.Attribute[1];
		outAttributes[0] = new ARFFFile.Attribute(0, "abs", "NUMERIC");
	}

	@Override
	public ARFFFile.Attribute[] getOutputAttributes() {
		if (outAttributes == null) throw new IllegalStateException("attribute configuration missing");
		return outAttributes;
	}

	@Override
	public void setNext(Filter f) {
		next = f;
		// setInputAttributes must run first, or the next filter receives null attributes.
		f.setInputAttributes(outAttributes);
	}

	@Override
	public void windowChanged(List<Instance> window) {
		// An empty window forwards nothing.
		if (window.size() == 0) return;
		List<Instance> rl = new ArrayList<Instance>(window.size());
		for (Instance i : window) {
			Instance ri = new Instance(1);
			ri.timestamp = i.timestamp;
			double sum = 0;
			for (int j=0;j<inAttributes.length;j++) {
				// Values are read at each attribute's index and cast to Double, so a non-numeric
				// or missing value throws; e.g. 3 and 4 give sqrt(9 + 16) = 5.
				double tmp = (Double) i.data[inAttributes[j].index];
				sum += tmp*tmp;
			}
			ri.data[0] = Math.sqrt(sum);
			rl.add(ri);
		}
		next.windowChanged(rl);
	}
	
	@Override
	public String toString() {
		return name;
	}

}
