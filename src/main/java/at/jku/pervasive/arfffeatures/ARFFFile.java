/*
 * Reads and writes ARFF text files one data row at a time. open parses the leading comment lines
 * into header and the @RELATION and @ATTRIBUTE lines up to @DATA. After that, each readInstance
 * call returns the next row as an Instance, or null at end of file. For writing, attributes are
 * set first, create writes the header section and each writeInstance appends one row. open and
 * create refuse to run while a reader or writer is held, and close releases both.
 */
package at.jku.pervasive.arfffeatures;

import at.jku.pervasive.arfffeatures.util.OptionParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Implements an ARFF file reader and writer.
 */
public class ARFFFile {

	/**
	 * index is the column's position in a data row, which readInstance and the filters use to find
	 * its value in Instance.data.
	 */
	public static class Attribute {
		
		public int index;
		public String name;
		public String type;
		
		public Attribute(int index, String name, String type) {
			this.index = index; this.name = name; 
			// INTEGER and REAL in any case become NUMERIC, e.g. "real" is stored as "NUMERIC", so
			// later checks compare only against NUMERIC.
			if (type.equalsIgnoreCase("INTEGER") || type.equalsIgnoreCase("REAL")) type = "NUMERIC";
			this.type = type;
		}
		@Override
		public String toString() {
			return name + ", type " + type;
		}
		public static String arrayToString(Attribute[] aa) {
			StringBuilder r = new StringBuilder();
			r.append("(");
			if (aa != null) {
				for (int i=0;i<aa.length;i++) {
					if (i>0) r.append(",");
					r.append(aa[i].name);
				}
			}
			r.append(")");
			return r.toString();
		}

	}
	
	public final static OptionParser.Quote[] ARFF_QUOTES = {
		new OptionParser.Quote('\'','\''),
		new OptionParser.Quote('"','"'),
		new OptionParser.Quote('{','}',false,true)};
	
	private String filename = null;
	private ArrayList<String> header = new ArrayList<String>();
	private String relation = "default";
	private Attribute[] attributes = null;
	/**
	 * Compared by reference; readInstance copies this column into Instance.timestamp, and
	 * writeInstance writes timestamp in its place.
	 */
	private Attribute timeAttribute = null;
	
	private BufferedReader in;
	private PrintWriter out;
	
	public ARFFFile(String filename) {
		this.filename = filename;
	}
	
	public void create() throws IOException {
		if (in != null || out != null) {
			throw new IllegalStateException("File already opened");
		}
		if (attributes == null) {		    
			throw new IllegalStateException("ARFF attributes missing");
		}
		out = new PrintWriter(new FileWriter(filename));
		// write header
		for (String s : header) out.println(s);
		out.println("@RELATION " + relation);
		out.println();
		for (Attribute a : attributes) {
			out.println("@ATTRIBUTE " + a.name + " " + a.type);
		}
		out.println();
		// data section start
		out.println("@DATA");
	}
	
	public void open() throws IOException {
		if (in != null || out != null) {
			throw new IllegalStateException("File already opened");
		}
		in = new BufferedReader(new FileReader(filename));
		String line;
		// leading comments
		while ((line = in.readLine())!=null) {
			line = line.trim();
			if (line.length() != 0 && !line.startsWith("%")) break;
			else header.add(line);
		}
		if (line == null) {
			throw new IOException("invalid ARFF format, header missing");
		}
		ArrayList<Attribute> atl = new ArrayList<Attribute>(20);
		int ati = 0;
		boolean atData = false;
		// header section
		while (line != null && line.startsWith("@")) {
			try {
				OptionParser opp = new OptionParser(line, " \t", ARFF_QUOTES);
				String cmd = opp.parseNext();
				if (cmd.equalsIgnoreCase("@RELATION")) {
					relation = opp.parseNext();
				}
				else if (cmd.equalsIgnoreCase("@ATTRIBUTE")) {
					// Arguments are evaluated left to right, so the first token is the name and
					// the second the type; ati gives each attribute its declaration position.
					Attribute a = new Attribute(ati++, opp.parseNext(), opp.parseNext());
	                if (a.type.equalsIgnoreCase("RELATIONAL"))
	                    throw new IOException("relational attributes are not supported");
	                if (a.type.equalsIgnoreCase("DATE")) {
	                    // A DATE format token is appended to type, e.g. "DATE yyyy-MM-dd", so
	                    // readInstance keeps such values as strings.
	                    String dateFormat = opp.parseNext();
	                    if (dateFormat != null)
	                        a.type += " " + dateFormat;
	                }
					atl.add(a);
					// Only the first numeric attribute named time, timestamp or date in any case
					// is chosen, and none is chosen if one was set before open.
					if (timeAttribute == null && a.type.equalsIgnoreCase("NUMERIC") && 
							(a.name.equalsIgnoreCase("time") || a.name.equalsIgnoreCase("timestamp") || a.name.equalsIgnoreCase("date"))) {
						timeAttribute = a;
					}
				}
				else if (cmd.equalsIgnoreCase("@DATA")) {
					// The reader now sits just after @DATA, so readInstance starts at the first
					// data row.
					atData = true;
					break;
				}
				else {
					throw new IOException("invalid ARFF header, see " + line);
				}
			}
			catch (OptionParser.OptionFormatException e) {
				throw new IOException("invalid ARFF header, " + e.getMessage() + " , see " + line);
			}
			// skip all comments or empty lines
			while ((line = in.readLine())!=null) {
				line = line.trim();
				if (line.length() != 0 && !line.startsWith("%")) break;
			}
		}
		// data section start
		if (!atData) {
			throw new IOException("invalid ARFF header, see " + line);
		}
		attributes = atl.toArray(new Attribute[atl.size()]);
	}
    
