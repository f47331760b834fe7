package ncsa.tools.common.resolvable.exceptions;

/**
 * Thrown when an expression cannot be evaluated.
 */
public class EvaluationException extends Exception
{
    public EvaluationException( String message )
    {
        super( message );
    }

    /**
     * Keeps the lower-level failure reachable through getCause().
     */
    public EvaluationException( Throwable cause )
    {
        super( cause );
    }
}
