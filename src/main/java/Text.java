/**
 * The program's strings: line n of the UTF-16 resource /text.txt is text n, and a "\n" in a line
 * stands for a line break.
 */
public final class Text {
    public static final int LOADING_MESSAGE = 2;
    public static final int CONNECTING_MESSAGE = 3;
    public static final int SELECT_LABEL = 4;
    public static final int OK_LABEL = 5;
    public static final int INFO_TEXT = 6;
    public static final int EXTRA_INFO_TEXT = 7;
    public static final int FORMAT_TEXT = 8;
    public static final int LOGIN_LABEL = 9;
    public static final int REGISTER_LABEL = 10;
    public static final int LOGOUT_LABEL = 11;
    public static final int MENU_TITLE = 12;
    public static final int MAIN_MENU_TITLE = 13;
    public static final int SETTINGS_LABEL = 14;
    public static final int PROFILE_LABEL = 15;
    public static final int EXIT_LABEL = 16;
    public static final int BACK_LABEL = 17;
    public static final int RETURN_LABEL = 18;
    public static final int SERVER_LABEL = 19;
    public static final int ACCOUNT_LABEL = 20;
    public static final int STATS_TITLE = 21;
    public static final int CONFLICT_TEXT = 22;
    public static final int STATS_HEADER = 23;
    public static final int NEXT_LABEL = 24;
    /**
     * The seven labels and the seven hints run consecutively, so label k is STAT_LABEL_0 + k and
     * its hint is STAT_HINT_0 + k, seven ids further on.
     */
    public static final int STAT_LABEL_0 = 25;
    public static final int STAT_LABEL_1 = 26;
    public static final int STAT_LABEL_2 = 27;
    public static final int STAT_LABEL_3 = 28;
    public static final int STAT_LABEL_4 = 29;
    public static final int STAT_LABEL_5 = 30;
    public static final int STAT_LABEL_6 = 31;
    public static final int STAT_HINT_0 = 32;
    public static final int STAT_HINT_1 = 33;
    public static final int STAT_HINT_2 = 34;
    public static final int STAT_HINT_3 = 35;
    public static final int STAT_HINT_4 = 36;
    public static final int STAT_HINT_5 = 37;
    public static final int STAT_HINT_6 = 38;
    // Comma-separated items of the selection menu (state 8).
    public static final int MAIN_ITEMS = 39;
    // Titles of the forms of states 13, 14, 15, 19 and 26.
    public static final int NICKNAME_FORM = 40;
    public static final int ADDRESS_FORM = 41;
    public static final int PASSWORD_FORM = 42;
    public static final int SECOND_NAME_FORM = 43;
    public static final int LOGIN_PASSWORD_FORM = 44;

    /**
     * Empty until load succeeds, so text(id) before then, or with the resource absent, throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] lines = new String[0];
    public static String[] mainItems = new String[0];
    // Index of the chosen main item.
    public static int selected = 0;

    /**
     * Carriage returns are removed before splitting, so CRLF and LF files give the same lines;
     * escapes are expanded only after the split, so the text a\nb followed by CRLF and c gives two
     * lines, the first holding a real break.
     */
    public static void load() {
        String all = IoUtil.loadUnicodeResource("text.txt");
        if (all != null) {
            lines = IoUtil.split(IoUtil.replaceAll(all, "\r", ""), '\n');
            for (int i = 0; i < lines.length; i++) {
                lines[i] = IoUtil.replaceAll(lines[i], "\\n", "\n");
            }
            mainItems = StringSplitter.split(text(MAIN_ITEMS));
        }
    }

    public static String text(int id) {
        return lines[id];
    }

    public static String selectedItem() {
        // An index at or past the end of mainItems, including any index while it is empty, yields
        // null.
        return selected < mainItems.length ? mainItems[selected] : null;
    }
}