    /**
     * Nulling the fields lets open or create run again; an IOException from closing is swallowed.
     */
    public void close() {
    	try {
    		if (in != null) {
	        	in.close();    			
	        	in = null;
    		}
    		if (out != null) {
	        	out.flush(); out.close();
	        	out = null;
    		}
		} 
    	catch (IOException e) { } // ignore
    }
    
    /*
     * Helper in order to read instances from ARFF file.
     */
    public Instance readInstance() throws IOException {        
    	if (timeAttribute == null) {
    		throw new IllegalStateException("no time attribute found or specified");
    	}
        Instance result = new Instance(attributes.length);
    	// attr 1, attr 2, ... 
        String line;
        while ((line = in.readLine())!=null) {
        	line = line.trim();
        	if (line.length() != 0 && !line.startsWith("%")) break;
        	// Clearing line makes a file that ends in comments return null rather than the last
        	// comment.
        	line = null;
        }
        if (line == null) return null; // eof
        if (line.startsWith("{")) {
        	throw new IOException("sparse ARFF files are not supported");
        }
        String[] ltks;
        try {
        	ltks = OptionParser.split(line, ",", ARFF_QUOTES);
	    }
	    catch (OptionParser.OptionFormatException e) {
	    	throw new IOException("invalid ARFF data, " + e.getMessage() + ", see " + line);
	    }
        // Extra values are ignored; too few throw.
        if (ltks.length < attributes.length) {
            throw new IOException("invalid ARFF data, not enough attributes, see " + line);
        }
        // convert input data
        for (int i=0;i<attributes.length;i++) {
        	final String a = ltks[i];
        	if (attributes[i].type.equalsIgnoreCase("NUMERIC")) {
        		// a missing value "?" is kept as null, as writeInstance writes it
        		result.data[i] = a.equals("?") ? null : Double.parseDouble(a);
        		// The time column is also parsed as a long, e.g. "1500" gives timestamp 1500 and
        		// data 1500.0.
        		if (attributes[i] == timeAttribute) {
        			result.timestamp = Long.parseLong(a);
        		}
        	}
        	else {
        		result.data[i] = a;
        	}
        }
        return result;
    }
    
    /*
     * Helper in order to write instances to ARFF file.
     */
    public void writeInstance(Instance i) {
    	if (i.data.length != attributes.length) {
    		throw new IllegalArgumentException("invalid number of arguments");
    	}
    	for (int j=0;j<attributes.length;j++) {
    		if (j>0) out.print(",");
    		// The time column is written from timestamp, so data[j] is ignored there; other values
    		// use their string form, e.g. Double 2.0 is written as "2.0".
    		if (timeAttribute == attributes[j]) {
    			out.print(i.timestamp);
    		}
    		// handle missing data
    		else if (i.data[j] == null) {
    			out.print("?");
    		}
    		else {
    			out.print(i.data[j]);
    		}
	    }
	    out.println();
    }
    
	public Attribute getTimeAttribute() {
		return timeAttribute;
	}

	public void setTimeAttribute(Attribute timeAttribute) {
		this.timeAttribute = timeAttribute;
	}

	public Attribute[] getAttributes() {
		return attributes;
	}

	public void setAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}

	public ArrayList<String> getHeader() {
		return header;
	}

	public void setHeader(ArrayList<String> header) {
		this.header = header;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}
    
}
