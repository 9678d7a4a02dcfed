package at.jku.pervasive.arfffeatures.util;

import java.util.ArrayList;

/**
 * Splits a string into tokens at separator characters. Quoted parts are
 * kept within one token, together with their quote characters.
 */
public class OptionParser {

	/**
	 * A pair of opening and closing characters that holds separators.
	 */
	public static class Quote {
		
		public final char open;
		public final char close;
		/** a backslash escapes the next character */
		public final boolean escapes;
		/** other quotes inside are honoured */
		public final boolean holdsQuotes;
		
		/**
		 * Backslash escapes apply, and other quotes inside are plain characters.
		 */
		public Quote(char open, char close) {
			this(open, close, true, false);
		}
		
		public Quote(char open, char close, boolean escapes, boolean holdsQuotes) {
			this.open = open; this.close = close;
			this.escapes = escapes; this.holdsQuotes = holdsQuotes;
		}
		
	}
	
	public static class OptionFormatException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public OptionFormatException(String message) {
			super(message);
		}
		
	}
	
	private String src;
	private String separators;
	private Quote[] quotes;
	private int pos = 0;
	
	public OptionParser(String src, String separators, Quote[] quotes) {
		this.src = src;
		this.separators = separators;
		// Without quotes, every separator splits.
		this.quotes = (quotes != null) ? quotes : new Quote[0];
	}
	
	/**
	 * Returns the next token, or null if there is none left.
	 */
	public String parseNext() throws OptionFormatException {
		// A pos equal to the length still yields one empty token, so "a," gives "a" and "", and an
		// empty src gives one empty token.
		if (pos > src.length()) return null;
		int start = skipBlanks(pos);
		int i = start;
		while (i < src.length() && separators.indexOf(src.charAt(i)) < 0) {
			Quote q = quoteOpenedBy(src.charAt(i));
			i = (q != null) ? skipQuote(q, i) : i + 1;
		}
		// At the end of src, i equals the length, so pos passes it and the next call returns null.
		pos = i + 1;
		// a run of whitespace separators counts once
		if (i < src.length() && isBlank(src.charAt(i))) {
			pos = skipBlanks(pos);
			// Blanks running to the end yield no trailing empty token.
			if (pos == src.length()) pos++;
		}
		// trim drops blanks around the token even when blanks are not separators, as in " a , b "
		// split at ",".
		return src.substring(start, i).trim();
	}
	
	public static String[] split(String src, String separators) throws OptionFormatException {
		return split(src, separators, null);
	}
	
	public static String[] split(String src, String separators, Quote[] quotes) throws OptionFormatException {
		OptionParser p = new OptionParser(src, separators, quotes);
		ArrayList<String> tokens = new ArrayList<String>();
		String token;
		while ((token = p.parseNext()) != null) tokens.add(token);
		return tokens.toArray(new String[tokens.size()]);
	}
	
	private static boolean isBlank(char c) {
		return c == ' ' || c == '\t';
	}
	
	private int skipBlanks(int i) {
		while (i < src.length() && isBlank(src.charAt(i))) i++;
		return i;
	}
	
	private Quote quoteOpenedBy(char c) {
		for (Quote q : quotes) {
			if (q.open == c) return q;
		}
		return null;
	}
	
	// returns the index behind the closing character of the quote opened at i
	private int skipQuote(Quote q, int i) throws OptionFormatException {
		i++;
		while (i < src.length()) {
			char c = src.charAt(i);
			Quote inner = q.holdsQuotes ? quoteOpenedBy(c) : null;
			// The escape is tested before the close character, and the close character before
			// inner quotes; a trailing backslash jumps past the end and throws.
			if (q.escapes && c == '\\') i += 2;
			else if (c == q.close) return i + 1;
			else if (inner != null) i = skipQuote(inner, i);
			else i++;
		}
		// An unclosed inner quote throws here first, so "{'a}" reports a missing ' rather than }.
		throw new OptionFormatException("missing closing " + q.close + " for " + q.open);
	}
	
}
