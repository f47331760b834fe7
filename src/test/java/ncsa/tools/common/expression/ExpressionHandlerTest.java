/*
 * Checks ExpressionHandler's three jobs on infix text. infixToRPN turns the text into a postfix
 * list of values and names, getRpnExpression joins that list as space-separated text, and evaluate
 * computes the result. The first group of tests covers one job each. The second group checks the
 * rules those jobs rest on: operator rank, Long versus Double results, folding unary minus into
 * literals, quoted text, and longest-match tokens.
 */
package ncsa.tools.common.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.common.resolvable.exceptions.EvaluationException;

import org.junit.Test;

public class ExpressionHandlerTest
{
    private static Object eval( String infix ) throws EvaluationException
    {
        return ExpressionHandler.evaluate( infix );
    }

    private static String rpn( String infix ) throws ParseException
    {
        return ExpressionHandler.getRpnExpression( infix );
    }

    private static void assertEvaluationFails( String infix )
    {
        // The infix text is also the failure message, so a failing case names its own input.
        assertThrows( infix, EvaluationException.class, () -> ExpressionHandler.evaluate( infix ) );
    }

    // -----------------------------------------------------------
    //  one test a job

    @Test
    public void parsesToRpnList() throws Exception
    {
        // The list holds Long for whole literals, Double for decimal ones and Strings for operator
        // and function names; "-4" after "*" becomes the literal -4L.
        assertEquals( Arrays.asList( 2L, 3.5, "max", -4L, "*" ), ExpressionHandler.infixToRPN( "max(2, 3.5) * -4" ) );
        // Quoted text keeps its doubled-quote delimiters and inner space, while trailing white
        // space is dropped.
        assertEquals( Arrays.asList( "''a b''" ), ExpressionHandler.infixToRPN( "''a b'' " ) );
        // pi becomes its numeric value while parsing.
        assertEquals( Arrays.asList( Math.PI ), ExpressionHandler.infixToRPN( "pi" ) );
        // An unclosed or extra parenthesis, a lone quote, an unknown name and a comma outside a
        // call must each raise ParseException.
        for ( String bad : new String[] { "(1 + 2", "1 + 2)", "'x", "1 + abc", "1, 2" } )
        {
            assertThrows( bad, ParseException.class, () -> ExpressionHandler.infixToRPN( bad ) );
        }
    }

    @Test
    public void joinsRpnAsText() throws Exception
    {
        assertEquals( "1 2 3 * +", rpn( "1 + 2 * 3" ) );
        assertEquals( "-3 3.141592653589793 *", rpn( "-3 * pi" ) );
        List list = ExpressionHandler.infixToRPN( "(1 + 2) * 3" );
        assertEquals( "1 2 + 3 *", ExpressionHandler.getRpnExpression( list ) );
        // Joining the list as text must leave its contents as they were.
        assertEquals( Arrays.asList( 1L, 2L, "+", 3L, "*" ), list );
        assertEquals( "10 2 - 3 +", rpn( "10 - 2 + 3" ) );
        assertThrows( ParseException.class, () -> rpn( "(1 + 2" ) );
    }

    @Test
    public void evaluatesArithmetic() throws Exception
    {
        assertEquals( 7L, eval( "1 + 2 * 3" ) );
        assertEquals( 9L, eval( "(1 + 2) * 3" ) );
        // Long division truncates, so 7 / 2 gives 3; a Double operand gives 3.5 instead.
        assertEquals( 3L, eval( "7 / 2" ) );
        assertEquals( 3.5, eval( "7.0 / 2" ) );
        assertEquals( -6L, eval( "2 * -3" ) );
        // These assertions expect "++5" to give 6 and "--5" to give 4, not two sign changes.
        assertEquals( 6L, eval( "++5" ) );
        assertEquals( 4L, eval( "--5" ) );
        assertEquals( 5.43656365691809, eval( "e * 2" ) );
        // equal-rank operators group left to right
        assertEquals( 11L, eval( "10 - 2 + 3" ) );
        // (8 - 3) - 2 = 3, not 8 - (3 - 2) = 7; likewise 100 / 10 / 5 = 2, not 50.
        assertEquals( 3L, eval( "8 - 3 - 2" ) );
        assertEquals( 2L, eval( "100 / 10 / 5" ) );
        // a minus after ")" or any operand is binary; white space keeps "- -" two operators
        assertEquals( 0L, eval( "(1 + 2) - 3" ) );
        assertEquals( 1L, eval( "max(1, 2) - 1" ) );
        assertEquals( 8L, eval( "5 - -3" ) );
        // A boolean in arithmetic, integer division by zero and % on a Double must each raise
        // EvaluationException.
        assertEvaluationFails( "true - 1" );
        assertEvaluationFails( "10 / 0" );
        assertEvaluationFails( "5.5 % 2" );
    }

