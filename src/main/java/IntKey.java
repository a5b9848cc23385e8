/**
 * Wraps an int as a hash key whose hashCode is the value; equals matches any object whose hashCode
 * equals it.
 */
public final class IntKey
{
    private int value;

    public IntKey(int value)
    {
        this.value = value;
    }

    public final int hashCode()
    {
        return value;
    }

    public final boolean equals(Object other)
    {
        if (value == other.hashCode())
            return true;
        return false;
    }

    public final String toString()
    {
        return new StringBuffer().append("").append(value).toString();
    }
}
