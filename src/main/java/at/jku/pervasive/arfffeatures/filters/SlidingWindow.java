/*
 * Cuts a time-ordered stream of instances into windows spanning windowSize ms, starting a new one
 * each time the timestamps pass another jumpSize ms, and hands each window to the next filter.
 * Attributes pass through unchanged. The durations default to 1000 ms and 100 ms and are replaced
 * through configure, whose first parameter is the window size and whose second is the jump
 * distance.
 */
package at.jku.pervasive.arfffeatures.filters;

import at.jku.pervasive.arfffeatures.ARFFFile;
import at.jku.pervasive.arfffeatures.Filter;
import at.jku.pervasive.arfffeatures.Instance;

import java.util.LinkedList;
import java.util.List;

/**
 * Sliding window: [cols x n] -> {slidingwindow:<wd>:<jd>} -> [windowCount x [cols x timeWindow]]
 * 
 * Helper to wrap features into a sliding window. Will invoke the chain starting
 * with the next filter with the necessary data for each window.
 */
public class SlidingWindow implements Filter {
	
	public static final String name = "slidingwindow";
	public static final String help = 
	    "   [cols x n] -> slidingwindow:<wd>:<jd> -> [wc x [cols x ws]]\n" + 
	    "       A sliding/jumping window with the specified window duration (wd)\n" +
	    "       and jump distance (jd) in ms.\n";

	private ARFFFile.Attribute[] inAttributes;
	private ARFFFile.Attribute[] outAttributes;
	private Filter next = null;
	private long windowSize = 1000;
	private long jumpSize = 100;
	
	public SlidingWindow() {
	}

	@Override
	public void configure(String... params) {
		if (params != null) {
			try {
				if (params.length > 0) setWindowSize(Long.parseLong(params[0]));
				if (params.length > 1) setJumpSize(Long.parseLong(params[1]));
			}
			catch (Exception e) {
				// Parse errors and non-positive values alike surface as IllegalArgumentException.
				throw new IllegalArgumentException("error in sliding window configuration: " + e.getMessage());
			}
		}
	}

	@Override
	public void setInputAttributes(ARFFFile.Attribute[] ina) {
		inAttributes = ina;
		this.outAttributes = ina;
	}

	@Override
	public ARFFFile.Attribute[] getOutputAttributes() {
		if (outAttributes == null) throw new IllegalStateException("attribute configuration missing");
		return outAttributes;
	}

	@Override
	public void setNext(Filter f) {
		// Unlike the feature filters, this one requires attributes to be set before the next
		// filter is linked.
		if (outAttributes == null) throw new IllegalStateException("attribute configuration missing");
		next = f;
		f.setInputAttributes(outAttributes);
	}

	@Override
	public void windowChanged(List<Instance> window) {
		if (window.size() == 0) return;
		Instance ifirst = window.get(0);
		Instance ilast = window.get(window.size()-1);
		// The span uses only the first and last timestamps, so instances are taken to be in
		// ascending time order.
		long totalSize = ilast.timestamp - ifirst.timestamp;
		if (totalSize < windowSize) throw new IllegalStateException (
    			"input data does not support a window size of " + windowSize + " ms" +
    			", provide more data or use a smaller window");
		// collect all necessary data for next filter (aka feature window)
		long nextWindowUpdate = ifirst.timestamp + windowSize;
		LinkedList<Instance> nextWindow = new LinkedList<Instance>(); 
		// build new feature windows
		for (Instance i: window) {
			nextWindow.add(i);
			// The test is strictly greater, and the update point moves by one jump per instance.
			// For example, with size 1000, jump 100 and samples every 50 ms from 0, the first
			// window is sent at 1050 holding 50 to 1050, and the next at 1150 holding 150 to 1150.
			if (i.timestamp > nextWindowUpdate) {
				nextWindowUpdate += jumpSize;
				long cutoff = i.timestamp - windowSize;
				while (nextWindow.size()>0 && nextWindow.getFirst().timestamp < cutoff) {
					nextWindow.removeFirst();
				}
				// The same list object is passed on every call and keeps changing afterwards.
				next.windowChanged(nextWindow);
			}
		}
	}

	public long getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(long windowSize) {
		if (windowSize <= 0) throw new IllegalArgumentException("window size has to be greater 0.");
		this.windowSize = windowSize;
	}

	public long getJumpSize() {
		return jumpSize;
	}

	public void setJumpSize(long jumpSize) {
		if (jumpSize <= 0) throw new IllegalArgumentException("jump distance has to be greater 0.");
		this.jumpSize = jumpSize;
	}
	
	@Override
	public String toString() {
		return name + "(size=" + windowSize + "ms,jump=" + jumpSize + "ms)";
	}

}
