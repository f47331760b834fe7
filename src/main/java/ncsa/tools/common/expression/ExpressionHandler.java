/*
 * Turns an infix formula into a reverse Polish (postfix) list of items and evaluates that list to
 * a Long, Double, Boolean or String. The static initializer fills a precedence table, an id table
 * and a trie of every operator spelling plus pi, e, true and false; no shown code writes to these
 * three after that, and every method reads them. infixToRPN calls next repeatedly, which uses the
 * trie to split the text into value text and operator tokens (text copies quoted strings), and
 * passes operators to popStack, a shunting-yard step that orders them by rank. evaluate runs
 * infixToRPN, pushes each value through normalize onto a stack, and hands each operator's id to
 * applyFunction, which pops its operands and pushes the result.
 */
package ncsa.tools.common.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import ncsa.tools.common.data.MapTrie;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.common.resolvable.exceptions.EvaluationException;

/** 
 * Static utility class providing parsing functionality for arithmetic
 * expressions as well as some evaluation. NOTE: This class does not 
 * reference any external/dynamic variables or other NCSAVariables of any kind.
 * During evaluation the following operators/methods are provided:
 *      comparison: "!=", "==", "<", ">", "<=", ">="
 *               alt                  "NE", "EQ", "LT", "GT", "LTE", "GTE", 
 *      modulo: "%"
 *      power (exponent): "pow"(base, power)
 *      math: "*", "/", "+", "-", "--", "++"
 *            "IEEEremainder"(real dividend, real divisor),
 *            "abs"(real), "min"(real, real), "max"(real, real),
 *            "floor"(real), "ceil"(real), "exp"(real), "log"(real),
 *            "pi" (real), "e" (real), "rint"(real), "round"(real),
 *            "acos"(real), "asin"(real), "atan"(real),
 *            "cos"(real), "sin"(real), "tan"(real),
 *            "atan2"(y-offset, x-offset), "sqrt"(x), "random"()
 *      logical: "||", "&&"  (Also bitwise: "|", "&", and "^" for xor)
 *               alt                  "OR", "AND", "BOR", "BAND", 
 *      negation: "!", bit inversion: "~"
 *      bit manipulation: "<<", ">>", ">>>"
 *               alt                  "LEFT", "RGHT", "ZRGT"
 *      functions (parameters separated by comma):
 *      String comparison: "equals"(string, string), 
 *                         "equalsIgnoreCase"(string, string),
 *                         "startsWith"(search string, string), 
 *                         "endsWith"(search string, string),
 *                         "indexOf"(search string, string), 
 *                         "lastIndexOf"(search string, string),
 *                         "contains"(search string, string) 
 */
public class ExpressionHandler
{

    /**
     * table of mathematical/comparison operators/methods with precedence
     */
    private final static Map precedenceTable;

    /**
     * table of mathematical/comparison operators/methods with correspondent integer id
     */
    private final static Map functionTable;
    
    /**
     * trie of known operator tokens
     */
    private final static MapTrie trie;

    // -----------------------------------------------------------
    //  constants

	final private static int abs = 10300;
	/**
	 * These ids appear only as functionTable values and as case labels in applyFunction's
	 * switches, so each must differ from all the others; a duplicate would not compile as a switch
	 * label.
	 */
	final private static int acos = 10301;
	final private static int add = 10331;
	final private static int AND = 10303;
	final private static int asin = 10304;
	final private static int atan = 10306;
	final private static int atan2 = 10307;
	final private static int BAND = 10302;
	final private static int BOR = 10329;
	final private static int ceil = 10309;
	final private static int cos = 10310;
	final private static int decrement = 10317;
	final private static int divide = 10339;
	final private static int EQ = 10311;
	final private static int exp = 10313;
	final private static int floor = 10314;
	final private static int GT = 10315;
	final private static int GTE = 10316;
	final private static int IEEEremainder = 10319;
	final private static int increment = 10330;
	final private static int invert = 10342;
	final private static int LEFT = 10320;
	final private static int log = 10322;
	final private static int LT = 10321;
	final private static int LTE = 10324;
	final private static int max = 10325;
	final private static int min = 10326;
	final private static int modulo = 10333;
	final private static int multiply = 10305;
	final private static int NE = 10327;
	final private static int negation = 10312;
	final private static int OR = 10328;
	final private static int pow = 10332;
	final private static int random = 10334;
	final private static int rint = 10336;
	final private static int round = 10337;
	final private static int RGHT = 10335;
	final private static int sin = 10338;
	final private static int sqrt = 10340;
	final private static int subtract = 10318;
	final private static int tan = 10341;
	final private static int XOR = 10308;
	final private static int ZRGT = 10343;

    // string functions: no mathematical equivalent,
    //                      but these are used during evaluation.
	final private static int equals = 10350;
	final private static int equalsIgnoreCase = 10351;
	final private static int startsWith = 10352;
	final private static int endsWith = 10353;
	final private static int indexOf = 10354;
	final private static int lastIndexOf = 10355;
	final private static int contains = 10356;

