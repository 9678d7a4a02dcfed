/*
 * Reads an ARFF input file, turns each command-line feature definition into a chain of filters,
 * runs all input instances through every chain and writes the merged results to a new ARFF file in
 * time order. Each instance of this class is one feature and plays two roles. As the head of its
 * chain it hands its selected input attributes to the first filter. As the tail it receives the
 * last filter's output and copies those values into a static map of output rows keyed by
 * timestamp. main must parse arguments, resolve attributes, link the chains and build the static
 * output attribute list before any chain runs, because row width and column indices come from that
 * list.
 */
package at.jku.pervasive.arfffeatures;

import at.jku.pervasive.arfffeatures.util.ClassTracker;
import at.jku.pervasive.arfffeatures.util.OptionParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ARFFFeatures implements Filter {
	
	/**
	 * Maps a filter's public name to its class. It is filled by loadFilterRepository before
	 * arguments are parsed, because feature parsing looks filter names up here.
	 */
	private static HashMap<String, Class<?>> filterRepository = new HashMap<String, Class<?>>(20); 
	private static StringBuilder filterRepositoryHelp = new StringBuilder();
	/**
	 * Stays 0 for a normal run; -help sets it to 2, and any nonzero value makes main print usage
	 * instead of processing files.
	 */
	private static int help = 0;
	
	private static String inputFilename = null;
	private static String outputFilename = null;
	private static String classAttributeName = null;
	private static String classAttributeType = null;
	private static String classAttributeValue = null;
	private static String timeAttribute = null;
	
	/**
	 * Features in command-line order, which is also the order in which their columns appear in the
	 * output file.
	 */
	private static ArrayList<ARFFFeatures> features = new ArrayList<ARFFFeatures>(20);
	
	/**
	 * Static counter starting at 1; each new feature takes the current value as its index, so
	 * features are numbered 1, 2, 3 in parse order.
	 */
	private static int featureIndexCount = 1;
	private int index = featureIndexCount++;
	
	private String name;
	private String[] inputAttributes;
	private ArrayList<Filter> filters;
	
	/**
	 * Set when the last link of the chain calls setNext(this), so it holds the attributes the
	 * final filter produces, or the selected input attributes when the feature has no filters.
	 */
	private ARFFFile.Attribute[] inAttributes;
	/**
	 * The input-file attributes named in the feature definition; setNext hands them to the first
	 * filter.
	 */
	private ARFFFile.Attribute[] outAttributes;
	/**
	 * globalMapping[j] is the output-file column that receives the values of inAttributes[j].
	 */
	private ARFFFile.Attribute[] globalMapping;
	private Filter next;
	
	/**
	 * Output columns: time at index 0, then each feature's columns, then the class column last;
	 * its size at run time sets the width of every output row.
	 */
	private static ArrayList<ARFFFile.Attribute> outAttributesList;
	/**
	 * One row per timestamp, shared by all features; a timestamp produced by only some features
	 * keeps null in the other features' columns.
	 */
	private static HashMap<Long, Object[]> outData = new HashMap<Long, Object[]>(1000);
	
	private static void evaluateArguments(String... args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			String value = args[i];
			// A leading dash marks an option whose value is the following argument; when the
			// option is the last argument its value is empty.
			if (value.charAt(0) == '-') {
				String option =  value.substring(1);
				i++;
				if (i < args.length) value = args[i]; else value = "";
				if (option.equals("feature") || option.equals("f")) {
					try {
						ARFFFeatures f = new ARFFFeatures();
						// For "mymean=x,y,z#slidingwindow:500:100#mean", group 1 is "mymean",
						// group 2 is "x,y,z" and group 3 is "#slidingwindow:500:100#mean".
						Pattern p = Pattern.compile("^(.+)=([^#]+)(.*)$");
						Matcher m = p.matcher(value);
						if (m.matches()) {
							f.name = m.group(1);
							f.inputAttributes = OptionParser.split(m.group(2), ",");
							// Group 3 starts with '#', so splitting it yields an empty first
							// piece, which the length check below skips.
							String[] fns = OptionParser.split(m.group(3), "#");
							f.filters = new ArrayList<Filter>(20);
							for (String fn : fns) {
								if (fn.length() != 0) {
									// "slidingwindow:500:100" gives the filter name
									// "slidingwindow" and the options ["500", "100"], which are
									// passed to configure.
									String[] fnsplit = OptionParser.split(fn, ":");
									String fname = fnsplit[0];
									String[] fopts = Arrays.copyOfRange(fnsplit, 1, fnsplit.length);
									Class<?> filterClass = filterRepository.get(fname);
									if (filterClass != null) {
										try {
											Filter fi = (Filter) filterClass.newInstance();
											fi.configure(fopts);
											f.filters.add(fi);
										} catch (InstantiationException e) {
											// Instantiation failures are only printed, so that
											// filter is left out of the chain while parsing
											// continues.
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}
									} else throw new Exception("invalid filter \"" + fname + "\"");
								}
							}
							features.add(f);
						}
						else throw new Exception("invalid feature configuration \"" + value + "\"");
					} catch (OptionParser.OptionFormatException e) {
						throw new Exception("invalid feature configuration \"" + value + "\"");
					}
				}
				else if (option.equals("class") || option.equals("c")) {
					try {
						// The first piece is the class attribute name, the second its type and the
						// third the value for all rows; missing pieces stay null, and main uses
						// that to decide whether to look the attribute up or create it.
						String[] op = OptionParser.split(value, ",", ARFFFile.ARFF_QUOTES);
						classAttributeName = op[0];
						if (op.length > 1) classAttributeType = op[1];
						if (op.length > 2) classAttributeValue = op[2];
					} catch (OptionParser.OptionFormatException e) {
						throw new Exception("invalid class parameter \"" + value + "\"");
					}
				}
				else if (option.equals("time") || option.equals("t")) {
					timeAttribute = value;
				}
				else if (option.equals("help")) {
					help = 2;
					// -help takes no value, so stepping back lets the following argument be parsed
					// normally.
					i--;
				}
				else throw new Exception("unknown option \"" + option + "\"");
			}
			else {
				// Positional arguments are the input file, then the output file; a third one is
				// rejected.
				if (inputFilename == null) inputFilename = value;
				else if (outputFilename == null) outputFilename = value;
				else throw new Exception("invalid parameter \"" + value + "\"");
			}
		}
	}
	
	private static void loadFilterRepository() {
		// getInterfaces lists only directly declared interfaces, so only classes that declare
		// Filter themselves are registered.
		Class<?>[] filterClasses = ClassTracker.getClasses("at.jku.pervasive.arfffeatures.filters");
		for (Class<?> c : filterClasses) {
			Class<?>[] cInterfaces = c.getInterfaces();
			for (Class<?> ci : cInterfaces) {
				if (Filter.class.equals(ci)) {
					String filterName = c.getSimpleName();
					try {
						// An optional public static "name" field overrides the simple class name;
						// if the field is absent, the default is kept without any message.
						Field nameField = c.getField("name");
						filterName = (String) nameField.get(null);
					} catch (NoSuchFieldException e) {
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					String filterHelp = "   [n x m] -> " + filterName + " -> [?]\n";
					try {
						Field helpField = c.getField("help");
						filterHelp = (String) helpField.get(null);
					} catch (NoSuchFieldException e) {
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					filterRepository.put(filterName, c);
					filterRepositoryHelp.append(filterHelp);
					// Stops after the matching interface so that each class is registered once.
					break;
				}
			}
		}
	}
	
	public static void main(String[] args) {
		System.out.println("ARFFFeatures v1.1");
		System.out.println("Extract features from attributes in ARFF files.");
		System.out.println("(c) 2012 Alex Sample, Example Institute");
		// Makes any locale-dependent formatting or parsing of numbers use English conventions,
		// whatever the machine's locale.
		Locale.setDefault(Locale.ENGLISH);
		
		System.out.print("checking filters ...  ");
		loadFilterRepository();
		System.out.println(filterRepository.size() + " filters found.");
		
		try {
			evaluateArguments(args);
			// Required arguments are only checked when no help was requested.
			if (help == 0 && (inputFilename == null || outputFilename == null || features.size() == 0)) throw new Exception("you have to specify at least one feature and input/output files.");
		} catch (Exception e) {
			System.out.println("error: " + e.getMessage());
			System.out.println("call with option -help to get more information.");
			return;
		}
		
		if (help > 0) {
			System.out.println();
			System.out.println("Parameters: [options] input-file output-file");
			System.out.println("   input-file   Input file in ARFF format.");
			System.out.println("   output-file   Output file in ARFF format.");
			System.out.println("   -feature or -f <...>   Define output features. This option can be");
			System.out.println("         specified several times. See below for more details.");
			System.out.println("   -class or -c <...>   Append a class (label) attribute to the ");
			System.out.println("         output file. If a class or label is detected in the input file,");
			System.out.println("         it will be appended automatically. To omit this, specifiy '-c none'.");
			System.out.println("         The class attribute is defined by an attribute-name, datatype and");
			System.out.println("         the data class, separated by commas.");
			System.out.println("   -time or -t <...>   Define the name of the attribute with the");
			System.out.println("         timestamp. Use this option if autodetection fails.");
			System.out.println("   -help   Show help.");
			System.out.println();
			System.out.println("Feature specification:");
			System.out.println("   Features are defined by a name, a list of input attributes and a");
			System.out.println("   sequence of filters, like that:");
			System.out.println("      name=attribute1,attribute2,...#filter1#filter2#filter3...");
			System.out.println();
			System.out.println("Available filters:");
			System.out.println(filterRepositoryHelp);
			System.out.println("Examples:");
			System.out.println("   -feature \"mymean=x,y,z#slidingwindow:500:100#mean\"");
			System.out.println("      Generate mean for x, y and z attributes with a 500 ms sliding window.");
			System.out.println("      Output attributes will be named x-mymean, y-mymean and z-mymean.");
			System.out.println("   -feature \"abs-var=x,y,z#abs#slidingwindow:1000:100#var\"");
			System.out.println("      Generate a second output feature called \"abs-var\" that indicates the");
			System.out.println("      variance of the magnitude of x, y and z in each 1000ms window.");
			System.out.println("   -class \"class,{walking,sitting,standing},sitting\"");
			System.out.println("      The attribute \"class\" of type \"{walking,sitting,standing}\" is");
			System.out.println("      appended and all output data will be defined as \"sitting\".");
			return;
		}
		
		try {
			System.out.println("reading input file " + inputFilename + " ...");
			ARFFFile inFile = new ARFFFile(inputFilename);
			inFile.open();
			ARFFFile.Attribute[] inAttributes = inFile.getAttributes();
			
			// -time overrides auto-detection and matches case-insensitively; clearing the time
			// attribute first means a failed search ends as null and is reported, instead of
			// silently keeping the detected one.
			if (timeAttribute != null) {
				inFile.setTimeAttribute(null);
				for (ARFFFile.Attribute attribute : inAttributes) {
					if (attribute.name.equalsIgnoreCase(timeAttribute)) {
						inFile.setTimeAttribute(attribute);
						break;
					}
				}
				if (inFile.getTimeAttribute() == null) {
					throw new IOException("\"" + timeAttribute + "\" is not a valid time attribute, check the attributes in your input file.");
				}
			}
			else if (inFile.getTimeAttribute() == null) {
				throw new IOException("no time attribute in input file detected, check -time option to specify the time attribute manually.");
			}
			
			ARFFFile.Attribute classAttribute = null;
			// Without -class, a column named "class" or "label" (any case) is carried over; "-c
			// none" disables the class column; a name alone must exist in the input; a name with a
			// type creates a new attribute.
			if (classAttributeName == null) {
				for (ARFFFile.Attribute attribute : inAttributes) {
					if (attribute.name.equalsIgnoreCase("class") || attribute.name.equalsIgnoreCase("label")) {
						classAttribute = attribute;
						break;
					}
				}
			}
			else if (!classAttributeName.equals("none")) {
				if (classAttributeType == null) {
					for (ARFFFile.Attribute attribute : inAttributes) {
						if (attribute.name.equalsIgnoreCase(classAttributeName)) {
							classAttribute = attribute;
							break;
						}
					}
					if (classAttribute == null) {
						throw new IOException("class attribute \"" + classAttributeName + "\" not detected in input file, check the attribute names in your input file or specify a full attribute with the -class option.");
					}
				}
				else classAttribute =new ARFFFile.Attribute(-1, classAttributeName, classAttributeType);
			}
			
			// Pre-sizes the list for 65535 instances; the list still grows past that.
			ArrayList<Instance> inData = new ArrayList<Instance>(Short.MAX_VALUE*2 + 1);
			Instance inst;
			while ((inst = inFile.readInstance()) != null) {
				inData.add(inst);
			}
			if (inData.size() == 0) throw new IOException ("no input data");
			inFile.close();
			
			if (classAttributeValue == null) {
				// The index check excludes a created class attribute; the value found in the first
				// instance is written to every output row.
				if (classAttribute != null && classAttribute.index >= 0 && inData.get(0).data[classAttribute.index] != null) classAttributeValue = inData.get(0).data[classAttribute.index].toString();
				else classAttributeValue = "?";
			}
			
			System.out.println("success: " + inAttributes.length + " attributes, " + inData.size() + " instances");
			System.out.println("time attribute: " + inFile.getTimeAttribute());
			if (classAttribute == null) System.out.println("append class attribute: none");
			else {
				System.out.println("append class attribute: " + classAttribute);
				System.out.println("set data class to: " + classAttributeValue);
			}
			
			System.out.println("configuring filters ...");
			int outAttributesListIdx = 0;
			outAttributesList = new ArrayList<ARFFFile.Attribute>(20);
			// The output time column is always column 0 and is declared NUMERIC, whatever its type
			// was in the input.
			ARFFFile.Attribute outTimeAttribute = new ARFFFile.Attribute(outAttributesListIdx++, inFile.getTimeAttribute().name, "NUMERIC");
			outAttributesList.add(outTimeAttribute);
			
			for (ARFFFeatures af : features) {
				System.out.print("feature " + af.index + " \"" + af.name + "\": ");
				
				ArrayList<ARFFFile.Attribute> featureAttrs = new ArrayList<ARFFFile.Attribute>(20);
				// Attribute names must match exactly, including case, unlike the time and class
				// lookups.
				for (String aName : af.inputAttributes) {
					boolean found = false;
					for (ARFFFile.Attribute attribute : inAttributes) {
						if (aName.equals(attribute.name)) {
							featureAttrs.add(attribute);
							found = true;
							break;
						}
					}
					if (!found) throw new IOException("\"" + aName  + "\" is not a valid input attribute, check the attribute names in your input file.");
				}
				af.outAttributes = featureAttrs.toArray(new ARFFFile.Attribute[featureAttrs.size()]);
				
				// link the feature through its filters and back to itself
				Filter chain = af;
				for (int j = 0; j < af.filters.size(); j++) {
					Filter f = af.filters.get(j);
					chain.setNext(f);
					System.out.print(chain);
					System.out.print(">");
					chain = f;
				}
				// Each setNext call hands the current link's output attributes to the next link as
				// its input, so linking must follow chain order. With no filters, af.setNext(af)
				// makes af.inAttributes the selected input attributes themselves.
				chain.setNext(af);
				System.out.print(chain);
				
				af.globalMapping = new ARFFFile.Attribute[af.inAttributes.length];
				for (int i = 0; i < af.inAttributes.length; i++) {
					ARFFFile.Attribute attribute = af.inAttributes[i];
					// With several attributes, each column is named after its attribute plus the
					// feature name, so mymean over x, y and z gives x-mymean, y-mymean and
					// z-mymean; a single attribute takes just the feature name.
					ARFFFile.Attribute globalAttr = new ARFFFile.Attribute(outAttributesListIdx++, (af.inAttributes.length > 1) ? attribute.name + "-" + af.name : af.name, attribute.type);
					int nameCount = 1;
					for (ARFFFile.Attribute existing : outAttributesList) {
						// On a clash, the column is renamed to the attribute name plus a counter
						// that rises with each clash found, for example "x-1".
						if (existing.name.equals(globalAttr.name)) globalAttr.name = attribute.name + "-" + (nameCount++);
					}
					outAttributesList.add(globalAttr);
					af.globalMapping[i] = globalAttr;
				}
				System.out.print(">");
				System.out.println(ARFFFile.Attribute.arrayToString(af.globalMapping));
			}
			
			ARFFFile.Attribute outClassAttribute = null;
			if (classAttribute != null) {
				// The class column is added after all feature columns but before any chain runs,
				// so rows created during the run already have a slot for it.
				outClassAttribute = new ARFFFile.Attribute(outAttributesListIdx++, classAttribute.name, classAttribute.type);
				outAttributesList.add(outClassAttribute);
			}
			
			for (ARFFFeatures af : features) {
				System.out.println("running feature " + af.index + " \"" + af.name + "\" ... ");
				// next is the first filter, or the feature itself when there are none; the whole
				// input is passed as one window and results arrive at this feature's windowChanged
				// at the end of the chain.
				af.next.windowChanged(inData);
			}
			
			System.out.println("opening output file " + outputFilename + " ... ");
			ARFFFile outFile = new ARFFFile(outputFilename);
			outFile.setHeader(inFile.getHeader());
			outFile.setRelation(inFile.getRelation());
			outFile.setAttributes(outAttributesList.toArray(new ARFFFile.Attribute[outAttributesList.size()]));
			outFile.setTimeAttribute(outTimeAttribute);
			outFile.create();
			
			// The map keys have no order, so they are sorted ascending to write the instances in
			// time order.
			ArrayList<Long> timeline = new ArrayList<Long>(outData.keySet());
			Collections.sort(timeline);
			for (long time : timeline) {
				Object[] iData = outData.get(time);
				// The time column is filled from the row key, and the class column gets the same
				// value in every row.
				iData[outTimeAttribute.index] = time;
				if (outClassAttribute != null) iData[outClassAttribute.index] = classAttributeValue;
				Instance i = new Instance();
				i.timestamp = time;
				i.data = iData;
				outFile.writeInstance(i);
			}
			outFile.close();
			System.out.println("task complete, " + outAttributesList.size() + " attributes, " + timeline.size() + " instances written.");
		} catch (IOException e) {
			System.out.println("error: " + e.getMessage());
		}
	}
	
	public ARFFFeatures() {
	}
	
	@Override
	public void configure(String... params) {}
	
	@Override
	public void setInputAttributes(ARFFFile.Attribute[] ina) {
		inAttributes = ina;
	}

	@Override
	public ARFFFile.Attribute[] getOutputAttributes() {
		return outAttributes;
	}
	
	@Override
	public void setNext(Filter f) {
		next = f;
		// The receiving link gets this feature's selected input attributes as its input.
		f.setInputAttributes(outAttributes);
	}
	
	// stores the filtered values in the shared output rows, keyed by timestamp
	@Override
	public void windowChanged(List<Instance> window) {
		for (Instance i : window) {
			Object[] row = outData.get(i.timestamp);
			if (row == null) {
				// Rows span every output column, including time and class, so any feature can fill
				// its own columns by global index.
				row = new Object[outAttributesList.size()];
				outData.put(i.timestamp, row);
			}
			for (int j = 0; j < inAttributes.length; j++) {
				// Copies each final value from its position in the incoming instance into its
				// column in the shared output row, overwriting any value already there for that
				// timestamp.
				row[globalMapping[j].index] = i.data[inAttributes[j].index];
			}
		}
	}
	
	@Override
	public String toString() {
		return ARFFFile.Attribute.arrayToString(outAttributes);
	}

}
