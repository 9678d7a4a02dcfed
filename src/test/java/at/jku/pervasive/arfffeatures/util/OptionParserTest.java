/*
 * Tests OptionParser.split and parseNext, mostly with ARFFFile.ARFF_QUOTES, whose behaviour the
 * expectations show: single quotes, double quotes and braces keep separators, backslash escapes
 * inside single quotes but not inside braces, and only braces honour quotes nested in them.
 */
package at.jku.pervasive.arfffeatures.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.jku.pervasive.arfffeatures.ARFFFile;

import org.junit.Test;

public class OptionParserTest {

	private static String[] arff(String src, String separators) throws Exception {
		return OptionParser.split(src, separators, ARFFFile.ARFF_QUOTES);
	}

	@Test
	public void separators() throws Exception {
		// A run of whitespace separators counts once, while repeated comma separators give empty
		// tokens.
		assertArrayEquals(new String[] {"@attribute", "x", "numeric"}, OptionParser.split("@attribute  x\tnumeric", " \t"));
		assertArrayEquals(new String[] {"a", "", "b"}, OptionParser.split("a,,b", ","));
		// A leading separator yields an empty first token, and tokens are trimmed of blanks.
		assertArrayEquals(new String[] {"", "abs", "mean"}, OptionParser.split("#abs#mean", "#"));
		assertArrayEquals(new String[] {"a", "b"}, OptionParser.split(" a , b ", ","));
		OptionParser p = new OptionParser("@attribute when date", " \t", ARFFFile.ARFF_QUOTES);
		p.parseNext(); p.parseNext(); p.parseNext();
		// After the last of the three tokens the parser reports the end with null.
		assertNull(p.parseNext());
	}

	@Test
	public void quotesHoldSeparatorsAndAreKept() throws Exception {
		assertArrayEquals(new String[] {"@relation", "'my rel'"}, arff("@relation 'my rel'", " \t"));
		assertArrayEquals(new String[] {"@attribute", "class", "{walking, sitting}"}, arff("@attribute class {walking, sitting}", " \t"));
		assertArrayEquals(new String[] {"@attribute", "when", "date", "\"yyyy-MM-dd HH:mm:ss\""}, arff("@attribute when date \"yyyy-MM-dd HH:mm:ss\"", " \t"));
		assertArrayEquals(new String[] {"class", "{walking,sitting,standing}", "sitting"}, arff("class,{walking,sitting,standing},sitting", ","));
		assertArrayEquals(new String[] {"10", "1.5", "'a b'"}, arff("10,1.5,'a b'", ","));
	}

	@Test
	public void backslashEscapesInQuotesOnly() throws Exception {
		// The escaped quote does not close the quote, and the backslash stays in the token.
		assertArrayEquals(new String[] {"'it\\'s'", "x"}, arff("'it\\'s',x", ","));
		// Inside braces a backslash is an ordinary character, so the brace still closes.
		assertArrayEquals(new String[] {"{a\\}", "b"}, arff("{a\\},b", ","));
	}

	@Test
	public void quotesInsideBracesOnly() throws Exception {
		// The single-quoted part inside braces hides both the comma and the closing brace.
		assertArrayEquals(new String[] {"{'a,}',b}", "c"}, arff("{'a,}',b},c", ","));
		// A double quote inside single quotes is an ordinary character.
		assertArrayEquals(new String[] {"'a\"b'", "c"}, arff("'a\"b',c", ","));
	}

	@Test
	public void unclosedQuote() throws Exception {
		// source and the missing character
		String[][] cases = {{"{a,b", "}"}, {"x,'a", "'"}, {"{'a}", "'"}};
		for (String[] c : cases) {
			try {
				arff(c[0], ",");
				fail(c[0]);
			} catch (OptionParser.OptionFormatException e) {
				// In the third case the unclosed single quote swallows the brace, so the missing
				// quote is reported.
				assertTrue(e.getMessage(), e.getMessage().startsWith("missing closing " + c[1]));
			}
		}
	}

}