    @Test
    public void evaluatesComparisons() throws Exception
    {
        assertEquals( true, eval( "3 < 4" ) );
        assertEquals( false, eval( "4 >= 5" ) );
        assertEquals( true, eval( "1 LTE 1" ) );
        // Long and Double compare by value, but comparing a number with a boolean fails.
        assertEquals( true, eval( "2 == 2.0" ) );
        assertEquals( false, eval( "1 NE 1" ) );
        assertEvaluationFails( "1 == true" );
    }

    @Test
    public void evaluatesLogicalBitwiseAndShifts() throws Exception
    {
        assertEquals( false, eval( "true && false" ) );
        assertEquals( true, eval( "true OR false" ) );
        assertEquals( false, eval( "!true" ) );
        // 101 & 011 = 001 = 1, 101 | 011 = 111 = 7, 101 ^ 011 = 110 = 6, and ~5 = -6 in two's
        // complement.
        assertEquals( 1L, eval( "5 & 3" ) );
        assertEquals( 7L, eval( "5 | 3" ) );
        assertEquals( 6L, eval( "5 ^ 3" ) );
        assertEquals( true, eval( "true ^ false" ) );
        assertEquals( -6L, eval( "~5" ) );
        assertEquals( 16L, eval( "1 << 4" ) );
        assertEquals( 4L, eval( "8 RGHT 1" ) );
        // ^ accepts booleans as exclusive or, but & and && each reject a mixed or wrong kind.
        assertEvaluationFails( "true & false" );
        assertEvaluationFails( "1 && true" );
    }

    @Test
    public void evaluatesMathFunctions() throws Exception
    {
        assertEquals( 4.0, eval( "sqrt(16)" ) );
        assertEquals( 1024.0, eval( "pow(2, 10)" ) );
        assertEquals( 4L, eval( "abs(-4)" ) );
        assertEquals( 0.7853981633974483, eval( "atan2(1, 1)" ) );
        assertEquals( 1.0, eval( "IEEEremainder(10, 3)" ) );
        assertEquals( 3.0, eval( "round(2.5)" ) );
        assertEquals( 1.0, eval( "log(e)" ) );
        assertEquals( 1L, eval( "min(1, 2)" ) );
        // min and max return a Double when any argument is a Double, so min(2.5, 1) gives 1.0,
        // while min(1, 2) stays 1L.
        assertEquals( 1.9, eval( "max(1.9, 1)" ) );
        assertEquals( 1.0, eval( "min(2.5, 1)" ) );
        double r = ( (Double) eval( "random()" ) ).doubleValue();
        assertTrue( r >= 0 && r < 1 );
        assertEvaluationFails( "sqrt(true)" );
    }

