/*
 * Tests both expression parsers: ExpressionParser in this package and Parser in the formula
 * package. Each parser is given its variables before parsing, and the parsed expression reads each
 * variable's current value whenever it is evaluated, so changing a value after parsing changes the
 * result.
 */
package com.velsavia.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.formula.ParseException;
import com.velsavia.formula.Parser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The two parsers: precedence, variables read live, and the error on malformed text. */
class ExpressionParserTest {
    @Test
    void evaluatesWithCurrentVariableValues() throws Exception {
        Variable t = new Variable("t", 2.0);
        ExpressionParser parser = new ExpressionParser();
        parser.setVariables(List.of(t));
        // With t = 2 this is 1 + 2*4 - (-2/4) = 9.5, which needs ^ to bind tighter than * and
        // unary minus to apply to t/4. With t = 0 it is 1.
        Expression e = parser.parse("1 + 2*t^2 - -t/4");
        assertEquals(9.5, e.evaluate(), 1e-12);
        t.setValue(0.0);
        assertEquals(1.0, e.evaluate(), 1e-12);
    }

    @Test
    void malformedExpressionsAreRejected() {
        ExpressionParser parser = new ExpressionParser();
        parser.setVariables(List.of(new Variable("t", 0.0)));
        // The cases are an unclosed parenthesis, two operands with no operator, an unknown
        // variable, an unknown function, gamma with two arguments, and empty text; each must throw
        // ExpressionException.
        for (String bad : new String[] {"2*(3+t", "t t", "u+1", "foo(t)", "gamma(t, 0)", ""})
            assertThrows(ExpressionException.class, () -> parser.parse(bad), bad);
    }

    @Test
    void formulaParserKeepsTextAndReportsErrors() throws Exception {
        Parser parser = new Parser();
        com.velsavia.formula.Variable t = new com.velsavia.formula.Variable("t", 0.0);
        parser.setVariables(List.of(t));
        com.velsavia.formula.Expression f = parser.parse("exp(-t/20)");
        // toString gives back the source text exactly as parsed.
        assertEquals("exp(-t/20)", f.toString());
        t.setValue(20.0);
        // With t = 20 the expression is exp(-1).
        assertEquals(Math.exp(-1.0), f.evaluate(), 1e-12);
        ParseException e = assertThrows(ParseException.class, () -> parser.parse("sin(t/20"));
        // The message must name the missing closing parenthesis.
        assertTrue(e.getMessage().contains("')' expected"), e.getMessage());
    }
}
