package ncsa.tools.common.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Trie of Strings built from nested Maps: each node maps one-character Strings to the node one
 * character deeper, and a node where an added String ends also holds the end marker.
 */
public class MapTrie
{
    // end marker key; no character key is empty, so it never meets a child
    private final static String END = "";

    private final Map root = new HashMap();

    public void add( String key )
    {
        Map node = root;
        for ( int i = 0; i < key.length(); i++ )
        {
            // Keys are single chars, so a surrogate pair becomes two trie levels.
            String c = key.substring( i, i + 1 );
            Map child = next( c, node );
            if ( child == null )
            {
                child = new HashMap();
                node.put( c, child );
            }
            node = child;
        }
        // An empty key marks the root itself; adding a String twice changes nothing.
        node.put( END, Boolean.TRUE );
    }

    // node reached by the first character c, or null when no added String starts with it
    public Map first( String c )
    {
        return next( c, root );
    }

    // node one character deeper, or null when no added String goes on with c
    public static Map next( String c, Map node )
    {
        // Never pass END: its value is a Boolean, so the cast would fail.
        return (Map) node.get( c );
    }

    // true where a whole added String ends
    public static boolean isKey( Map node )
    {
        return node.containsKey( END );
    }
}
