/**
 * Holds four groups of integer constants assigned once by a static initializer. Each group's FIRST
 * is 2 and its counter starts at 3; later members take the counter and advance it. KIND gives 2,
 * 3, 4 and SIZE gives 2, 3, 4, 5. TYPE skips 3: its counter is raised to 4 before TYPE_SECOND,
 * giving 2, 4, 5. LEVEL gives 2 through 5 for FIRST to FOURTH, and LEVEL_LAST reads the counter
 * without advancing it, so it is 6, one past FOURTH. Values repeat across groups.
 */
public final class ModeCodes
{
    private static int typeCounter;
    public static final int TYPE_FIRST;
    public static final int TYPE_SECOND;
    public static final int TYPE_THIRD;
    private static int kindCounter;
    public static final int KIND_FIRST;
    public static final int KIND_SECOND;
    public static final int KIND_THIRD;
    private static int sizeCounter;
    public static final int SIZE_FIRST;
    public static final int SIZE_SECOND;
    public static final int SIZE_THIRD;
    public static final int SIZE_FOURTH;
    private static int levelCounter;
    public static final int LEVEL_FIRST;
    public static final int LEVEL_SECOND;
    public static final int LEVEL_THIRD;
    public static final int LEVEL_FOURTH;
    public static final int LEVEL_LAST;

    static {
        typeCounter = 0;

        typeCounter = 1;

        typeCounter = 2;

        typeCounter = 2 + 1;
        TYPE_FIRST = 2;

        int typeNext = typeCounter + 1;
        typeCounter = typeNext;
        typeCounter = typeNext + 1;
        TYPE_SECOND = typeNext;

        TYPE_THIRD = typeCounter++;

        int typeEnd = typeCounter;
        kindCounter = 0;

        kindCounter = 1;

        kindCounter = 2;

        kindCounter = 2 + 1;
        KIND_FIRST = 2;

        KIND_SECOND = kindCounter++;

        KIND_THIRD = kindCounter++;

        int kindEnd = kindCounter;
        sizeCounter = 0;
        
        sizeCounter = 1;

        sizeCounter = 2;

        sizeCounter = 2 + 1;
        SIZE_FIRST = 2;

        SIZE_SECOND = sizeCounter++;

        SIZE_THIRD = sizeCounter++;

        SIZE_FOURTH = sizeCounter++;

        int sizeEnd = sizeCounter;
        levelCounter = 0;

        levelCounter = 1;

        levelCounter = 2;

        levelCounter = 2 + 1;
        LEVEL_FIRST = 2;

        LEVEL_SECOND = levelCounter++;

        LEVEL_THIRD = levelCounter++;

        LEVEL_FOURTH = levelCounter++;

        LEVEL_LAST = levelCounter;

    }
}