    @Test
    public void evaluatesStringFunctions() throws Exception
    {
        // Doubled single quotes delimit text, and evaluating strips them, as "''abc''" gives
        // "abc".
        assertEquals( true, eval( "equals(''a b'', ''a b'')" ) );
        assertEquals( true, eval( "equalsIgnoreCase(''ABC'', ''abc'')" ) );
        assertEquals( "abc", eval( "''abc''" ) );
        // the first argument is the search string, the second the string searched
        assertEquals( true, eval( "startsWith(''a'', ''abc'')" ) );
        assertEquals( true, eval( "endsWith(''bc'', ''abc'')" ) );
        // Searching "abcabc" for "c" finds it at 2 first and at 5 last; a missing string gives
        // -1L.
        assertEquals( 2L, eval( "indexOf(''c'', ''abcabc'')" ) );
        assertEquals( 5L, eval( "lastIndexOf(''c'', ''abcabc'')" ) );
        assertEquals( -1L, eval( "indexOf(''x'', ''abc'')" ) );
        assertEquals( true, eval( "contains(''b'', ''abc'')" ) );
        assertEvaluationFails( "equals(true, ''a'')" );
    }

    // -----------------------------------------------------------
    //  the rules the jobs rest on

    @Test
    public void operatorPrecedence() throws Exception
    {
        assertEquals( "2 3 * 1 +", rpn( "2 * 3 + 1" ) );
        // + ranks above <, < ranks above &&, and ! applies to false before && combines.
        assertEquals( "1 2 + 4 < false ! &&", rpn( "1 + 2 < 4 && !false" ) );
        // + binds tighter than <<, so 1 << 2 = 4; & binds tighter than |, so 5 | (6 & 3) = 5 | 2 =
        // 7.
        assertEquals( 4L, eval( "1 << 1 + 1" ) );
        assertEquals( 7L, eval( "5 | 6 & 3" ) );
        // prefix operators and functions stack
        assertEquals( true, eval( "!!true" ) );
        assertEquals( 5L, eval( "~~5" ) );
        assertEquals( 2.0, eval( "sqrt(sqrt(16))" ) );
    }

    @Test
    public void longUnlessDoubleInvolved() throws Exception
    {
        assertEquals( 6L, eval( "2 * 3" ) );
        // A result stays Long only while every operand is Long; sqrt gives Double even for 4.
        assertEquals( 3.0, eval( "1 + 2.0" ) );
        assertEquals( 4.5, eval( "abs(-4.5)" ) );
        assertEquals( 2.0, eval( "sqrt(4)" ) );
    }

    @Test
    public void unaryMinusFoldsIntoLiteral() throws Exception
    {
        // The minus joins the literal or constant it precedes, so no negation token appears in the
        // list.
        assertEquals( Arrays.asList( -5L ), ExpressionHandler.infixToRPN( "-5" ) );
        assertEquals( Arrays.asList( -Math.PI ), ExpressionHandler.infixToRPN( "-pi" ) );
        assertEquals( -6L, eval( "(-2) * 3" ) );
    }

    @Test
    public void quotedText() throws Exception
    {
        assertEquals( Arrays.asList( "''a+b''" ), ExpressionHandler.infixToRPN( "''a+b''" ) );
        // A single apostrophe inside is kept, since only the doubled quote closes text.
        assertEquals( "it's", eval( "''it's''" ) );
        assertThrows( ParseException.class, () -> ExpressionHandler.infixToRPN( "''abc" ) );
    }

    @Test
    public void tokenizerTakesLongestOperator() throws Exception
    {
        // Each pair checks that the tokenizer takes the longest match: <= over <, LTE over LT,
        // atan2 over atan.
        assertEquals( "1 2 <", rpn( "1 < 2" ) );
        assertEquals( "1 2 <=", rpn( "1 <= 2" ) );
        assertEquals( "1 2 LT", rpn( "1 LT 2" ) );
        assertEquals( "1 2 LTE", rpn( "1 LTE 2" ) );
        assertEquals( "1 atan", rpn( "atan(1)" ) );
        assertEquals( "1 2 atan2", rpn( "atan2(1, 2)" ) );
        // >> keeps the sign, giving -1, while >>> fills with zeros, so the top four one bits of
        // -16 remain as 15.
        assertEquals( -1L, eval( "-16 >> 60" ) );
        assertEquals( 15L, eval( "-16 >>> 60" ) );
    }
}
