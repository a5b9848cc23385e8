/*
 * Builds and draws full-screen menus, wrapped text pages, a title screen with a blinking message,
 * and a flow that records a key for each of seven controls. setState clears all per-screen state,
 * fills the four parallel item vectors or wraps a string into lines through setText, and then runs
 * layout, which sizes the header, footer and visible rows. Softkey texts must be set before layout
 * runs, because they decide the footer height. Each frame handleInput draws the title, renders the
 * map or captures a key, and then calls paint. paint reads navigation keys, may call
 * engine.changeState with an item's or softkey's action, and redraws the screen. onPointerPressed
 * maps a tap to a row, and the two progress methods draw bars from the progress image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Header images are loaded lazily by layout when null; setState state 2 drops them so they are
     * loaded again the next time a screen is laid out.
     */
    private Image logoImage;
    private Image lineImage;
    private Image cursorOffImage;
    private Image cursorOnImage;
    private Image titleImage;
    private Image progressImage;
    /**
     * Text id of the message that handleInput draws over the title image; -1 means no message.
     */
    private int messageId = -1;
    private Engine engine;
    private Controller controller;
    /**
     * Actions passed to engine.changeState when the left or right softkey is pressed; -1 means the
     * softkey does nothing.
     */
    private int leftCommand = -1, rightCommand = -1;
    String title = "RU-4 PvP Free";
    private String bottomLeftText;
    private String bottomRightText;
    /**
     * 0 shows text from textPages and 1 shows the item list; paint dispatches on this value and
     * onPointerPressed reacts only in mode 1.
     */
    private int mode = 0;
    /**
     * itemLabels, itemHints, itemActions and itemColors are parallel: index i in each describes
     * the same row, so addColoredItem must always append to all four together.
     */
    private Vector itemLabels = new Vector();
    private Vector itemHints = new Vector();
    private Vector itemActions = new Vector();
    private Vector itemColors = new Vector();
    /**
     * Wrapped text for non-menu screens; null when the screen shows no text.
     */
    private FontInfo textPages;
    /**
     * scrollTop is the first row drawn, visibleRows how many fit, lastIndex the last valid row
     * index, itemCount the number of rows, and maxScroll the largest allowed scrollTop.
     */
    private int scrollTop, visibleRows, lastIndex, itemCount, maxScroll;
    private int selectedIndex = 0;
    private int headerHeight;
    private int footerHeight;
    private int topOffset;
    /**
     * Set true by setHeader and false by setText; paint uses it to choose between plain text lines
     * and highlighted rows.
     */
    private boolean textMode;
    private int rowPadding = 1;
    private int rowSpacing = 1;
    private int scrollBarWidth = 3;
    private int scrollBarGap = 2;
    public static boolean extraInfoEnabled = true;
    String textTitle, textBody;
    private int statCount = 0;
    /**
     * Key codes for the seven controls, kept in the same order as statKeyMasks, statLabels and
     * statHints, which are indexed together.
     */
    private int[] statValues = new int[7];
    /**
     * Table masks written with each captured key; the order matches loadStats, where index 0 is
     * read with mask 131072 (0x20000) for up, index 1 with 262144 (0x40000) for down, and so on
     * down to 8192 (0x2000) for the right softkey.
     */
    private int[] statKeyMasks = { 0x20000, 0x40000, 0x8000, 0x10000, 0x4000, 0x1000, 0x2000 };
    private int[] statLabels = { Text.STAT_LABEL_0, Text.STAT_LABEL_1, Text.STAT_LABEL_2, Text.STAT_LABEL_3, Text.STAT_LABEL_4, Text.STAT_LABEL_5, Text.STAT_LABEL_6 };
    private int[] statHints = { Text.STAT_HINT_0, Text.STAT_HINT_1, Text.STAT_HINT_2, Text.STAT_HINT_3, Text.STAT_HINT_4, Text.STAT_HINT_5, Text.STAT_HINT_6 };
    /**
     * Key codes that the capture step refuses as bindings.
     */
    private int[] reservedKeys = { 55, 57, 48, 42, 35 };
    /**
     * Last key refused during capture; nonzero makes showStats add the conflict text.
     */
    private int rejectedKey = 0;
    /**
     * Grows by one on each animateProgress call and sets the slide offset of the progress pattern.
     */
    private int animationTick = 0;
    // Label ids of the left soft key, the composing text, the right soft key and the input's first text.
    byte[] keyLabels;

    /**
     * Keeps the engine and caches its controller, which holds the selection labels, account name
     * and server list used by the screens.
     */
    public MenuScreen(Engine engine) {
        this.engine = engine;
        controller = engine.controller;
    }

    public static void noop() {
    }

    // === State configuration ===
    // Sets up menu items/text and layout for the given state.
    public final void setState(int state) {
        // Every screen starts from an empty list, no text, no title and no softkey actions, so
        // values from the previous screen never leak into this one.
        mode = 0;
        textMode = false;
        itemLabels.removeAllElements();
        itemHints.removeAllElements();
        itemActions.removeAllElements();
        itemColors.removeAllElements();
        title = null;
        bottomLeftText = null;  // action text for left softkey
        bottomRightText = null; // action text for right softkey
        textPages = null;
        scrollTop = 0;
        maxScroll = 0;
        leftCommand = -1;
        rightCommand = -1;

        // Each case picks the content for one state; the cases that call setText or setHeader also
        // run layout and so set the row geometry.
        switch (state) {
            case 1:
            case 50:
            case 51:
                // initTitle sets softkeys and an empty text page for the current screen id before
                // the title and progress images load.
                initTitle();
                titleImage = ImageUtil.loadImage("/title.jpg");
                progressImage = ImageUtil
                        .loadImage("/progress.png");
                messageId = Text.LOADING_MESSAGE;
                // State 50 shows text id 0 instead of the loading message.
                if (state == 50)
                    messageId = 0;
                break;

            case 2:
                // Dropping the header and cursor images makes layout load them again later; the
                // loader's data is cleared too, which stops state 4 from building its info page
                // until new data arrives.
                logoImage = null;
                lineImage = null;
                cursorOffImage = null;
                cursorOnImage = null;
                engine.loader.data = null;
                initTitle();
                messageId = Text.CONNECTING_MESSAGE;
                break;

            case 3:
                titleImage = null; // Release title image
                messageId = -1;
                break;

            case 4:
                // The info page is built only when the loader holds data; otherwise the screen
                // stays blank, with messageId unchanged.
                if (engine.loader.data != null) {
                    String text = "";
                    bottomLeftText = Text.text(Text.SELECT_LABEL);
                    bottomRightText = Text.text(Text.OK_LABEL);
                    text += Text.text(Text.INFO_TEXT);
                    if (extraInfoEnabled) {
                        text += Text.text(Text.EXTRA_INFO_TEXT);
                    }
                    text += IoUtil.replaceAll(
                            Text.text(Text.FORMAT_TEXT),
                            "%1", engine.loader.playerName);
                    // The left softkey leads to action 6 and the right to action 9, matching the
                    // Select and OK labels set above before layout ran.
                    setText(text, 6, 9);
                    messageId = -1;
                }
                break;

            case 8: // Selection menu
                showSelectionMenu();
                break;

            case 9:
                // Slot 31 of selectedLabels gets the display name; setState reads that array under
                // the screen id to restore a selection.
                controller.selectedLabels[31] = controller.displayName();
                // An online account name gives a login entry; otherwise register and logout
                // entries are added. GameData.state is written before each of these two items, so
                // after this branch it holds 4, which case 25 tests.
                boolean loggedIn = Engine
                        .isOnline(controller.accountName);
                if (loggedIn) {
                    addItem(Text.text(Text.LOGIN_LABEL), null, 10);
                } else {
                    GameData.state = 3;
                    addItem(Text.text(Text.REGISTER_LABEL), null, 12);
                    GameData.state = 4;
                    addItem(Text.text(Text.LOGOUT_LABEL), null, 11);
                }
                addItem(Text.text(Text.MENU_TITLE), null, 30);
                addItem(Text.text(Text.MAIN_MENU_TITLE), null, 8);
                addItem(Text.text(Text.SETTINGS_LABEL), null, 54);
                if (loggedIn) {
                    addItem(Text.text(Text.PROFILE_LABEL), null, 13);
                }
                addItem(Text.text(Text.EXIT_LABEL), null, 21);
                // When logged in, the right softkey repeats the login action (10); otherwise the
                // screen has no right softkey.
                if (loggedIn) {
                    setHeader(controller.displayName(), Text.text(1), -2,
                            Text.text(Text.LOGIN_LABEL), 10);
                } else {
                    setHeader(controller.displayName(), Text.text(1), -2, null, -1);
                }
                break;

            case 21: // Stats
                // Fills the list with the current binding of each of the seven controls and offers
                // a Next softkey that opens state 22.
                loadStats();
                break;

            case 22: // Capture key for stat
                // The capture restarts at the first control with no refused key pending.
                statCount = 0;
                rejectedKey = 0;
                // Reading and discarding the pending key keeps the press that opened this screen
                // from becoming the first binding.
                engine.input.pollKey(); // discard any pending key
                showStats();
                break;

            case 25:
                // The Select softkey label appears only when GameData.state is 3 or 4; the right
                // softkey always reads OK.
                switch (GameData.state) {
                    case 3:
                    case 4:
                        bottomLeftText = Text.text(Text.SELECT_LABEL);
                        break;
                    default:
                        bottomLeftText = null;
                        break;
                }
                bottomRightText = Text.text(Text.OK_LABEL);
                // textTitle and textBody are fields set elsewhere; they are joined with a blank
                // line between them and wrapped as one page with actions 24 and 9.
                setText(textTitle + "\n\n" + textBody, 24, 9);
                break;

            case 30:
                bottomLeftText = null;
                bottomRightText = Text.text(Text.BACK_LABEL);
                // Only the right softkey has a label and an action (9); the left action is -1.
                setText(Text.text(Text.RETURN_LABEL), -1, 9);
                break;

            case 31: // Server list
                showServerList();
                break;
        }

        // Restore the selection from the label stored for this screen
        try {
            // The label last highlighted on this screen is kept in selectedLabels under the screen
            // id, so returning to a screen puts the cursor back on the same item; any failure here
            // (no entry, index out of range) just leaves the selection at the top.
            int index = indexOfItem(controller.selectedLabels[engine.screenId]);
            if (index != -1) {
                selectedIndex = index;
                keepSelectionVisible();
            }
        } catch (Throwable e) {
        }
    }

    // === Per-frame update ===
    // Draws the title screen or captures key bindings for the given state,
    // then repaints the menu or text when one is shown.
    public final void handleInput(int pressed) {
        // States 2, 50 and 51 draw the title screen and return before paint; state 3 renders the
        // map instead; state 22 captures a key and then falls through to the shared repaint.
        switch (pressed) {
            case 2:
            case 50:
            case 51:
                MapView mapView = engine.mapView;
                // Nothing is drawn unless the map view is idle and lets this frame in; releaseLock
                // then runs in the finally block even if drawing throws.
                if (mapView.isIdle() && mapView.tryEnter(1)) {
                    try {
                        GraphicsUtil.setupGraphics();
                        ClipArea.resetClip();
                        GraphicsUtil.clearArea();

                        // draw title image if loaded (centered)
                        if (titleImage != null) {
                            ClipArea.resetClip();
                            GraphicsUtil.graphics
                                    .drawImage(
                                            titleImage,
                                            (GraphicsUtil.canvasWidth - titleImage
                                                    .getWidth()) / 2,
                                            (GraphicsUtil.screenHeight - titleImage
                                                    .getHeight()) / 2, 0x14);
                        }

                        // draw centered loading message text with blink
                        if (messageId != -1) {
                            String msg = Text.text(messageId);
                            ClipArea.resetClip();
                            int textWidth = GraphicsUtil.graphics
                                    .getFont().stringWidth(msg);
                            GraphicsUtil.graphics
                                    .setColor(0xffffff);
                            // (currentTimeMillis / 100) & 1 moves the message one pixel to the
                            // right every other 100 ms, making it shimmer; for example at 1234 ms
                            // the value 12 is even, so there is no shift.
                            GraphicsUtil.graphics
                                    .drawString(
                                            msg,
                                            (GraphicsUtil.canvasWidth - textWidth)
                                                    / 2
                                                    + (((int) System
                                                            .currentTimeMillis() / 100) & 1),
                                            9, 0x14);
                        }

                        // draw version string at bottom
                        GraphicsUtil.setupGraphics();
                        ClipArea.resetClip();
                        String version = "0.68";
                        Font f = GraphicsUtil.screen.getFont();
                        int lineHeight = f.getHeight();
                        int x = (GraphicsUtil.screenWidth - f.stringWidth(version)) / 2;
                        // Places the version two text lines above the bottom edge; with a 16-pixel
                        // font on a 320-pixel screen that is y = 288.
                        int y = GraphicsUtil.screenHeight
                                - (lineHeight << 1);
                        GraphicsUtil.screen.setColor(0x606030);
                        // Drawing the string at x - 1 and x + 1 in the darker colour and then at x
                        // in the lighter one gives the text a thin outline.
                        GraphicsUtil.screen.drawString(version, x - 1, y,
                                0x14);
                        GraphicsUtil.screen.drawString(version, x + 1, y,
                                0x14);
                        GraphicsUtil.screen.setColor(0x808040);
                        GraphicsUtil.screen.drawString(version, x, y,
                                0x14);
                    } finally {
                        mapView.releaseLock();
                    }
                }
                return; // Skip the common repaint for these states

            case 3:
                // State 3 hands the whole frame to the map view, so no menu is painted.
                engine.mapView.render();
                return;

            case 22: // Capture stat key
                // pollKey returns 0 when no key is waiting, and then this frame only repaints.
                int key = engine.input.pollKey();
                if (key != 0) {
                    // A key listed in reservedKeys is not accepted as a binding; it is held in
                    // rejectedKey so showStats prints the conflict text and the same stat is asked
                    // for again.
                    if (IoUtil.indexOfInt(key, reservedKeys) != -1) {
                        rejectedKey = key;
                        showStats();
                    } else {
                        rejectedKey = 0;
                        // statCount moves to the next control; while it is below 7, showStats
                        // prompts for the next one.
                        statValues[statCount++] = key;
                        if (statCount < statValues.length) {
                            showStats();
                        } else {
                            // Once all seven keys are captured they are merged into the input's
                            // table. The table is a flat int array of pairs, a key code at an even
                            // index followed by its mask, and count is the number of ints in use.
                            StatTable statTable = engine.input;
                            int[] values = statValues;
                            int[] keyMasks = statKeyMasks;
                            int changed = 0;
                            for (int i = 0; i < keyMasks.length; i++) {
                                int mask = keyMasks[i];
                                // Find existing entry with this mask
                                int pos = -1;
                                // Only the odd slots hold masks. A mask at index j belongs to pair
                                // j / 2, whose key code is at (j / 2) << 1; for example, a mask at
                                // j = 5 gives pair 2, with its value at index 4.
                                for (int j = 1; j < statTable.count; j += 2) {
                                    if (statTable.entries[j] == mask) {
                                        pos = j / 2;
                                        break;
                                    }
                                }
                                // A mask not yet in the table is appended as a new pair: the key
                                // code first and then the mask, with count advanced after each
                                // append.
                                if (pos == -1) {
                                    // New entry
                                    statTable.entries = IoUtil
                                            .appendInt(
                                                    values[i],
                                                    statTable.entries,
                                                    statTable.count++,
                                                    0x14);
                                    statTable.entries = IoUtil
                                            .appendInt(
                                                    keyMasks[i],
                                                    statTable.entries,
                                                    statTable.count++,
                                                    0x14);
                                    changed = 1;
                                } else {
                                    // Update existing
                                    int oldVal = (pos == -1) ? 0
                                            : statTable.entries[pos << 1];
                                    // An existing pair is rewritten only when its key code
                                    // differs, so the table is saved only when a binding actually
                                    // changed.
                                    if (oldVal != values[i]) {
                                        statTable.entries[pos << 1] = values[i];
                                        changed = 1;
                                    }
                                }
                            }
                            if (changed != 0) {
                                statTable.save();
                            }
                            // After merging, state 21 reloads the list so it shows the new
                            // bindings.
                            engine.changeState(21);
                        }
                    }
                }
                break;
        }

        // Repaint when text or a menu is shown
        if (textPages != null || mode != 0) {
            // Title and map states return earlier, so this repaint runs only for state 22 and any
            // other state that shows text or a list.
            paint();
        }
    }

    /**
     * Moves scrollTop by the smallest amount that keeps selectedIndex on screen. For example, with
     * 8 visible rows, scrollTop 0 and selection 9, scrollTop becomes min(maxScroll, 2).
     */
    private void keepSelectionVisible() {
        if (selectedIndex < scrollTop) {
            scrollTop = selectedIndex;
        } else if (selectedIndex >= scrollTop + visibleRows) {
            scrollTop = Math.min(maxScroll, selectedIndex - visibleRows + 1);
        }
    }

    /**
     * Items without a colour pass -1, so the 0xFFFFFF and 0xc0c0c0 masks in paint leave the
     * default white and grey.
     */
    private void addItem(String label, String hint, int action) {
        addColoredItem(label, hint, action, -1);
    }

    /**
     * Appends to all four parallel vectors at once so they stay the same length; a null label with
     * a null hint draws as an empty spacer row.
     */
    private void addColoredItem(String label, String hint, int action, int color) {
        itemLabels.addElement(label);
        itemHints.addElement(hint);
        itemActions.addElement(new Integer(action));
        itemColors.addElement(new Integer(color));
    }

    /**
     * Switches the screen to list mode and then runs layout, so the items must be added, and any
     * softkey texts set, before this call.
     */
    private void setHeader(String title, String leftLabel, int leftCmd, String rightLabel, int rightCmd) {
        mode = 1;
        textMode = true;
        this.title = title;
        bottomLeftText = leftLabel;
        bottomRightText = rightLabel;
        leftCommand = leftCmd;
        rightCommand = rightCmd;
        // layout resets selectedIndex and scrollTop to 0, so callers that restore a selection must
        // do so after this call.
        layout();
    }

    private void layout() {
        // The header is the small-font title plus 3 pixels of padding, or 2 pixels without a
        // title, plus the heights of the logo and line images when they load.
        headerHeight = (title != null) ? (GraphicsUtil.smallFont.getHeight() + 3) : 2;
        if (logoImage == null) {
            logoImage = ImageUtil.loadImage("/logo.png");
        }
        if (logoImage != null) {
            headerHeight += logoImage.getHeight();
        }
        if (lineImage == null) {
            lineImage = ImageUtil.loadImage("/line.png");
        }
        if (lineImage != null) {
            headerHeight += lineImage.getHeight();
        }
        if (cursorOffImage == null) {
            cursorOffImage = ImageUtil.loadImage("/a0.png");
        }
        if (cursorOnImage == null) {
            cursorOnImage = ImageUtil.loadImage("/a1.png");
        }
        // Without softkey labels there is no footer, so the list gets that extra height.
        if (bottomLeftText == null && bottomRightText == null) {
            footerHeight = 0;
        } else {
            footerHeight = (GraphicsUtil.defaultFont.getHeight() * 3) / 2;
        }
        int totalHeight = GraphicsUtil.screenHeight;
        selectedIndex = 0;
        scrollTop = 0;
        maxScroll = 0;
        // Each row takes one and a half default-font heights plus padding and spacing. With a
        // 16-pixel font that is 24 + 1 + 1 = 26, so 208 free pixels fit 8 rows.
        int availHeight = totalHeight - footerHeight - headerHeight;
        int rowHeight = ((GraphicsUtil.defaultFont.getHeight() * 3) / 2)
                + rowPadding + rowSpacing;
        visibleRows = availHeight / rowHeight;

        switch (mode) {
            case 1:
                // With 12 items and 8 visible rows, maxScroll is 12 - 8 = 4. An empty list keeps
                // every count at 0.
                int size = itemLabels.size();
                if (size > 0) {
                    itemCount = size;
                    lastIndex = size - 1;
                    maxScroll = Math.max(0, lastIndex + 1 - visibleRows);
                } else {
                    itemCount = lastIndex = 0;
                    maxScroll = Math.max(0, lastIndex - visibleRows);
                }
                break;
        }
        // Half the leftover height goes above the rows, centring the row block between header and
        // footer; for example, 10 spare pixels give an offset of 5.
        topOffset = (GraphicsUtil.canvasHeight - headerHeight - footerHeight - rowHeight
                * visibleRows) / 2;
    }

    /**
     * Wraps text into lines for text mode, measured with the screen font. It runs layout first, so
     * header, footer and softkey labels must already be set, and then replaces the softkey actions
     * layout left in place.
     */
    private void setText(String text, int leftCmd, int rightCmd) {
        textMode = false;
        selectedIndex = 0;
        layout();
        leftCommand = leftCmd;
        rightCommand = rightCmd;
        Font font = GraphicsUtil.screen.getFont();
        font.getHeight();
        int maxLines = 100;
        scrollTop = 0;
        maxScroll = 0;
        int totalHeight = GraphicsUtil.screenHeight;
        int availHeight = totalHeight - footerHeight - headerHeight;
        int rowTotal = ((GraphicsUtil.defaultFont.getHeight() * 3) / 2)
                + rowPadding + rowSpacing;
        // Recomputed with the same formula as layout, so both methods agree on visibleRows.
        visibleRows = availHeight / rowTotal;
        // A null text clears the page and leaves only the header and softkeys on screen.
        if (text != null) {
            textPages = new FontInfo();
            FontInfo fi = textPages;
            // Lines are kept 8 pixels narrower than the screen to leave a margin.
            int maxWidth = GraphicsUtil.screenWidth - 8;
            String src = text;
            fi.text = src;
            // Room for 100 lines; after wrapping both arrays are trimmed to lineCount.
            fi.lineStarts = new short[maxLines];
            fi.lineEnds = new short[maxLines];
            int len = src.length();

            // lineEnd always points at the next newline, or at the text length when there is none,
            // so words are never joined across a newline.
            int lineEnd = src.indexOf('\n');
            if (lineEnd == -1) {
                lineEnd = len;
            }

            // colWidth is the width already used on the current line; 0 means the line has no word
            // yet.
            int colWidth = 0;
            int spaceWidth = font.stringWidth(" ");

            fi.lineStarts[fi.lineCount] = 0;
            fi.lineEnds[fi.lineCount] = 0;

            int pos = 0;
            // Each pass takes one word, from pos up to the next space or line end, and either adds
            // it to the current line or ends the line before it.
            while (pos < len) {
                boolean newLine = false;
                int spacePos = src.indexOf(' ', pos);
                // Kept so that a word pushed to a new line can restore lineEnd if this pass had
                // already moved past the newline.
                int prevLineEnd = lineEnd;

                // A word that reaches the newline (or the end of the text) also ends the line, and
                // lineEnd moves on to the following newline.
                if (spacePos > lineEnd || spacePos == -1) {
                    newLine = true;
                    spacePos = lineEnd;
                    lineEnd = src.indexOf('\n', lineEnd + 1);
                    if (lineEnd == -1) {
                        lineEnd = len;
                    }
                }

                // A zero-width step happens on consecutive spaces or an empty line; nothing is
                // measured, and a newline still closes a line, which gives the blank line that
                // paint draws as a half-height gap.
                if (spacePos > pos) {
                    int wordWidth = font.stringWidth(src.substring(
                            pos, spacePos));
                    // The first word on a line is always accepted, even when it is wider than the
                    // limit, and such a word closes the line at once.
                    if (colWidth == 0) {
                        colWidth = wordWidth;
                        fi.lineEnds[fi.lineCount] = (short) spacePos;
                        newLine |= colWidth >= maxWidth;
                    } else if (colWidth + spaceWidth + wordWidth < maxWidth) {
                        fi.lineEnds[fi.lineCount] = (short) spacePos;
                        colWidth += spaceWidth + wordWidth;
                    } else {
                        // The word does not fit. If this pass had just consumed the newline,
                        // lineEnd goes back so the next pass sees that newline again. spacePos =
                        // pos - 1 ends the line on the space before the word, and the next pass
                        // measures the same word on a fresh line.
                        if (newLine && spacePos == prevLineEnd) {
                            lineEnd = prevLineEnd;
                        }
                        newLine = true;
                        spacePos = pos - 1;
                    }
                }

                // Closes the current line at spacePos and opens the next one at spacePos + 1. For
                // "ab cd" with a narrow limit the first line is 0..2 and the second starts at 3.
                if (newLine) {
                    fi.lineEnds[fi.lineCount] = (short) spacePos;
                    fi.lineCount++;
                    // Both branches skip the single separating character, a space or newline.
                    pos = spacePos + 1;
                    fi.lineStarts[fi.lineCount] = (short) pos;
                    fi.lineEnds[fi.lineCount] = (short) pos;
                    colWidth = 0;
                } else {
                    pos = spacePos + 1;
                }
            }

            // Trims the arrays to the finished lines. The slot opened after the last line is empty
            // and falls away.
            fi.lineStarts = IoUtil.resizeShortArray(fi.lineStarts, fi.lineCount);
            fi.lineEnds = IoUtil.resizeShortArray(fi.lineEnds, fi.lineCount);
            itemCount = textPages.lineCount;
            lastIndex = itemCount - 1;
            maxScroll = Math.max(0, lastIndex + 1 - visibleRows);
        } else {
            // No text leaves a zero-row page, so maxScroll stays 0.
            textPages = null;
            itemCount = lastIndex = 0;
            maxScroll = Math.max(0, lastIndex - visibleRows);
        }
        topOffset = (GraphicsUtil.canvasHeight - headerHeight - footerHeight - rowTotal
                * visibleRows) / 2;
    }

    // === Server list ===
    // Builds the server list from the cached server rows.
    private void showServerList() {
        // serverList is flat, with 9 strings per server; field 0 is tested with Engine.isOnline,
        // fields 4, 5 and 6 decide the hint, and field 7 is the label shown.
        String[] servers = controller.serverList;
        if (servers != null) {
            int count = servers.length / 9;
            for (int i = 0; i < count; i++) {
                int offset = i * 9;
                String serverName = servers[offset];
                String playerCount = servers[offset + 4];
                String status = servers[offset + 5];
                String ping = servers[offset + 6];
                String label = servers[offset + 7];
                int color = -1;
                // Servers whose field 0 passes Engine.isOnline are drawn green: 0x00ff00 when
                // selected and 0x00c000 otherwise, after paint's colour masks.
                if (Engine.isOnline(serverName)) {
                    color = 0xff00ff00;
                }
                // A ping field that is not a decimal number counts as no reply.
                long pingValue;
                try {
                    pingValue = Long.parseLong(ping);
                } catch (NumberFormatException e) {
                    pingValue = -1;
                }
                // The status text is shown only when field 4 is "1" and the ping is between 0 and
                // 299; any other value shows "offline". Every server row leads to action 52.
                if (playerCount.equals("1") && pingValue >= 0
                        && pingValue < 300) {
                    addColoredItem(label, status, 52, color);
                } else {
                    addColoredItem(label, "offline", 52, color);
                }
            }
        }
        // setHeader below replaces both of these labels with its own arguments.
        bottomLeftText = Text.text(Text.SERVER_LABEL);
        bottomRightText = Text.text(Text.ACCOUNT_LABEL);
        // Without an account the left softkey runs action -2; with one it opens the account screen
        // (9). The right softkey always leads to 30.
        if (controller.accountName == null) {
            setHeader(Text.text(Text.MENU_TITLE), Text.text(1), -2,
                    Text.text(Text.SERVER_LABEL), 30);
        } else {
            setHeader(Text.text(Text.MENU_TITLE),
                    Text.text(Text.ACCOUNT_LABEL), 9,
                    Text.text(Text.SERVER_LABEL), 30);
        }
    }

    // === Selection menu ===
    // Lists the main items and selects the current one.
    private void showSelectionMenu() {
        // Each entry of Text.mainItems becomes a row leading to action 53.
        for (int i = 0; i < Text.mainItems.length; i++) {
            addItem(Text.mainItems[i], null, 53);
        }
        if (controller.accountName == null) {
            setHeader(Text.text(Text.MAIN_MENU_TITLE), Text.text(1), -2, null, -1);
        } else {
            setHeader(Text.text(Text.MAIN_MENU_TITLE),
                    Text.text(Text.ACCOUNT_LABEL), 9, null, -1);
        }
        // Moves the cursor to the item whose label matches Text.selectedItem(); this runs after
        // setHeader because layout resets the selection.
        int sel = indexOfItem(Text.selectedItem());
        if (sel != -1) {
            selectedIndex = sel;
            keepSelectionVisible();
        }
    }

    // === Stat capture ===
    // Shows stat capture screen - displays current stat mappings and prompts for next key.
    private void showStats() {
        // The capture screen has no softkey labels, so layout gives it no footer.
        bottomLeftText = null;
        bottomRightText = null;
        title = Text.text(Text.STATS_TITLE);
        String text = "";
        // Lists each control captured so far with its code and key name, in capture order.
        if (statCount > 0) {
            for (int i = 0; i < statCount; i++) {
                text += Text.text(statLabels[i]) + ":  " + statValues[i]
                        + "  '" + MainCanvas.keyName(statValues[i])
                        + "'" + "\n";
            }
            text += "\n";
        }
        // A refused key adds the conflict text, and the prompt below still asks for the same
        // control.
        if (rejectedKey != 0) {
            text += Text.text(Text.CONFLICT_TEXT) + "\n\n";
        }
        GraphicsUtil.useSmallFont();
        // Prompts for the control at statCount, so the caller must keep statCount below 7 when
        // this runs.
        text += Text.text(Text.STATS_HEADER) + " "
                + Text.text(statHints[statCount]);
        GraphicsUtil.useDefaultFont();
        // Both softkey actions are -1, so only a key press moves the capture on.
        setText(text, -1, -1);
        // Scrolls to the end of the page so the newest prompt is visible.
        scrollTop = maxScroll;
    }

    // === Stat loading ===
    // Loads stat key mappings from the stats table and adds them as menu items.
    // Missing entries fall back to the canvas's default key codes.
    private void loadStats() {
        // Each control's code is looked up by its mask; 0 is treated as no binding.
        int leftSoftKey = engine.input.keyCodeFor(4096);
        int rightSoftKey = engine.input.keyCodeFor(8192);
        int fireKey = engine.input.keyCodeFor(16384);
        int leftKey = engine.input.keyCodeFor(32768);
        int rightKey = engine.input.keyCodeFor(65536);
        int upKey = engine.input.keyCodeFor(131072);
        int downKey = engine.input.keyCodeFor(262144);

        // When any of the five direction or fire keys has no binding, defaults from the canvas
        // fill only the missing ones; the two softkeys never get a default.
        if (upKey == 0 || downKey == 0 || leftKey == 0
                || rightKey == 0 || fireKey == 0) {
            Bounds bounds = new Bounds();
            MainCanvas.instance.detectKeyCodes(bounds);
            if (upKey == 0) {
                upKey = bounds.top;
            }
            if (downKey == 0) {
                downKey = bounds.bottom;
            }
            if (leftKey == 0) {
                leftKey = bounds.left;
            }
            if (rightKey == 0) {
                rightKey = bounds.right;
            }
            if (fireKey == 0) {
                fireKey = bounds.fireKey;
            }
        }

        // Stored in the same order as statKeyMasks, so index 0 is up and index 6 is the right
        // softkey.
        statValues[0] = upKey;
        statValues[1] = downKey;
        statValues[2] = leftKey;
        statValues[3] = rightKey;
        statValues[4] = fireKey;
        statValues[5] = leftSoftKey;
        statValues[6] = rightSoftKey;

        // Each row shows the key code as its hint and has action -1.
        for (int i = 0; i < statValues.length; i++) {
            addItem(Text.text(statLabels[i]),
                    statValues[i] + "", -1);
        }
        // The left softkey returns to the account screen (9) and Next starts capture with state
        // 22.
        setHeader(Text.text(Text.STATS_TITLE), Text.text(Text.ACCOUNT_LABEL),
                9, Text.text(Text.NEXT_LABEL), 22);
    }

    /**
     * Matches labels with equals; returns -1 for a missing label or a null argument that matches
     * no label.
     */
    private int indexOfItem(String item) {
        return itemLabels.indexOf(item);
    }

    // === Title/button text setup ===
    // Initializes softkey labels and empty text for the current screen.
    private void initTitle() {
        // Screen 50 gets OK on the left with action 9; screens 1 and 51 get Back with action 9;
        // any other screen has no left softkey. The right softkey always runs action -2.
        if (engine.screenId == 50) {
            bottomLeftText = Text.text(Text.OK_LABEL);
            bottomRightText = Text.text(1);
            setText(null, 9, -2);
        } else if (engine.screenId == 1 || engine.screenId == 50
                || engine.screenId == 51) {
            bottomLeftText = Text.text(Text.BACK_LABEL);
            bottomRightText = Text.text(1);
            setText(null, 9, -2);
        } else {
            bottomLeftText = null;
            bottomRightText = Text.text(1);
            setText(null, -1, -2);
        }
    }

    // === Full-screen menu rendering ===
    // Handles navigation keys, then renders header, items or text and softkey labels.
    private void paint() {
        // Keys are read only when engine.inputLevel is at least 2, and every key check is skipped
        // while bit 0x100000 is set.
        MenuScreen self = this;
        if (engine.inputLevel >= 2) {
            int keys = self.engine.readKeys();
            // Keyboard navigation for menu items
            boolean up = (keys & 0x20004) != 0;
            boolean down = (keys & 0x40100) != 0;
            if ((keys & 0x100000) == 0) {
                if (up && !down) {
                    // In list mode the cursor moves and its label is saved under the screen id so
                    // setState can restore it; on a text page the view scrolls one line instead.
                    if (self.mode == 1 && !self.itemLabels.isEmpty()) {
                        // Navigate up through menu items
                        self.selectedIndex = Math.max(0,
                                self.selectedIndex - 1);
                        self.keepSelectionVisible();
                        self.controller.selectedLabels[self.engine.screenId] = (String) self.itemLabels
                                .elementAt(self.selectedIndex);
                    } else if (self.maxScroll > 0 && self.scrollTop > 0) {
                        // Scroll up in text
                        self.scrollTop = Math.max(0, self.scrollTop - 1);
                    }
                }
                if (!up && down) {
                    if (self.mode == 1 && !self.itemLabels.isEmpty()) {
                        // Navigate down through menu items
                        self.selectedIndex = Math.min(self.lastIndex,
                                self.selectedIndex + 1);
                        self.keepSelectionVisible();
                        self.controller.selectedLabels[self.engine.screenId] = (String) self.itemLabels
                                .elementAt(self.selectedIndex);
                    } else if (self.maxScroll > 0
                            && self.scrollTop < self.maxScroll) {
                        // Scroll down in text
                        self.scrollTop = Math.min(self.maxScroll,
                                self.scrollTop + 1);
                    }
                }
                // Enter/select item
                if ((keys & 0x4020) != 0) {
                    // The selected row's action goes to engine.changeState; on an empty list
                    // elementAt throws and the catch turns the press into a no-op.
                    if (self.mode == 1) {
                        try {
                            self.controller.lastSelected = self.selectedIndex;
                            self.engine
                                    .changeState(((Integer) self.itemActions
                                            .elementAt(self.selectedIndex))
                                            .intValue());
                        } catch (Throwable e) {
                        }
                    } else if (self.textMode) {
                    }
                }

                // Soft keys
                if ((keys & 0x1402) != 0) {
                    // The left softkey is tested first, so when both softkey masks are set only
                    // the left action runs.
                    if (self.leftCommand != -1) {
                        self.engine.changeState(self.leftCommand);
                    }
                } else if ((keys & 0x2808) != 0) {
                    if (self.rightCommand != -1) {
                        self.engine.changeState(self.rightCommand);
                    }
                }
            }
        }

        // Rows here use only one and a half font heights; the padding and spacing are added
        // separately when stepping from row to row.
        Font font = GraphicsUtil.screen.getFont();
        int fontHeight = font.getHeight();
        int rowTotal = (fontHeight * 3) / 2;
        int textBaseline = fontHeight / 4;

        // Clear screen
        GraphicsUtil.setupGraphics();
        ClipArea.resetClip();
        GraphicsUtil.clearArea();

        // Rows stop before they would reach this line, which is one row height above the bottom
        // edge.
        int footerTop = GraphicsUtil.screenHeight - rowTotal - 1;

        // Header image sizes (logo + line)
        int logoWidth = 0, logoHeight = 0;
        if (logoImage != null) {
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
        }
        int lineWidth = 0, lineHeight = 0;
        if (lineImage != null) {
            lineWidth = lineImage.getWidth();
            lineHeight = lineImage.getHeight();
        }

        // Draw logo centered
        ClipArea.resetClip();
        GraphicsUtil.graphics
                .drawImage(logoImage,
                        (GraphicsUtil.canvasWidth - logoWidth) / 2, 0, 0x14); // TOP | LEFT
        int headerY = logoHeight + 1;

        // Tile the decorative line across the screen
        for (int x = 0; x < GraphicsUtil.canvasWidth; x += lineWidth) {
            // Tiles the line image from x = 0 in steps of its width until the canvas width is
            // covered.
            GraphicsUtil.graphics.drawImage(lineImage, x, headerY, 0x14);
        }
        headerY += lineHeight;

        // Draw menu title with background
        if (title != null) {
            int smallFontHeight = GraphicsUtil.smallFont.getHeight();

            // Title background rectangle
            GraphicsUtil.graphics.setColor(0x2a2605);
            GraphicsUtil.fillClippedRect(0, headerY,
                    GraphicsUtil.canvasWidth, smallFontHeight);

            // Title text centered
            GraphicsUtil.useSmallFont();
            GraphicsUtil.graphics.setColor(0xdfe087);
            int textWidth = GraphicsUtil.smallFont.stringWidth(title);
            int textX = (GraphicsUtil.canvasWidth - textWidth) / 2;
            GraphicsUtil.graphics.drawString(title, textX, headerY, 0x14);

            // Separator line under title
            headerY += smallFontHeight;
            GraphicsUtil.graphics.setColor(0xdfe087);
            GraphicsUtil.fillClippedRect(0, headerY,
                    GraphicsUtil.canvasWidth, 1);
        }

        // Start menu items area
        GraphicsUtil.useDefaultFont();
        // List drawing starts at the header height computed by layout, not at the y reached while
        // drawing the header.
        headerY = headerHeight;

        int scrollBarSpace = 0;
        int maxY;
        int rowStep;
        int boxHeight;
        int leftPad;
        int hintWidth;
        int labelY;
        String label;
        int labelColor;
        int hintX;

        // Draw scrollbar if scrollable
        if (self.maxScroll > 0) {
            // labelY is the top of the track and maxY the bottom of the last visible row, so the
            // track covers exactly visibleRows rows.
            labelY = headerY + self.topOffset + self.rowPadding;
            rowStep = rowTotal + self.rowPadding + self.rowSpacing;
            maxY = labelY + self.visibleRows * rowStep
                    - self.rowPadding - self.rowSpacing;
            boxHeight = maxY - labelY;

            // Scrollbar track background
            GraphicsUtil.graphics.setColor(0x454627);
            GraphicsUtil.fillClippedRect(
                    GraphicsUtil.screenWidth - self.scrollBarWidth, labelY,
                    self.scrollBarWidth, boxHeight);

            // Scrollbar thumb (proportional size)
            leftPad = boxHeight * self.visibleRows / (self.lastIndex + 1);
            // leftPad is the thumb height and hintX the thumb top. With a 208-pixel track, 8 of 12
            // rows visible, scrollTop 2 and maxScroll 4: thumb 208 * 8 / 12 = 138 and top labelY +
            // 70 * 2 / 4 = labelY + 35.
            hintX = labelY + (boxHeight - leftPad) * self.scrollTop
                    / self.maxScroll;
            GraphicsUtil.graphics.setColor(0xdfe087);
            GraphicsUtil.fillClippedRect(
                    GraphicsUtil.screenWidth - self.scrollBarWidth, hintX,
                    self.scrollBarWidth, leftPad);

            // Reserve space for scrollbar
            scrollBarSpace += self.scrollBarWidth + self.scrollBarGap;
        }

        // Dispatch by mode
        switch (self.mode) {

            // Here boxHeight holds the row width (the canvas minus scrollbar space), hintX the top
            // of the current row, and hintWidth the step to the next row.
            case 1:
                // --- Menu items with highlighting ---
                boxHeight = GraphicsUtil.canvasWidth - scrollBarSpace;
                hintX = headerY + self.topOffset;

                // The loop stops at the end of the list or when a row would go past footerTop,
                // whichever comes first.
                for (int idx = self.scrollTop, total = self.itemLabels.size(); idx < total
                        && hintX <= footerTop - fontHeight; idx++, hintX += hintWidth) {

                    labelY = hintX + self.rowPadding;
                    label = (String) self.itemLabels.elementAt(idx);
                    String hint = (String) self.itemHints.elementAt(idx);
                    // The colour is masked below, so -1 gives white when selected and 0xc0c0c0
                    // otherwise.
                    labelColor = ((Integer) self.itemColors.elementAt(idx))
                            .intValue();

                    // Empty row
                    if (label == null && hint == null) {
                        // A spacer row advances by less than a normal row, with no spacing.
                        hintWidth = rowTotal + self.rowPadding;
                    } else {
                        // Highlight selected item
                        if (self.selectedIndex == idx) {
                            // The selected row gets a brighter fill and border than the others.
                            GraphicsUtil.graphics.setColor(0x473e0e);
                            GraphicsUtil.fillClippedRect(0,
                                    labelY, boxHeight, rowTotal);

                            GraphicsUtil.graphics.setColor(0xe0e186);
                            GraphicsUtil.drawClippedRect(labelY, boxHeight,
                                    rowTotal);

                            // 0xFFFFFF & colour drops the alpha byte, so 0xff00ff00 draws as
                            // 0x00ff00.
                            GraphicsUtil.graphics.setColor(0xFFFFFF & labelColor);
                        } else {
                            GraphicsUtil.graphics.setColor(0x1b1805);
                            GraphicsUtil.fillClippedRect(0,
                                    labelY, boxHeight, rowTotal);

                            // This colour has seven hex digits; the value is passed to setColor as
                            // written.
                            GraphicsUtil.graphics.setColor(0xe3f3f22);
                            GraphicsUtil.drawClippedRect(labelY, boxHeight,
                                    rowTotal);

                            GraphicsUtil.graphics.setColor(0xc0c0c0 & labelColor);
                        }

                        // Item label (left aligned)
                        if (label != null && label.length() > 0) {
                            GraphicsUtil.graphics
                                    .drawSubstring(label, 0, label.length(), 5,
                                            labelY + textBaseline, 0x14);
                        }

                        // Item hint/value (right aligned)
                        if (hint != null && hint.length() > 0) {
                            // The hint is right-aligned 5 pixels from the row's right edge.
                            hintWidth = font.stringWidth(hint);
                            GraphicsUtil.graphics
                                    .drawSubstring(hint, 0, hint.length(), boxHeight
                                            - 5 - hintWidth, labelY + textBaseline,
                                            0x14);
                        }

                        // Draw cursor for navigable items (no hint)
                        if (hint == null || hint.length() == 0) {
                            // Rows without a hint show the on cursor when selected and the off
                            // cursor otherwise, vertically centred in the row.
                            if (self.selectedIndex == idx) {
                                if (cursorOnImage != null) {
                                    GraphicsUtil.graphics
                                            .drawImage(
                                                    cursorOnImage,
                                                    boxHeight
                                                            - cursorOnImage
                                                                    .getWidth() - 5,
                                                    labelY
                                                            + (rowTotal - cursorOnImage
                                                                    .getHeight()) / 2,
                                                    0x14);
                                }
                            } else if (cursorOffImage != null) {
                                GraphicsUtil.graphics
                                        .drawImage(
                                                cursorOffImage,
                                                boxHeight
                                                        - cursorOffImage
                                                                .getWidth() - 5,
                                                labelY
                                                        + (rowTotal - cursorOffImage
                                                                .getHeight()) / 2,
                                                0x14);
                            }
                        }

                        // A filled row advances by padding, height and spacing, matching the row
                        // size layout used for visibleRows.
                        hintWidth = self.rowPadding + rowTotal + self.rowSpacing;
                    }
                }
                break;

            default:
                // --- Text content (info screens, help pages) ---
                if (!self.textMode) {
                    // Contiguous wrapped text without per-line selection
                    // highlighting
                    ClipArea.resetClip();
                    // Plain pages draw every line in white on the cleared background, full width,
                    // with no row boxes.
                    GraphicsUtil.graphics.setColor(-1);
                    boxHeight = GraphicsUtil.canvasWidth;
                    hintX = headerY + self.topOffset;

                    // Text lines step by one font height plus padding, and blank lines by half a
                    // font height, so spacing is tighter than the row size visibleRows assumes.
                    for (int idx = self.scrollTop, total = self.textPages.lineCount; idx < total
                            && hintX <= footerTop - fontHeight; idx++, hintX += hintWidth) {

                        labelY = hintX + self.rowPadding;
                        int colStart = self.textPages.lineStarts[idx];
                        int colEnd = self.textPages.lineEnds[idx];

                        // A line whose start equals its end is a blank line from a newline and
                        // only adds vertical space.
                        if (colStart < colEnd) {
                            // Draw text line
                            GraphicsUtil.graphics
                                    .drawSubstring(
                                            self.textPages.text,
                                            colStart,
                                            colEnd - colStart,
                                            5,
                                            labelY + textBaseline,
                                            0x14);
                            hintWidth = self.rowPadding + fontHeight;
                        } else {
                            hintWidth = self.rowPadding + fontHeight / 2;
                        }
                    }
                    break;
                }

                // Default text display with row highlighting
                boxHeight = GraphicsUtil.canvasWidth - scrollBarSpace;
                // This branch draws each text line inside a row box, highlighting the line at
                // selectedIndex.
                hintX = headerY + self.topOffset;

                for (int idx = self.scrollTop, total = self.textPages.lineCount; idx < total
                        && hintX <= footerTop - fontHeight; idx++, hintX += hintWidth) {

                    labelY = hintX + self.rowPadding;
                    int colStart = self.textPages.lineStarts[idx];
                    int colEnd = self.textPages.lineEnds[idx];

                    if (colStart < colEnd) {
                        // Highlight selected line
                        if (self.selectedIndex == idx) {
                            GraphicsUtil.graphics.setColor(0x473e0e);
                            GraphicsUtil.fillClippedRect(0,
                                    labelY, boxHeight, rowTotal);

                            GraphicsUtil.graphics.setColor(0xe0e186);
                            GraphicsUtil.drawClippedRect(labelY, boxHeight,
                                    rowTotal);

                            GraphicsUtil.graphics.setColor(0xFFFFFF);
                        } else {
                            GraphicsUtil.graphics.setColor(0x1b1805);
                            GraphicsUtil.fillClippedRect(0,
                                    labelY, boxHeight, rowTotal);

                            GraphicsUtil.graphics.setColor(0xe3f3f22);
                            GraphicsUtil.drawClippedRect(labelY, boxHeight,
                                    rowTotal);

                            GraphicsUtil.graphics.setColor(0xc0c0c0);
                        }

                        // Draw text line
                        GraphicsUtil.graphics
                                .drawSubstring(
                                        self.textPages.text,
                                        colStart,
                                        colEnd - colStart,
                                        5,
                                        labelY + textBaseline, 0x14);

                        // Filled lines step like menu rows; empty lines omit the spacing.
                        hintWidth = self.rowPadding + rowTotal + self.rowSpacing;
                    } else {
                        hintWidth = self.rowPadding + rowTotal;
                    }
                }
                break;
        }

        // Reset text color
        GraphicsUtil.graphics.setColor(0xffffff);

        // Draw bottom softkey labels
        if (self.bottomLeftText != null || self.bottomRightText != null) {
            // Each softkey box is half of the canvas width minus 6, leaving a 6-pixel gap in the
            // middle.
            boxHeight = (GraphicsUtil.canvasWidth - 6) / 2;

            // Softkey button backgrounds
            GraphicsUtil.graphics.setColor(0x2a2605);
            // The fills start one pixel below the footer top, leaving that row for the border
            // drawn next.
            GraphicsUtil.fillClippedRect(0,
                    GraphicsUtil.canvasHeight - footerHeight + 1,
                    boxHeight, footerHeight);
            GraphicsUtil.fillClippedRect(GraphicsUtil.canvasWidth - boxHeight,
                    GraphicsUtil.canvasHeight - footerHeight + 1,
                    boxHeight, footerHeight);

            // Softkey borders
            GraphicsUtil.graphics.setColor(0xdfe087);
            // Each box gets a one-pixel top border and a one-pixel vertical line; the left box's
            // line is at its right edge and the right box's at its left edge.
            GraphicsUtil.fillClippedRect(0,
                    GraphicsUtil.canvasHeight - footerHeight, boxHeight, 1);
            GraphicsUtil.fillClippedRect(boxHeight,
                    GraphicsUtil.canvasHeight - footerHeight, 1, footerHeight);
            GraphicsUtil.fillClippedRect(
                    GraphicsUtil.canvasWidth - boxHeight,
                    GraphicsUtil.canvasHeight - footerHeight, boxHeight, 1);
            GraphicsUtil.fillClippedRect(GraphicsUtil.canvasWidth - boxHeight,
                    GraphicsUtil.canvasHeight - footerHeight, 1, footerHeight);
        }

        // Draw softkey text
        leftPad = GraphicsUtil.canvasHeight - footerHeight
                + (footerHeight - fontHeight) / 2;

        // Labels are inset half a font height from the edges and centred vertically in the footer
        // by leftPad.
        if (self.bottomLeftText != null) {
            GraphicsUtil.graphics.setColor(0xdfe087);
            label = self.bottomLeftText;
            GraphicsUtil.graphics.drawString(label, fontHeight
                    / 2, leftPad, 0x14);
        }

        if (self.bottomRightText != null) {
            label = self.bottomRightText;
            // The right label's x is set from its measured width so it ends half a font height
            // from the right edge.
            hintX = GraphicsUtil.screenWidth - fontHeight / 2
                    - font.stringWidth(label);
            GraphicsUtil.graphics.setColor(0xdfe087);
            GraphicsUtil.graphics.drawString(label, hintX, leftPad,
                    0x14);
        }

    }

    // === Animation methods ===

    // Render animated progress bar (sliding pattern) on the screen graphics
    public final void animateProgress() {
        // Does nothing until setState has loaded the progress image for state 1, 50 or 51.
        if (progressImage != null) {
            int w = progressImage.getWidth();
            int h = progressImage.getHeight();
            int x = (GraphicsUtil.canvasWidth - w) / 2;
            // The clip limits drawing to the bar's own width, so the copies slide inside a fixed
            // window.
            GraphicsUtil.screen.setClip(x, -1, w, h + 2);
            GraphicsUtil.screen.setColor(0);
            // The offset cycles from 0 to w - 1. For w = 40 and tick 45 the offset is 5, so copies
            // are drawn at x + 5 and x - 35 and together fill the window.
            int offset = animationTick++ % w;
            GraphicsUtil.screen.drawImage(progressImage, x + offset, 0, 0x14);
            GraphicsUtil.screen.drawImage(progressImage, x - (w - offset), 0, 0x14);
        }
    }

    // Draw progress bar with value/max at given y position
    public final int drawProgress(int value, int max, int color, int y) {
        // A max of 0 is treated as complete: value and max both become 1, which draws a full bar.
        if (max == 0) {
            max = value = 1;
        }
        // progressImage must already be loaded; its width is the bar width and its height places
        // the bar below y.
        int w = progressImage.getWidth();
        int h = progressImage.getHeight();
        int x = (GraphicsUtil.canvasWidth - w) / 2;
        // The bar starts just below a progress image drawn at y.
        int barY = h + y;

        GraphicsUtil.screen.setClip(0, 0, GraphicsUtil.canvasWidth, GraphicsUtil.canvasHeight);
        GraphicsUtil.screen.setColor(0);
        // A 4-pixel black strip is drawn first, and the coloured fill covers its middle 2 rows.
        GraphicsUtil.screen.fillRect(x, barY, w, 4);

        if (max > 0) {
            // The fill width is proportional: w = 100, value 3 and max 4 give 75 pixels. value is
            // not limited, so it should stay between 0 and max.
            int fillW = w * value / max;
            GraphicsUtil.screen.setColor(color);
            GraphicsUtil.screen.fillRect(x, barY + 1, fillW, 2);
        }
        // Callers can use the returned 4 to place the next item below the bar.
        return 4; // return bar height
    }

    // === Pointer handling ===
    // Handles pointer press for menu item selection
    public final void onPointerPressed(int y) {
        // Uses the same row size as layout, so a tap is mapped to the row drawn at that height.
        int fontHeight = GraphicsUtil.defaultFont.getHeight();
        // The list area starts at the header height plus the centring offset, and bottomY excludes
        // the footer and the matching bottom offset.
        int listTop = headerHeight + topOffset;
        int bottomY = GraphicsUtil.screenHeight - footerHeight - topOffset;

        if (mode == 1 && y >= listTop && y <= bottomY) {
            int rowY = y - listTop;
            int rowTotal = (fontHeight * 3) / 2 + rowPadding + rowSpacing;
            // For example, with listTop 60 and 26-pixel rows, a tap at y = 120 gives row 2, the
            // item at scrollTop + 2.
            int rowIndex = rowY / rowTotal;
            int newIndex = scrollTop + rowIndex;
            // A tap below the last item picks nothing.
            if (newIndex > lastIndex) {
                return;
            }

            if (selectedIndex != newIndex) {
                selectedIndex = newIndex;
            }
            // Passes bit 0x4000, one of the bits paint's select test (0x4020) checks, after moving
            // the cursor to the tapped row.
            engine.press(0x4000);
        }
    }
}