    // putting it all together
    static
    {
        // initialize method/operation tables
        precedenceTable = new HashMap();
        // A lower number binds tighter: 0 for named functions, 1 for prefix operators, 2 through
        // 11 for binary operators from the multiplicative ones down to logical or, and 12 for
        // comma and parentheses. popStack compares these ranks, and each word alias such as LT has
        // the same rank as its symbol.
        precedenceTable.put("IEEEremainder", new Integer( 0 ) );
        precedenceTable.put("abs", new Integer( 0 ) );
        precedenceTable.put("acos", new Integer( 0 ) );
        precedenceTable.put("asin", new Integer( 0 ) );
        precedenceTable.put("atan", new Integer( 0 ) );
        precedenceTable.put("atan2", new Integer( 0 ) );
        precedenceTable.put("ceil", new Integer( 0 ) );
        precedenceTable.put("cos", new Integer( 0 ) );
        precedenceTable.put("exp", new Integer( 0 ) );
        precedenceTable.put("floor", new Integer( 0 ) );
        precedenceTable.put("log", new Integer( 0 ) );
        precedenceTable.put("max", new Integer( 0 ) );
        precedenceTable.put("min", new Integer( 0 ) );
        precedenceTable.put("pow", new Integer( 0 ) );
        precedenceTable.put("random", new Integer( 0 ) );
        precedenceTable.put("rint", new Integer( 0 ) );
        precedenceTable.put("round", new Integer( 0 ) );
        precedenceTable.put("sin", new Integer( 0 ) );
        precedenceTable.put("sqrt", new Integer( 0 ) );
        precedenceTable.put("tan", new Integer( 0 ) );
        precedenceTable.put("equals", new Integer( 0 ) );
        precedenceTable.put("equalsIgnoreCase", new Integer( 0 ) );
        precedenceTable.put("startsWith", new Integer( 0 ) );
        precedenceTable.put("endsWith", new Integer( 0 ) );
        precedenceTable.put("indexOf", new Integer( 0 ) );
        precedenceTable.put("lastIndexOf", new Integer( 0 ) );
        precedenceTable.put("contains", new Integer( 0 ) );
        // Rank 1 prefix operators do not pop each other on equal rank in popStack, so stacked
        // prefixes are emitted innermost first and apply right to left.
        precedenceTable.put("++", new Integer( 1 ) );
        precedenceTable.put("--", new Integer( 1 ) );
        precedenceTable.put("!", new Integer( 1 ) );
        precedenceTable.put("~", new Integer( 1 ) );
        // Rank 2 binds tighter than addition, so "2 + 3 * 4" becomes "2 3 4 * +": the "*" finds
        // "+" (rank 3) on the stack, does not pop it, and is emitted first at the final flush.
        precedenceTable.put("*", new Integer( 2 ) );
        precedenceTable.put("/", new Integer( 2 ) );
        precedenceTable.put("%", new Integer( 2 ) );
        // Plus and minus share rank 3, and a binary operator of equal rank pops the stacked one,
        // which keeps chains left-associative.
        precedenceTable.put("+", new Integer( 3 ) );
        precedenceTable.put("-", new Integer( 3 ) );
        precedenceTable.put(">>", new Integer( 4 ) );
        precedenceTable.put("RGHT", new Integer( 4 ) );
        precedenceTable.put("<<", new Integer( 4 ) );
        precedenceTable.put("LEFT", new Integer( 4 ) );
        precedenceTable.put(">>>", new Integer( 4 ) );
        precedenceTable.put("ZRGT", new Integer( 4 ) );
        // Relational comparisons (rank 5) bind tighter than equality (rank 6), so "1 < 2 == true"
        // compares 1 and 2 first and then tests the Boolean result.
        precedenceTable.put("<", new Integer( 5 ) );
        precedenceTable.put("LT", new Integer( 5 ) );
        precedenceTable.put("<=", new Integer( 5 ) );
        precedenceTable.put("LTE", new Integer( 5 ) );
        precedenceTable.put(">", new Integer( 5 ) );
        precedenceTable.put("GT", new Integer( 5 ) );
        precedenceTable.put(">=", new Integer( 5 ) );
        precedenceTable.put("GTE", new Integer( 5 ) );
        precedenceTable.put("==", new Integer( 6 ) );
        precedenceTable.put("EQ", new Integer( 6 ) );
        precedenceTable.put("!=", new Integer( 6 ) );
        precedenceTable.put("NE", new Integer( 6 ) );
        // Bitwise and, xor and or take ranks 7, 8 and 9, all looser than comparisons and tighter
        // than the logical operators.
        precedenceTable.put("&", new Integer( 7 ) );
        precedenceTable.put("BAND", new Integer( 7 ) );
        precedenceTable.put("^", new Integer( 8 ) );
        precedenceTable.put("|", new Integer( 9 ) );
        precedenceTable.put("BOR", new Integer( 9 ) );
        precedenceTable.put("&&", new Integer( 10 ) );
        precedenceTable.put("AND", new Integer( 10 ) );
        precedenceTable.put("||", new Integer( 11 ) );
        precedenceTable.put("OR", new Integer( 11 ) );
        // Comma and both parentheses share the loosest rank 12, so every operator stops popping
        // when it meets an open parenthesis on the stack; that is what keeps a parenthesized group
        // or a function argument together.
        precedenceTable.put(",", new Integer( 12 ) );
        precedenceTable.put("(", new Integer( 12 ) );
        precedenceTable.put(")", new Integer( 12 ) );

        // Maps every spelling that evaluate can meet in the RPN list to its integer id; aliases
        // share an id, so ">=" and "GTE" run the same code. Comma and parentheses have no entry
        // because popStack never lets them reach the output.
        functionTable = new HashMap();
        functionTable.put("abs", new Integer( abs ) );
        functionTable.put("acos", new Integer( acos ) );
        functionTable.put("asin", new Integer( asin ) );
        functionTable.put("atan", new Integer( atan ) );
        functionTable.put("atan2", new Integer( atan2 ) );
        functionTable.put("ceil", new Integer( ceil ) );
        functionTable.put("cos", new Integer( cos ) );
        functionTable.put("exp", new Integer( exp ) );
        functionTable.put("floor", new Integer( floor ) );
        functionTable.put("IEEEremainder", new Integer( IEEEremainder ) );
        functionTable.put("log", new Integer( log ) );
        functionTable.put("max", new Integer( max ) );
        functionTable.put("min", new Integer( min ) );
        functionTable.put("pow", new Integer( pow ) );
        functionTable.put("random", new Integer( random ) );
        functionTable.put("rint", new Integer( rint ) );
        functionTable.put("round", new Integer( round ) );
        functionTable.put("sin", new Integer( sin ) );
        functionTable.put("sqrt", new Integer( sqrt ) );
        functionTable.put("tan", new Integer( tan ) );
        functionTable.put("++", new Integer( increment ) );
        functionTable.put("--", new Integer( decrement ) );
        functionTable.put("!", new Integer( negation ) );
        functionTable.put("~", new Integer( invert ) );
        functionTable.put("*", new Integer( multiply ) );
        functionTable.put("/", new Integer( divide ) );
        functionTable.put("%", new Integer( modulo ) );
        functionTable.put("+", new Integer( add ) );
        functionTable.put("-", new Integer( subtract ) );
        // The caret has no word alias; applyFunction treats it as boolean xor or integer xor
        // depending on the operand types.
        functionTable.put("^", new Integer( XOR ) );
        functionTable.put(">>", new Integer( RGHT ) );
        functionTable.put("RGHT", new Integer( RGHT ) );
        functionTable.put("<<", new Integer( LEFT ) );
        functionTable.put("LEFT", new Integer( LEFT ) );
        functionTable.put(">>>", new Integer( ZRGT ) );
        functionTable.put("ZRGT", new Integer( ZRGT ) );
        functionTable.put("<", new Integer( LT ) );
        functionTable.put("LT", new Integer( LT ) );
        functionTable.put("<=", new Integer( LTE ) );
        functionTable.put("LTE", new Integer( LTE ) );
        functionTable.put(">", new Integer( GT ) );
        functionTable.put("GT", new Integer( GT ) );
        functionTable.put(">=", new Integer( GTE ) );
        functionTable.put("GTE", new Integer( GTE ) );
        functionTable.put("==", new Integer( EQ ) );
        functionTable.put("EQ", new Integer( EQ ) );
        functionTable.put("!=", new Integer( NE ) );
        functionTable.put("NE", new Integer( NE ) );
        functionTable.put("&", new Integer( BAND ) );
        functionTable.put("BAND", new Integer( BAND ) );
        functionTable.put("&&", new Integer( AND ) );
        functionTable.put("AND", new Integer( AND ) );
        functionTable.put("|", new Integer( BOR ) );
        functionTable.put("BOR", new Integer( BOR ) );
        functionTable.put("||", new Integer( OR ) );
        functionTable.put("OR", new Integer( OR ) );
        // string functions: no mathematical equivalent,
        //                   but these are used during evaluation.
        functionTable.put("equals", new Integer( equals ) );
        functionTable.put("equalsIgnoreCase", new Integer( equalsIgnoreCase ) );
        functionTable.put("startsWith", new Integer( startsWith ) );
        functionTable.put("endsWith", new Integer( endsWith ) );
        functionTable.put("indexOf", new Integer( indexOf ) );
        functionTable.put("lastIndexOf", new Integer( lastIndexOf ) );
        functionTable.put("contains", new Integer( contains ) );

        // initialize known-ops trie
        trie = new MapTrie();
        // Every operator and function name from the precedence table becomes a trie key, so next
        // can tell operator text from value text one character at a time.
        for ( Iterator i = precedenceTable.keySet().iterator(); i.hasNext(); )
        {
            trie.add( (String) i.next() );
        }

        // add true, false, 'pi' and 'e' to the trie
        trie.add( "pi" );
        trie.add( "e" );
        trie.add( "true" );
        trie.add( "false" );
    }

