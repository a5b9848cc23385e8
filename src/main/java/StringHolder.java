/**
 * Holds one shared String in a public static field, initially null.
 */
public final class StringHolder
{
    public static String text = null;
}
