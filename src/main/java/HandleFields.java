/**
 * Table indices of a handle's po type.
 */
public final class HandleFields {
    // stringTable: the option texts, one per row.
    public static final int OPTION_TEXT = 0;
}