    // private so this class is NOT instantiated
    private ExpressionHandler()
    {
    }

    // -----------------------------------------------------------
    //  public static methods

    public static String getRpnExpression( List parsedRpn )
    {
        // Joins the items with single spaces using their string forms, so a list holding 3, 4 and
        // "+" gives "3 4 +"; an empty list gives an empty string. The size passed in only sets the
        // buffer's starting capacity.
        StringBuffer sb = new StringBuffer( parsedRpn.size() );
        ListIterator it = parsedRpn.listIterator();
        // The first item is written without a leading space, which is why it is taken before the
        // loop.
        if ( it.hasNext() ) sb.append( it.next() );
        while ( it.hasNext() )
        {
            sb.append( " " );
            sb.append( it.next() );
        }
        return sb.toString();
    }

    public static String getRpnExpression( String infixExpression )
        throws ParseException
    {
        // Parses and renders in one step; a ParseException from infixToRPN passes straight through
        // to the caller.
        List parsedRpn = infixToRPN( infixExpression );
        return getRpnExpression( parsedRpn );
    }

    /**
     * @param  infixExpression  regular, comma-separated formula
     * @return RPN expression as list of Longs, Doubles, Booleans and Strings:
     *         Strings are either quoted string values or operations/methods
     * @throws ParseException;
     */
    public static List infixToRPN( String infixExpression )
        throws ParseException
    {
        // initialize return list
        List parsedRpn = new ArrayList();
        // Holds operators and open parentheses waiting for output; the front of the list is the
        // top of the stack.
        LinkedList opStack = new LinkedList();
        // One call to next can collect value text followed by the operator that ended it, so the
        // value buffer is handled first: for "3+4" the first call yields value "3" and token "+",
        // giving Long 3 in the output before "+" goes to popStack.
        StringBuffer[] s = { new StringBuffer(), new StringBuffer() }; // value, token
        int len = infixExpression.length();

        // last is the previous item seen, used to decide whether a minus is unary; negative
        // carries a pending unary minus forward to the next number, pi or e.
        String next = null;
        Object last = null;
        boolean negative = false;
        // next returns the index of the last character it consumed, or of the whitespace that
        // ended a token, so the loop's increment lands on the first unread character; at the end
        // of input it returns len and the increment ends the loop.
        for ( int pos = 0; pos < len; pos++ )
        {
            // Both buffers are filled by next and cleared below after use, so they are empty at
            // the start of every call.
            pos = next( infixExpression, pos, len, s[ 0 ], s[ 1 ] );
            // equivalent to... val = s[0].toString();
            //                  op = s[1].toString();
            for ( int i = 0; i < s.length; i++ )
            {
                // An empty buffer means next found no value, or no token, this time.
                next = s[ i ].toString();
                if ( next.length() == 0 ) continue;
                s[ i ].setLength( 0 ); // clear buffer

                // skip every unary - operator
                // - the unary operator is always at begin of expression,
                //   after opening paren or after other operators.
                if ( next.equals( "-" ) && ( last == null || ( precedenceTable.containsKey( last ) && !")".equals( last ) ) ) )
                {
                    // "-5 * 2" reads "-" with last null, so negative is set and 5 becomes Long -5;
                    // in "(3)-5" the previous item is ")" so the minus stays binary. Because last
                    // becomes "-", "3 - -2" reads the second minus as unary and yields "3 -2 -";
                    // without the space "--" is matched as one decrement token.
                    negative = true;
                    last = next;
                }
                else if ( next.equals( "(" ) )
                {
                    // simply add paren to the stack (needed for popStack)
                    opStack.addFirst( last = next );
                }
                else if ( next.equals("pi") )
                {
                    // A pending unary minus is consumed here, so "-pi" becomes a single negative
                    // Double rather than an operation.
                    double d = negative ? -Math.PI : Math.PI;
                    negative = false;
                    parsedRpn.add( last = new Double( d ) );
                }
                else if ( next.equals("e") )
                {
                    double d = negative ? -Math.E : Math.E;
                    negative = false;
                    parsedRpn.add( last = new Double( d ) );
                }
                else if ( next.equals("true") )
                {
                    // Only the lowercase spellings are trie keys and arrive here as tokens.
                    parsedRpn.add( last = new Boolean( true ) );
                }
                else if ( next.equals("false") )
                {
                    parsedRpn.add( last = new Boolean( false ) );
                }
                //  string (enclosed in double single quote marks)
                else if ( next.startsWith("''") && next.endsWith("''") )
                {
                    // The quote markers stay on the text: evaluate uses them to tell string values
                    // from operator names, and normalize strips them before the value is pushed.
                    parsedRpn.add( last = next );
                }
                // operator/function...
                //   pull left-hand stack operators with higher priority into rpn;
                //   by pushing a right-hand operator on stack...
                else if ( precedenceTable.containsKey( next ) )
                {
                    // popStack moves stacked operators of tighter or equal binary rank to the
                    // output and then stacks this one, except that ")" and "," are never stacked.
                    popStack( next, parsedRpn, opStack );
                    last = next;
                }
                // boolean
                else if ( next.equalsIgnoreCase("true") || next.equalsIgnoreCase("false") )
                {
                    // Spellings such as "TRUE" are not trie keys, so they arrive as value text and
                    // are caught here; Boolean parses the text ignoring case.
                    parsedRpn.add( last = new Boolean( next ) );
                }
                else // not an operator... then a number...
                {
                    if ( negative )
                    {
                        // The sign is added to the text so the Long or Double parse below produces
                        // the negative number directly.
                        next = "-" + next;
                        negative = false;
                    }
                    // number (long)
                    try
                    {
                        // Long is tried first so "42" stays integral; "4.5" fails as a Long and
                        // becomes Double 4.5, while text such as "abc" fails both parses and
                        // raises ParseException.
                        parsedRpn.add( last = new Long( next ) );
                    }
                    catch ( NumberFormatException nfe1 )
                    {
                        // number (double)
                        try
                        {
                            parsedRpn.add( last = new Double( next ) );
                        }
                        catch ( NumberFormatException nfe2 )
                        {
                            throw new ParseException( "cannot parse "+next );
                        }
                    }
                }
            }
        }
        // pull all remaining operators into rpn
        popStack( null, parsedRpn, opStack );
        
        return parsedRpn;
    }

