package gov.quanodex.lap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Tests of <code>SimpleTokenizer</code>.
 */
public class SimpleTokenizerTest {

    /**
     * Empty fields are tokens of their own, counted and returned in order.
     */
    @Test
    public void emptyFieldsKeepTheirPositions() {
        SimpleTokenizer st = new SimpleTokenizer("a||b|", '|');
        assertEquals(4, st.countTokens());
        assertEquals("a", st.nextToken());
        // Counting starts at the current position: after "a", the tokens "", "b" and "" remain.
        assertEquals(3, st.countTokens());
        assertEquals("", st.nextToken());
        assertEquals("b", st.nextToken());
        assertEquals("", st.nextToken());
        // The trailing '|' gave the last empty token, so nothing remains.
        assertEquals(0, st.countTokens());
        assertFalse(st.hasMoreTokens());
    }
}
