/*
 * Checks the ARFFFeatures program end to end by launching it in a child JVM and inspecting what it
 * printed or the ARFF file it wrote. run builds the java command and returns the merged output;
 * extract adds input and output paths after the options, deletes any earlier output and asserts a
 * new one exists; data cuts the text after the output's "@DATA" line. The tests cover help, filter
 * chains, class and time attributes, ARFF reading and usage errors.
 */
package at.jku.pervasive.arfffeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, each time in a new JVM, as main keeps its options in static fields.
 */
public class ARFFFeaturesTest {

	/**
	 * Resolved against the working directory, as is target/classes below, so the tests must run
	 * from the project root.
	 */
	private static final String WALK = new File("src/test/resources/walk.arff").getAbsolutePath();
	private static final String HEAD = "@relation r\n@attribute time numeric\n@attribute x numeric\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by extract and reused by later run calls in the same test as the output path of error
	 * cases, so extract must run first in such a test.
	 */
	private File out;

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		in.close();
		return b.toString("UTF-8");
	}

	// runs the program with the given arguments and returns what it printed
	private String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList("-cp", new File("target/classes").getAbsolutePath(), ARFFFeatures.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Merges error output into standard output, so printed error messages appear in the
		// returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is drained before waitFor, so the child cannot block on a full pipe.
		String printed = read(p.getInputStream());
		p.waitFor();
		return printed;
	}

	// runs the program on the input and returns the output file
	private String extract(String input, String... options) throws Exception {
		out = new File(tmp.getRoot(), "out.arff");
		// The same file name is used on every call, so deleting it first makes the exists check
		// prove that this run wrote it.
		out.delete();
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.add(input);
		args.add(out.getPath());
		String printed = run(args.toArray(new String[args.size()]));
		assertTrue(printed, out.exists());
		return read(new FileInputStream(out));
	}

	private String file(String content) throws Exception {
		File f = tmp.newFile();
		FileOutputStream o = new FileOutputStream(f);
		o.write(content.getBytes("UTF-8"));
		o.close();
		return f.getPath();
	}

	private String data(String arff) {
		// The offset 6 is the length of "@DATA\n", so the result starts at the first data row.
		return arff.substring(arff.indexOf("@DATA\n") + 6);
	}

	@Test
	public void help() throws Exception {
		String printed = run("-help");
		assertTrue(printed, printed.contains("checking filters ...  5 filters found."));
		for (String f : new String[] {"abs", "slidingwindow:<wd>:<jd>", "mean", "std", "var"}) {
			assertTrue(f, printed.contains("-> " + f + " ->"));
		}
		assertTrue(printed.contains("Standard deviation of each attribute."));
	}

	@Test
	public void windowedMean() throws Exception {
		// Without -c the class attribute is dropped; with three attributes each output column is
		// named attribute-feature.
		String arff = extract(WALK, "-f", "mymean=x,y,z#slidingwindow:500:100#mean", "-c", "none");
		assertTrue(arff, arff.contains("@ATTRIBUTE time NUMERIC\n@ATTRIBUTE x-mymean NUMERIC\n@ATTRIBUTE y-mymean NUMERIC\n@ATTRIBUTE z-mymean NUMERIC\n\n"));
		String d = data(arff);
		assertTrue(d, d.startsWith("600,3.5,1.5,0.0\n700,4.5,1.8333333333333333,0.0\n"));
		assertTrue(d, d.endsWith("1500,12.5,1.8333333333333333,0.0\n"));
		assertEquals(10, d.split("\n").length);
	}

	@Test
	public void magnitudeVarianceAndStd() throws Exception {
		String d = data(extract(WALK, "-f", "abs-var=x,y,z#abs#slidingwindow:1000:100#var",
				"-f", "abs-std=x,y,z#abs#slidingwindow:1000:100#std", "-c", "none"));
		assertTrue(d, d.startsWith("1100,7.8884842665542605,"));
		assertTrue(d, d.endsWith("1500,9.39520277557222,3.065159502468382\n"));
	}

	@Test
	public void featureWithoutFilterCopiesValues() throws Exception {
		// With no filter after the attributes the values are copied, and a single attribute takes
		// the feature name "raw" as its column name.
		String d = data(extract(WALK, "-f", "raw=x", "-c", "none"));
		assertTrue(d, d.startsWith("0,0.0\n100,1.0\n"));
		assertTrue(d, d.endsWith("1500,15.0\n"));
	}

	@Test
	public void classAttribute() throws Exception {
		// Without -c the class attribute of walk.arff is copied with its original spacing and
		// values.
		String arff = extract(WALK, "-f", "raw=x");
		assertTrue(arff, arff.contains("@ATTRIBUTE class {walking, sitting, standing}\n"));
		assertTrue(arff, arff.contains("\n100,1.0,walking\n"));
		// A name, a value set and a value add a nominal class holding that value in every row; "-c
		// y" instead uses the numeric attribute y.
		arff = extract(WALK, "-f", "raw=x", "-c", "class,{walking,sitting,standing},sitting");
		assertTrue(arff, arff.contains("@ATTRIBUTE class {walking,sitting,standing}\n"));
		assertTrue(arff, arff.contains("\n100,1.0,sitting\n"));
		arff = extract(WALK, "-f", "raw=x", "-c", "y");
		assertTrue(arff, arff.contains("@ATTRIBUTE y numeric\n") && arff.contains("\n100,1.0,0.0\n"));
		// a missing value in the first row gives a missing class
		arff = extract(file(HEAD + "@attribute label numeric\n@data\n0,1,?\n1,2,3\n"), "-f", "raw=x");
		// The second row's 3 is ignored, so the class comes from the first row alone.
		assertEquals("0,1.0,?\n1,2.0,?\n", data(arff));
		String printed = run("-f", "raw=x", "-c", "nope", WALK, out.getPath());
		assertTrue(printed, printed.contains("error: class attribute \"nope\" not detected"));
	}

	@Test
	public void timeAttribute() throws Exception {
		// -t picks ms as time attribute; rows come out ordered by it (30 and 10 become 10 then 30)
		// with the time column first.
		String d = data(extract(file(HEAD + "@attribute ms numeric\n@data\n1,2,30\n2,4,10\n"), "-t", "ms", "-f", "raw=x"));
		assertEquals("10,4.0\n30,2.0\n", d);
		String printed = run("-t", "nope", "-f", "raw=x", WALK, out.getPath());
		assertTrue(printed, printed.contains("error: \"nope\" is not a valid time attribute"));
		// An attribute named "t" is not recognised as time without -t, whereas "time" and
		// "timestamp" are.
		printed = run("-f", "raw=x", file("@relation r\n@attribute t numeric\n@attribute x numeric\n@data\n0,1\n"), out.getPath());
		assertTrue(printed, printed.contains("error: no time attribute in input file detected"));
	}

	@Test
	public void arffInput() throws Exception {
		String arff = extract(file("% first\n\n% second\n@RELATION 'my rel'\n@attribute  timestamp\tINTEGER\n@attribute 'acc x' real\n"
				+ "@attribute when date \"yyyy-MM-dd HH:mm:ss\"\n@attribute note string\n@attribute label {'a,}',b}\n% inside\n@data\n"
				+ "10,1.5,\"2012-01-01 10:00:00\",'it\\'s',b\n20,?,\"2012-01-01 10:00:01\",'a b','a,}'\n"),
				"-f", "raw='acc x'", "-f", "w=when", "-f", "n=note");
		// Comments and blank lines before @RELATION are kept, INTEGER and real become NUMERIC,
		// other types keep their text, and the label column takes the first row's value b in both
		// rows.
		assertEquals("% first\n\n% second\n@RELATION 'my rel'\n\n@ATTRIBUTE timestamp NUMERIC\n@ATTRIBUTE raw NUMERIC\n"
				+ "@ATTRIBUTE w date \"yyyy-MM-dd HH:mm:ss\"\n@ATTRIBUTE n string\n@ATTRIBUTE label {'a,}',b}\n\n@DATA\n"
				+ "10,1.5,\"2012-01-01 10:00:00\",'it\\'s',b\n20,?,\"2012-01-01 10:00:01\",'a b',b\n", arff);
		// input and the error it gives
		String[][] cases = {
				{HEAD + "@data\n{0 1, 1 2}\n", "error: sparse ARFF files are not supported"},
				{HEAD + "@attribute r relational\n@data\n0,1\n", "error: relational attributes are not supported"},
				{HEAD + "0,1\n", "error: invalid ARFF header, see 0,1"},
				{HEAD + "@data\n0,1\n5\n", "error: invalid ARFF data, not enough attributes, see 5"},
				{HEAD + "@attribute c {a,b\n@data\n", "error: invalid ARFF header, missing closing }"}};
		for (String[] c : cases) {
			// Uses the output path set by the extract call above.
			String printed = run("-f", "raw=x", file(c[0]), out.getPath());
			assertTrue(printed, printed.contains(c[1]));
		}
	}

	@Test
	public void usageErrors() throws Exception {
		// Never created; the check after each case shows that usage errors leave no output file.
		File none = new File(tmp.getRoot(), "none.arff");
		// arguments and the error they give
		String[][] cases = {
				{WALK, none.getPath(), "you have to specify at least one feature"},
				{"-f", "raw=x", "you have to specify at least one feature"},
				{"-q", "1", WALK, none.getPath(), "unknown option \"q\""},
				{"-f", "m=x#max", WALK, none.getPath(), "invalid filter \"max\""},
				{"-f", "mx", WALK, none.getPath(), "invalid feature configuration \"mx\""},
				{"-f", "m=x#slidingwindow:5s", WALK, none.getPath(), "error in sliding window configuration"},
				{"-c", "class,{a", "-f", "m=x", WALK, none.getPath(), "invalid class parameter"}};
		for (String[] c : cases) {
			// The last element is the expected message and the elements before it are the
			// arguments.
			String printed = run(Arrays.copyOf(c, c.length - 1));
			assertTrue(printed, printed.contains("error: " + c[c.length - 1]));
			assertTrue(printed, printed.contains("call with option -help to get more information."));
			assertFalse(none.exists());
		}
	}

}