    // evaluate the expression !
    public static Object evaluate( String infix )
        throws EvaluationException
    {
        // convert to reverse polish notation
        List rpn = null;
        try
        {
            // Parse errors are wrapped so evaluate's callers handle a single exception type.
            rpn = infixToRPN( infix );
        }
        catch ( ParseException ncsae )
        {
            throw new EvaluationException( ncsae );
        }

        // evaluate the postfix expression
        LinkedList stack = new LinkedList();

        Object next = null;
        for ( ListIterator it = rpn.listIterator(); it.hasNext(); )
        {
            next = it.next();
            // Strings without the leading quote marker are operator or function names; quoted
            // strings are values.
            if ( next instanceof String && !( ( (String) next ).startsWith("''") ) )
            {
                // convert operation to integer id of function
                // get the id up front so that lookup errors don't occur in the core logic.
                Integer fn = (Integer) functionTable.get( next );
                // A name missing from functionTable is rejected here, before applyFunction changes
                // the stack.
                if ( fn == null )
                {
                    throw new EvaluationException( "unknown function/operation: "+next );
                }
                // applyFunction pops its operands and pushes one result: for "8 3 -", 8 and then 3
                // are pushed, subtract pops 3 and then 8, and pushes Long 5.
                applyFunction( fn.intValue(), stack );
            }
            else
            {
                // normalize turns quoted text into a plain String and passes Long, Double and
                // Boolean items through unchanged.
                stack.addFirst( normalize( next ) );
            }
        }

        // The top of the stack is the result; an empty expression leaves the stack empty, and
        // getFirst then throws NoSuchElementException.
        return stack.getFirst();
    }



    // -----------------------------------------------------------
    //  helper methods

