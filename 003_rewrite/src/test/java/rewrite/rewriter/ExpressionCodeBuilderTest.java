/*
 * Tests for ExpressionCodeBuilder.parseEquation. The first test captures standard output to check
 * what is printed for a valid expression. The second checks that unparsable input raises
 * UnenforceableException with a fixed message prefix.
 */
package rewrite.rewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExpressionCodeBuilderTest {

    @Test
    public void printsTheTopOperatorAndItsChildren() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The printing is redirected into the buffer. The finally block restores the original
        // stream even if parsing throws, so later tests still print to the console.
        System.setOut(new PrintStream(output, true));
        try {
            ExpressionCodeBuilder.parseEquation("2*i+1");
        } finally {
            System.setOut(out);
        }
        // For "2*i+1" the root "+" is printed first, then its left child described as operator
        // "*", then the right constant as the double 1.0.
        assertEquals("+\nOperator: \"*\"\n1.0\n", output.toString());
    }

    @Test
    public void aMalformedExpressionThrowsWithJepsMessage() {
        try {
            ExpressionCodeBuilder.parseEquation("2*(i");
            fail("parsed");
        } catch (UnenforceableException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Expression '2*(i' could not be parsed:\n"));
        }
    }
}
