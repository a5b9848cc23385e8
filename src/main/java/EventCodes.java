/**
 * Defines five groups of integer codes that a static initializer fills in when the class loads.
 * Each group's counter is stepped up to 3 and its BASE constant is set to 2. Each following
 * constant takes the counter and advances it, so members number up from 3 within their group:
 * GROUP0 runs ONE=3 through SIX=8, GROUP1 has ONE=3 and TWO=4, GROUP3 has ONE=3 through THREE=5,
 * and GROUP2 and GROUP4 hold only BASE=2. Values repeat across groups, so a code names a member
 * only together with its group.
 */
public final class EventCodes
{
    private static int firstCounter;
    public static final int GROUP0_BASE;
    public static final int GROUP0_ONE;
    public static final int GROUP0_TWO;
    public static final int GROUP0_THREE;
    public static final int GROUP0_FOUR;
    public static final int GROUP0_FIVE;
    public static final int GROUP0_SIX;
    private static int secondCounter;
    public static final int GROUP1_BASE;
    public static final int GROUP1_ONE;
    public static final int GROUP1_TWO;
    public static final int GROUP2_BASE;
    private static int thirdCounter;
    public static final int GROUP3_BASE;
    private static int fourthCounter;
    public static final int GROUP3_ONE;
    public static final int GROUP3_TWO;
    public static final int GROUP3_THREE;
    public static final int GROUP4_BASE;
    private static int fifthCounter;

    static {
        firstCounter = 0;
        firstCounter = 1;
        firstCounter = 2;
        firstCounter = 2 + 1;
        GROUP0_BASE = 2;
        GROUP0_ONE = firstCounter++;

        GROUP0_TWO = firstCounter++;

        GROUP0_THREE = firstCounter++;

        GROUP0_FOUR = firstCounter++;

        GROUP0_FIVE = firstCounter++;

        GROUP0_SIX = firstCounter++;

        int firstEnd = firstCounter;
        secondCounter = 0;
        secondCounter = 1;
        secondCounter = 2;
        secondCounter = 2 + 1;
        GROUP1_BASE = 2;
        GROUP1_ONE = secondCounter++;

        GROUP1_TWO = secondCounter++;

        int secondEnd = secondCounter;
        thirdCounter = 0;
        thirdCounter = 1;
        thirdCounter = 2;
        thirdCounter = 2 + 1;
        GROUP2_BASE = 2;
        thirdCounter++;
        fourthCounter = 0;
        fourthCounter = 1;
        fourthCounter = 2;
        fourthCounter = 2 + 1;
        GROUP3_BASE = 2;
        GROUP3_ONE = fourthCounter++;

        GROUP3_TWO = fourthCounter++;

        GROUP3_THREE = fourthCounter++;

        int fourthEnd = fourthCounter;
        fifthCounter = 0;
        fifthCounter = 1;
        fifthCounter = 2;
        fifthCounter = 2 + 1;
        GROUP4_BASE = 2;
        int fifthEnd = fifthCounter;
    }
}