    private static int next( String expression, int pos, int len,
                             StringBuffer value, StringBuffer token )
        throws ParseException
    {
        // Scans from pos, appending value characters to value and the longest operator match to
        // token, and returns the index the caller's loop increment should step past. m is the trie
        // node reached by the characters matched so far (null means no path is open), and
        // potential holds characters on a trie path that do not yet form a whole key.
        char c;
        Map m = null;
        StringBuffer potential = new StringBuffer();
        while ( pos < len )
        {
            switch ( c = expression.charAt( pos ) )
            {
                // Whitespace ends an operator token that has been started; otherwise it is
                // skipped.
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                {   if ( token.length() > 0 ) return pos; pos++; continue;    } // white space ends an operator, else is skipped
                // A string value must open with two adjacent single quotes; a lone quote, or a
                // quote as the last character, raises ParseException.
                case 0x27: // single quote mark
                {
                    int nextPos = pos + 1;
                    if ( nextPos == len )
                    {
                        throw new ParseException( "stray single quote mark at "+pos );
                    }
                    char next = expression.charAt( nextPos );
                    switch ( next )
                    {
                        case 0x27: // single quote mark (another)
                        {
                            // The opening marker is kept in the value, and text then copies the
                            // content through the closing pair.
                            value.append("''");
                            pos = text( expression, nextPos+1, len, value );
                            // continue restarts the scan at the index text returned, just past the
                            // closing quotes.
                            continue;
                        }
                        default:
                        {
                            throw new ParseException( "stray single quote mark at "+pos );
                        }
                    }
                }
                default:
                {
                    // The first character of a possible token starts from the trie's root; later
                    // characters follow on from the current node.
                    String cStr = c + "";
                    if ( m == null )
                    {
                        m = trie.first( cStr );
                    }
                    else
                    {
                        m = MapTrie.next( cStr, m );
                    }
                    // A null node is treated as meaning that no known token continues with this
                    // character.
                    if ( m == null )  // no further options
                    {
                        // Returning pos - 1 leaves this character unconsumed: the caller's
                        // increment brings pos back to it, and it begins the next call.
                        if ( token.length() > 0 ) // token already found
                        {
                            // use pos-- : push back the not processed operator/operand
                            // end of current token
                            return pos-1;
                        }
                        // no token or potential found
                        if ( potential.length() > 0 ) // but there was a potential
                        {
                            // Characters that began a trie path but led nowhere are value text: in
                            // "cx", "c" begins cos and ceil but "cx" begins nothing, so both
                            // characters go to value; m is now null, so the next character starts
                            // again from the root.
                            value.append( potential.toString() ); // add potential
                            potential.setLength( 0 ); // clear buffer
                        }
                        // next char ain't no operator char,
                        //   and not part of any previous operator potential,
                        //   so it must be a value char...
                        //   append it
                        value.append( cStr );
                    }
                    else if ( MapTrie.isKey( m ) )
                    {
                        // A complete key is moved into token, but scanning goes on so a longer key
                        // can still match: ">" then ">>" then ">>>" each extend token, and the
                        // longest one wins.
                        token.append( potential.toString() ); // add potential
                        token.append( cStr ); // add current char
                        potential.setLength( 0 ); // clear buffer
                    }
                    else // no full operator found yet, 
                    {    // current next char might be part of an operator token
                        // The character is on a trie path without completing a key yet, as "q" is
                        // after "e" on the way to "equals".
                        potential.append( cStr );
                    }
                    // Only characters handled here advance pos; the early return above leaves the
                    // character for the next call.
                    pos++;
                }
            }
        }
        // end of expression reached
        return pos;
    }

    /**
     * Copies characters from pos into value up to and including two adjacent single quotes, and
     * returns the index just after them. seen records whether the previous character was a quote,
     * so only an adjacent pair closes the string: "ab''+1" appends "ab''" and returns the index of
     * "+".
     */
    private static int text( String expression, int pos, int len, StringBuffer value )
    {
        char c;
        boolean seen = false;
        while ( pos < len )
        {
            c = expression.charAt( pos );
            value.append( c );
            switch ( c )
            {
                case 0x27: // single quote mark
                {
                    if ( seen )
                    {
                        // pos + 1 skips the second closing quote that was just appended.
                        return pos+1;
                    }
                    seen = true;
                    break;
                }
                default:
                {
                    // Any other character resets seen, so quotes separated by text do not close
                    // the string.
                    seen = false;
                }
            }
            pos++;
        }
        // Without a closing pair the whole rest is copied and len is returned; the value then
        // lacks its closing marker, and infixToRPN rejects it as unparsable.
        return pos;
    }

    
    
	/**
	 * Shunting-yard step: pops operators whose precedence number is lower, meaning they bind
	 * tighter, or equal for binary operators, into the output before the new token is pushed. A
	 * null token flushes the whole stack at the end of input.
	 */
	private static void popStack( String token, List parsedRpn,
                                  LinkedList opStack )
        throws ParseException
    {
        String top = null;
        int tokenPrecedence = 12; // lowest
        int topPrecedence = 12;  // lowest

        // The final flush moves every stacked operator to the output in stack order.
        if ( token == null )
        {
            try
            {
                while ( true )
                {
                    top = (String) opStack.removeFirst();
                    // An open parenthesis left at the end means no ")" matched it.
                    if ( top.equals( "(" ) ) throw new ParseException( "unmatched parentheses" );
                    parsedRpn.add( top );
                }
            }
            catch ( NoSuchElementException nsee ) { /* end of stack */ }
        }
        else
        {
            // token is always a precedence-table key here, since infixToRPN only calls popStack
            // with such keys.
            tokenPrecedence = ( (Integer) precedenceTable.get( token ) ).intValue();
            try
            {
                while ( true ) 
                {
                    // getFirst throws NoSuchElementException on an empty stack, which ends the
                    // loop through the catch below.
                    top = (String) opStack.getFirst(); 
                    // Every stacked item is an operator, function or "(" from the precedence
                    // table, so this lookup finds a rank.
                    topPrecedence = ( (Integer) precedenceTable.get( top ) ).intValue();
                    // Binary operators (ranks 2 to 11) of equal rank pop too, so "8 - 3 - 2"
                    // becomes "8 3 - 2 -"; prefix operators and functions keep stacking.
                    if ( topPrecedence > tokenPrecedence ) break;
                    if ( topPrecedence == tokenPrecedence && ( tokenPrecedence < 2 || tokenPrecedence > 11 ) ) break;
                    opStack.removeFirst();
                    parsedRpn.add( top ); 
                }
                // For ")" the loop can only stop at "(" (rank 12; ")" and "," are never stacked),
                // which is dropped here: "(1+2)*3" gives "1 2 + 3 *".
                if ( token.equals( ")" ) )
                {
                    opStack.removeFirst(); // remove open paren
                }
            }
            catch ( NoSuchElementException nsee )
            {
                /* end of stack */
                if ( token.equals( ")" ) ) { throw new ParseException( "unmatched parentheses" ); }
                // A comma with no open parenthesis below it empties the stack and ends up here.
                if ( token.equals( "," ) ) { throw new ParseException( "bad parameter syntax" );   }
            }
            // A comma only flushes the current argument down to its "(", so "max(1+2,3)" emits "1
            // 2 + 3 max"; the function name stays stacked until something pops it or the end of
            // input flushes it.
            if ( !token.equals( ")" ) && !token.equals( "," ) ) opStack.addFirst( token );
        }
    }
	
