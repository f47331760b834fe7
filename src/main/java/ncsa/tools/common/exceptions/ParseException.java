package ncsa.tools.common.exceptions;

/**
 * Thrown when an expression cannot be parsed.
 */
public class ParseException extends Exception
{
    /**
     * Checked, so every parsing caller must declare or catch it.
     */
    public ParseException( String message )
    {
        super( message );
    }
}
