import ncsa.tools.common.expression.ExpressionHandler;

// Prints the RPN form of the expression given as the first argument, then its value.
public class Example
{
    public static void main( String[] args ) throws Exception
    {
        // With no argument, args[0] throws before anything is printed.
        System.out.println( ExpressionHandler.getRpnExpression( args[0] ) );
        System.out.println( ExpressionHandler.evaluate( args[0] ) );
    }
}