    private static Object normalize( Object next )
        throws EvaluationException
     {
        // These are already the types applyFunction works with and pass through unchanged.
        if ( next instanceof Long || next instanceof Double || next instanceof Boolean )
        {
            return next;
        }
        // Smaller integer types are widened to Long through their text form.
        if ( next instanceof Integer || next instanceof Short || next instanceof Byte )
        {
            // normalize all to longs
            return new Long( next.toString() );
        }
        // Going through text keeps the decimal form: Float 0.1f becomes Double 0.1 rather than the
        // float's exact binary value.
        if ( next instanceof Float )
        {
            // normalize floats to doubles
            return new Double( next.toString() );
        }
        if ( next instanceof Character )
        {
            // normalize Characters to longs
            char c = ( (Character) next ).charValue();
            // Character.digit with radix 36 maps "7" to 7 and "z" to 35, and any character that is
            // not a letter or digit to -1.
            int i = Character.digit( c, 36 );
            return new Long( i );
        }
        if ( next instanceof String )
        {
            String s = (String) next;
            // Removes the two-character markers at each end, so "''abc''" becomes "abc".
            return s.substring( 2, s.length() - 2 );
        }
        // Any other type is rejected rather than pushed.
        throw new EvaluationException(
            next.getClass().getName() + " is not a proper type for an EExpression value" );
     }

