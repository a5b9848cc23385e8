/**
 * Account data shared by the forms, the menus and the session: what the player typed last and
 * which account step the menus are on.
 */
public final class GameData {
    // 1 at start, 2 registering, 4 logging in, 5 changing the nickname.
    public static int mode;
    public static int selected;
    // The account step the last built menu offers: 3 register, 4 log in.
    public static int state;
    /**
     * name, address and secondName prefill forms 13, 14 and 19.
     */
    public static String name;
    public static String address;
    /**
     * Password forms 15 and 26 always open empty.
     */
    public static String password;
    public static String secondName;
}
