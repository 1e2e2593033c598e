package gov.quanodex.lap.util;

import java.util.NoSuchElementException;

/**
 * The <code>SimpleTokenizer</code> class splits a string into tokens at a single delimiter character.
 * Unlike <code>java.util.StringTokenizer</code>, an empty field between two delimiters is a token of its own,
 * so each token keeps its position: "a||b|" is the four tokens "a", "", "b" and "".<br>
 */
public class SimpleTokenizer {

    private String str; // string to split
    private char delim; // delimiter between tokens
    private int position = 0; // start of the next token; past the end once all tokens are returned

    /**
     * Public constructor, which constructs a <code>SimpleTokenizer</code> for the given string and delimiter.
     *
     * @param s The string to split
     * @param d The delimiter character
     */
    public SimpleTokenizer(String s, char d) {
        str = s;
        delim = d;
    }

    /**
     * Counts the tokens not yet returned by <code>nextToken</code>.
     *
     * @return the number of remaining tokens
     */
    public int countTokens() {
        int count = 0;
        // The end of the string also ends a token, hence <=. "a||b|" has delimiters at 1, 2 and 4
        // plus the end, so it has 4 tokens, and "" has 1.
        for (int x = position; x <= str.length(); x++) {
            if (x == str.length() || str.charAt(x) == delim) {
                count++;
            }
        }
        return count;
    }

    /**
     * Tells whether a token remains to be returned.
     *
     * @return <code>true</code> if <code>nextToken</code> has a token to return
     */
    public boolean hasMoreTokens() {
        // Position passes the length only after the last token, so an empty field after a trailing
        // delimiter is still returned.
        return position <= str.length();
    }

    /**
     * Returns the next token, which may be empty.
     *
     * @return the next token
     *
     * @throws NoSuchElementException if no tokens remain
     */
    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        int end = str.indexOf(delim, position);
        if (end < 0) {
            end = str.length();
        }
        String token = str.substring(position, end);
        // Skips the delimiter. After the last token, end is the length, so position goes past it.
        position = end + 1;
        return token;
    }
}