    private static void applyFunction( int fnType, LinkedList stack )
        throws EvaluationException
    {
        // o1 is popped first and so is the right-hand or last-written argument, o2 the left or
        // first; the results below are computed as f(second, first) to restore the written order.
        Object o1 = null, o2 = null;
        long l1 = 0, l2 = 0;
        double d1 = 0, d2 = 0;
        boolean b1 = false, b2 = false;
        // dargs marks double arithmetic and bargs boolean arithmetic; when both are false, the
        // long fields hold the operands.
        boolean dargs = false, bargs = false; // both doubles or both booleans => result is double or boolean
        String s1 = null, s2 = null;
        // This first pass pops the operands and checks their types before any result is computed,
        // so a type error throws before a result is pushed.
        switch ( fnType )
        {
            // first argument keeps its numeric type (max, min take a second one below)
            case abs:
            case max:
            case min:
            {
                // abs, max and min keep a Long integral: abs(-3) gives Long 3, while abs(-2.5)
                // gives Double 2.5.
                o1 = stack.removeFirst();
                if ( !( o1 instanceof Number ) ) throw new EvaluationException("function requires numeric values");
                if ( o1 instanceof Long )
                {
                    l1 = ( (Long) o1 ).longValue();
                    // A Long first argument keeps l1. For max and min, the second pass widens
                    // both to double when the other operand is a Double.
                    break;
                }
                else dargs = true;
                // A Number that is not a Long is a Double here, since normalize produces no other
                // numeric type.
                d1 = ( (Double) o1 ).doubleValue();
                break;
            }
            // first argument as real (atan2, pow, IEEEremainder take a second one below)
            case acos:
            case asin:
            case atan:
            case atan2:
            case ceil:
            case cos:
            case exp:
            case floor:
            case IEEEremainder:
            case log:
            case pow:
            case rint:
            case round:
            case sin:
            case sqrt:
            case tan:
            {
                // These functions always work in double, so floor(3) yields Double 3.0 even for a
                // Long input.
                o1 = stack.removeFirst();
                if ( !( o1 instanceof Number ) ) throw new EvaluationException("function requires numeric values");
                if ( o1 instanceof Long ) d1 = ( (Long) o1 ).doubleValue();
                else if ( o1 instanceof Double ) d1 = ( (Double) o1 ).doubleValue();
                break;
            }
            case increment:
            case decrement:
            case invert:
            {
                // Increment, decrement and bit inversion accept only Long operands; a Double or
                // Boolean is rejected.
                o1 = stack.removeFirst();
                if ( !( o1 instanceof Long ) )
                    throw new EvaluationException("function requires integral/byte value");
                l1 = ( (Long) o1 ).longValue();
                break;
            }
            case negation:
            {
                // Negation accepts only a Boolean.
                o1 = stack.removeFirst();
                if ( !( o1 instanceof Boolean ) ) throw new EvaluationException("function requires boolean value");
                b1 = ( (Boolean) o1 ).booleanValue();
                break;
            }
            // functions with two arguments
            case BAND:
            case BOR:
            case modulo:
            case LEFT:
            case RGHT:
            case ZRGT:
            {
                // Bitwise, shift and modulo operators need two Long operands; no Double is
                // converted.
                o1 = stack.removeFirst();
                o2 = stack.removeFirst();
                if ( !( o1 instanceof Long && o2 instanceof Long ) )
                    throw new EvaluationException("function requires integral/byte values");
                l1 = ( (Long) o1 ).longValue();
                l2 = ( (Long) o2 ).longValue();
                break;
            }
            case OR:
            case AND:
            {
                // Both operands are already computed values, so and and or always see both sides;
                // non-Boolean operands are rejected.
                o1 = stack.removeFirst();
                o2 = stack.removeFirst();
                if ( !( o1 instanceof Boolean && o2 instanceof Boolean ) )
                    throw new EvaluationException("function requires boolean values");
                b1 = ( (Boolean) o1 ).booleanValue();
                b2 = ( (Boolean) o2 ).booleanValue();
                break;
            }
            case NE:
            case EQ:
            {
                o1 = stack.removeFirst();
                o2 = stack.removeFirst();
                // A Boolean compares only with a Boolean, and a Long and a Double compare as
                // doubles, so "2 == 2.0" is true; strings are rejected.
                if ( o1 instanceof Boolean )
                {
                    if ( !( o2 instanceof Boolean ) ) throw new EvaluationException("equality requires matching value types");
                    bargs = true;
                    b1 = ( (Boolean) o1 ).booleanValue();
                    b2 = ( (Boolean) o2 ).booleanValue();
                }
                else if ( o1 instanceof Double )
                {
                    d1 = ( (Double) o1 ).doubleValue();
                    if ( o2 instanceof Double ) d2 = ( (Double) o2 ).doubleValue();
                    else if ( o2 instanceof Long ) d2 = ( (Long) o2 ).doubleValue();
                    else throw new EvaluationException("equality requires matching value types");
                    dargs = true;
                }
                else if ( o1 instanceof Long )
                {
                    if ( o2 instanceof Double )
                    {
                        d2 = ( (Double) o2 ).doubleValue();
                        d1 = ( (Long) o1 ).doubleValue();
                        dargs = true;
                    }
                    else if ( o2 instanceof Long )
                    {
                        l1 = ( (Long) o1 ).longValue();
                        l2 = ( (Long) o2 ).longValue();
                    }
                    else
                        throw new EvaluationException("equality requires matching value types");
                }
                else throw new EvaluationException("equality requires matching value types");
                break;
            }
            case LT:
            case GT:
            case LTE:
            case GTE:
            case add:
            case subtract:
            case divide:
            case multiply:
            {
                o1 = stack.removeFirst();
                o2 = stack.removeFirst();
                if ( !( o1 instanceof Number && o2 instanceof Number ) )
                    throw new EvaluationException("function requires numeric values");
                // A single Double operand makes both doubles: "7 / 2" gives Long 3, while "7 /
                // 2.0" gives Double 3.5.
                if ( o1 instanceof Double )
                {
                    d1 = ( (Double) o1 ).doubleValue();
                    if ( o2 instanceof Double ) d2 = ( (Double) o2 ).doubleValue();
                    else d2 = ( (Long) o2 ).doubleValue();
                    dargs = true;
                }
                else
                {
                    if ( o2 instanceof Double )
                    {
                        d2 = ( (Double) o2 ).doubleValue();
                        d1 = ( (Long) o1 ).doubleValue();
                        dargs = true;
                    }
                    else
                    {
                        l1 = ( (Long) o1 ).longValue();
                        l2 = ( (Long) o2 ).longValue();
                    }
                }
                break;
            }
            case XOR:
            {
    	    	o1 = stack.removeFirst();
                o2 = stack.removeFirst();
                // xor takes two Booleans or two Longs; any Double, or a mixed pair, is rejected.
                if ( o1 instanceof Double || o2 instanceof Double )
                    throw new EvaluationException("function does not take real values");
                else
                if ( o1 instanceof Boolean && o2 instanceof Boolean )
                {
                    b1 = ( (Boolean) o1 ).booleanValue();
                    b2 = ( (Boolean) o2 ).booleanValue();
                    bargs = true;
                }
                else
                if ( o1 instanceof Long && o2 instanceof Long )
                {
                    l1 = ( (Long) o1 ).longValue();
                    l2 = ( (Long) o2 ).longValue();
                }
                else
                    throw new EvaluationException("inappropriate paired values for function");
                break;
            }
            // mathematical string methods
            case contains:
            case equals:
            case equalsIgnoreCase:
            case indexOf:
            case lastIndexOf:
            case startsWith:
            case endsWith:
            {
                // s1 is the second argument and s2 the first: startsWith(''ab'', ''abc'') tests
                // "abc".startsWith("ab") and yields true, and indexOf(''b'', ''abc'') yields 1.
                o1 = stack.removeFirst();
                o2 = stack.removeFirst();
                if ( !( o1 instanceof String && o2 instanceof String ) )
                    throw new EvaluationException("function must take a string argument: "+o1+", "+o2);
                s1 = (String) o1;
                s2 = (String) o2;
            }
            default:
        }

        // Second pass: for the two-argument functions read as one-argument above, this pops the
        // first-written argument.
        switch ( fnType )
        {
            // second argument of two-argument functions
            case atan2:
            case pow:
            case IEEEremainder:
            {
                // This operand is the first-written one and becomes d2: pow(2, 3) has d1 = 3 and
                // d2 = 2, and computes 2 to the power 3 = 8.
                o2 = stack.removeFirst();
                if ( !( o2 instanceof Number ) ) throw new EvaluationException("function requires numeric values");
                if ( o2 instanceof Long ) d2 = ( (Long) o2 ).doubleValue();
                else d2 = ( (Double) o2 ).doubleValue();
                break;
            }
            case max:
            case min:
            {
                // If either argument of max or min is a Double, both become doubles: max(2, 3.5)
                // has d1 = 3.5 from the first pass, widens 2 to d2 = 2.0, and yields Double 3.5;
                // max(2, 3) stays Long 3.
                o2 = stack.removeFirst();
                if ( !( o2 instanceof Number ) ) throw new EvaluationException("function requires numeric values");
                if ( o2 instanceof Long )
                {
                    if ( dargs ) d2 = ( (Long) o2 ).doubleValue();
                    else l2 = ( (Long) o2 ).longValue();
                }
                else
                {
                    // The first pass left a Long in l1, so it is copied into d1 before switching
                    // to double arithmetic.
                    if ( !dargs ) d1 = l1;
                    dargs = true;
                    d2 = ( (Double) o2 ).doubleValue();
                }
            }
            default:
        }

        // Long division or modulo by zero throws ArithmeticException, which is wrapped below;
        // double division by zero gives an infinity instead.
        try
        {
            switch ( fnType )
            {
                // functions with one argument
                case abs:
                {
                    // dargs was set only when the operand was a Double, so a Long argument keeps a
                    // Long result.
                    if ( dargs ) stack.addFirst( new Double( Math.abs( d1 ) ) );
                    else stack.addFirst( new Long( Math.abs( l1 ) ) );
                    break;
                }
                case acos: stack.addFirst( new Double( Math.acos( d1 ) ) ); break;
                case AND:
                {
                    stack.addFirst( new Boolean( b2 && b1 ) );
                    break;
                }
                case asin: stack.addFirst( new Double( Math.asin( d1 ) ) ); break;
                case atan: stack.addFirst( new Double( Math.atan( d1 ) ) ); break;
                // The first-written argument (d2) is the y offset and the second (d1) the x
                // offset.
                case atan2: stack.addFirst( new Double( Math.atan2( d2, d1 ) ) ); break;
                case ceil: stack.addFirst( new Double( Math.ceil( d1 ) ) ); break;
                case cos: stack.addFirst( new Double( Math.cos( d1 ) ) ); break;
                case exp: stack.addFirst( new Double( Math.exp( d1 ) ) ); break;
                case floor: stack.addFirst( new Double( Math.floor( d1 ) ) ); break;
                // The first-written argument is the dividend, the second the divisor.
                case IEEEremainder: stack.addFirst( new Double( Math.IEEEremainder( d2, d1 ) ) ); break;
                case log: stack.addFirst( new Double( Math.log( d1 ) ) ); break;
                case max:
                {
                    if ( dargs ) stack.addFirst( new Double( Math.max( d2, d1 ) ) );
                    else stack.addFirst( new Long( Math.max( l2, l1 ) ) );
                    break;
                }
                case min:
                {
                    if ( dargs ) stack.addFirst( new Double( Math.min( d2, d1 ) ) );
                    else stack.addFirst( new Long( Math.min( l2, l1 ) ) );
                    break;
                }
                case negation: stack.addFirst( new Boolean( !b1 ) ); break;
                case OR:
                {
                    stack.addFirst( new Boolean( b2 || b1 ) );
                    break;
                }
                case pow: stack.addFirst( new Double( Math.pow( d2, d1) ) ); break;
                // random pops nothing, so "random()" leaves the stack below it untouched.
                case random: stack.addFirst( new Double( Math.random() ) ); break;
                case rint: stack.addFirst( new Double( Math.rint( d1 ) ) ); break;
                // Math.round returns a long, which is wrapped back into a Double: round(2.5) gives
                // 3.0.
                case round: stack.addFirst( new Double( Math.round( d1 ) ) ); break;
                case sin: stack.addFirst( new Double( Math.sin( d1) ) ); break;
                case sqrt: stack.addFirst( new Double( Math.sqrt( d1 ) ) ); break;
                case tan: stack.addFirst( new Double( Math.tan( d1 ) ) ); break;
                // Only the local copy changes; the result is one more than the operand, and
                // nothing else is updated.
                case increment: stack.addFirst( new Long( ++l1 ) ); break;
                case decrement: stack.addFirst( new Long( --l1 ) ); break;
                case invert: stack.addFirst( new Long( ~l1 ) ); break;
                // functions with two arguments
                case XOR:
                {
                    if ( bargs ) stack.addFirst( new Boolean( b2 ^ b1 ) );
                    else stack.addFirst( new Long( l2 ^ l1 ) );
                    break;
                }
                case add:
                {
                    if ( dargs ) stack.addFirst( new Double( d2 + d1 ) );
                    else stack.addFirst( new Long( l2 + l1 ) );
                    break;
                }
                case subtract:
                {
                    if ( dargs ) stack.addFirst( new Double( d2 - d1 ) );
                    else stack.addFirst( new Long( l2 - l1 ) );
                    break;
                }
                case BAND: stack.addFirst( new Long( l2 & l1 ) ); break;
                case BOR: stack.addFirst( new Long( l2 | l1 ) ); break;
                // The remainder takes the sign of the dividend: -7 % 3 gives -1; a zero divisor
                // throws ArithmeticException.
                case modulo: stack.addFirst( new Long( l2 % l1 ) ); break;
                case divide:
                {
                    // Long division truncates toward zero, so -7 / 2 gives -3.
                    if ( dargs ) stack.addFirst( new Double( d2 / d1 ) );
                    else stack.addFirst( new Long( l2 / l1 ) );
                    break;
                }
                case multiply:
                {
                    if ( dargs ) stack.addFirst( new Double( d2 * d1 ) );
                    else stack.addFirst( new Long( l2 * l1 ) );
                    break;
                }
                case EQ:
                {
                    // bargs comes only from two Booleans; otherwise the numbers are compared as
                    // doubles or as longs, as chosen in the first pass.
                    if ( bargs ) stack.addFirst( new Boolean( b2 == b1 ) );
                    else 
                    {
                        if ( dargs ) stack.addFirst( new Boolean( d2 == d1 ) );
                        else stack.addFirst( new Boolean( l2 == l1 ) );
                    }
                    break;
                }
                case NE:
                {
                    if ( bargs ) stack.addFirst( new Boolean( b2 != b1 ) );
                    else 
                    {
                        if ( dargs ) stack.addFirst( new Boolean( d2 != d1 ) );
                        else stack.addFirst( new Boolean( l2 != l1 ) );
                    }
                    break;
                }
                case GT:
                {
                    if ( dargs ) stack.addFirst( new Boolean( d2 > d1 ) );
                    else stack.addFirst( new Boolean( l2 > l1 ) );
                    break;
                }
                case GTE:
                {
                    if ( dargs ) stack.addFirst( new Boolean( d2 >= d1 ) );
                    else stack.addFirst( new Boolean( l2 >= l1 ) );
                    break;
                }
                case LT:
                {
                    if ( dargs ) stack.addFirst( new Boolean( d2 < d1 ) );
                    else stack.addFirst( new Boolean( l2 < l1 ) );
                    break;
                }
                case LTE:
                {
                    if ( dargs ) stack.addFirst( new Boolean( d2 <= d1 ) );
                    else stack.addFirst( new Boolean( l2 <= l1 ) );
                    break;
                }
                // Java uses only the low six bits of a long shift distance, so 1 << 65 gives 2.
                case LEFT: stack.addFirst( new Long( l2 << l1 ) ); break;
                case RGHT: stack.addFirst( new Long( l2 >> l1 ) ); break;
                case ZRGT: stack.addFirst( new Long( l2 >>> l1 ) ); break;
                case equals:  stack.addFirst( new Boolean( s1.equals(s2) ) ); break;
                case equalsIgnoreCase:  stack.addFirst( new Boolean( s1.equalsIgnoreCase(s2) ) ); break;
                case startsWith: stack.addFirst( new Boolean( s1.startsWith(s2) ) ); break;
                case endsWith: stack.addFirst( new Boolean( s1.endsWith(s2) ) ); break;
                // indexOf and lastIndexOf give -1 when the first argument does not occur in the
                // second, pushed as a Long.
                case indexOf:  stack.addFirst( new Long( s1.indexOf(s2) ) ); break;
                case lastIndexOf: stack.addFirst( new Long( s1.lastIndexOf(s2) ) ); break;
                // contains is computed as indexOf >= 0, giving a Boolean.
                case contains: stack.addFirst( new Boolean( s1.indexOf(s2) >= 0 ) ); break;
                default:
            }
        }
        catch ( ArithmeticException ae )
        {
        	// The ArithmeticException is wrapped so callers of evaluate handle a single exception
        	// type.
        	throw new EvaluationException( ae );
        }

    }
}
