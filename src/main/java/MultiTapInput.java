/**
 * Multi-tap text entry: repeated presses of one key within DirectionTables.multiTapTimeout cycle
 * through that key's characters, and a pause or a different key commits the pending one.
 */
public final class MultiTapInput
{
  public static String[] keyLabels = null;

  /**
   * For each key, the key codes that pick a string of keyChars by position; a null entry makes
   * pressKey accept characters directly instead of cycling.
   */
  public static short[][] keyCharIndexes = null;

  public static String[][] keyChars = null;

  /**
   * Stays -1 until a key is chosen; getKeyLabel and pressKey then fall back to key 0.
   */
  private int keyIndex;

  private short[] charIndexes;

  private String[] currentChars;

  /**
   * charIndex is the keyChars string being cycled and charPos the position in it; both are -1 when
   * nothing is pending.
   */
  private int charIndex;

  private int charPos;

  private long lastPressTime;

  private int cursor;

  private StringBuffer buffer = new StringBuffer();

  private char pendingChar;

  private int maxLength = 50;

  public MultiTapInput()
  {
    setKeyIndex(-1);
    clear();
  }

  public final int getKeyIndex()
  {
    return keyIndex;
  }

  public final String getKeyLabel()
  {
    if (keyIndex == -1)
    {
      // Choosing key 0 on first use also wipes any text entered so far.
      selectFirstKey();
      clear();
    }
    return keyLabels[keyIndex];
  }

  public final synchronized void backspace()
  {
    commitPending(true);
    if (buffer.length() > 0)
    {
      // Because the pending character is committed first, the deleted character is the last one in
      // the buffer, wherever the cursor is.
      cursor--;
      buffer.setLength(buffer.length() - 1);
    }
  }

  public final int getCharPos()
  {
    return charPos;
  }

  public final synchronized String getCurrentChars()
  {
    return pendingChar != '\0' ? currentChars[charIndex] : "";
  }

  private synchronized void setKeyIndex(int keyIndex)
  {
    this.keyIndex = keyIndex;
    if (keyIndex == -1)
    {
      this.charIndexes = null;
      this.currentChars = null;
    }
    else
    {
      this.charIndexes = keyCharIndexes[keyIndex];
      this.currentChars = keyChars[keyIndex];
    }
  }

  public final synchronized void selectFirstKey()
  {
    setKeyIndex(0);
  }

  public final synchronized void prevKey()
  {
    // Wraps around: with 3 keys, key 0 goes to 2, and from -1 it goes to 1.
    setKeyIndex((keyIndex - 1 + keyChars.length) % keyChars.length);
  }

  public final synchronized void nextKey()
  {
    setKeyIndex((keyIndex + 1) % keyChars.length);
  }

  public final synchronized void clear()
  {
    reset("", buffer == null ? 10 : buffer.length());
  }

  private synchronized void reset(String text, int capacity)
  {
    this.charIndex = (this.charPos = -1);
    this.cursor = 0;
    this.lastPressTime = 0L;
    this.pendingChar = '\0';
    this.buffer.setLength(0);
    this.buffer.ensureCapacity(capacity);
    this.buffer.append(text);
  }

  private synchronized void commitPending(boolean force)
  {
    // Unless forced, a pending character is committed only after the multi-tap timeout has passed
    // since the last press.
    if (pendingChar != '\0')
    {
      int elapsed = (int)(System.currentTimeMillis() - lastPressTime);
      if ((force) || (elapsed > DirectionTables.multiTapTimeout))
      {
        // The character is inserted at the cursor only when the cursor is before the
        // second-to-last position; otherwise it goes to the end.
        if (this.cursor < this.buffer.length() - 1)
        {
          this.buffer.insert(this.cursor, this.pendingChar);
        }
        else
        {
          this.buffer.append(this.pendingChar);
        }
        this.cursor += 1;
        this.pendingChar = '\0';
        // Clearing the cycle state makes the next press of the same key start a new character.
        this.charIndex = (this.charPos = -1);
      }
    }
  }

  public final void commit()
  {
    commitPending(true);
  }

  public final synchronized String getText()
  {
    // Within the timeout, the pending character is shown at the end of the text without being
    // committed.
    commitPending(false);
    return this.buffer.toString() + (this.pendingChar == 0 ?
        "" : "" + this.pendingChar);
  }

  public final synchronized void setText(String text)
  {
    commitPending(true);
    this.buffer.setLength(0);
    this.buffer.append(text);
    this.cursor = text.length();
  }

  public final synchronized void append(String text)
  {
    commitPending(true);
    this.buffer.append(text);
    this.cursor += text.length();
  }

  /**
   * maxLength counts cursor moves, so text set through setText or append can already exceed it.
   */
  public final synchronized void pressKey(int keyCode)
  {
    if (this.cursor >= this.maxLength)
    {
      return;
    }
    // Before any key is chosen, the first one is taken, as getKeyLabel does.
    if (this.keyIndex == -1)
    {
      selectFirstKey();
    }
    // No key mapping: accept the character directly if it is allowed
    if (this.charIndexes == null)
    {
      commitPending(true);
      this.pendingChar = 0;
      this.charIndex = (this.charPos = -1);
      String allowed = this.currentChars[0];
      char c = (char)keyCode;
      if (allowed.indexOf(c) != -1)
      {
        this.buffer.append(c);
        this.cursor += 1;
        return;
      }
      // currentChars[1] holds inclusive ranges as character pairs, so "azAZ" accepts a to z and A
      // to Z; an odd final character is ignored.
      allowed = this.currentChars[1];

      int i = allowed.length() - 1;
      for (int k = 0; k < i; k += 2)
      {
        if (c < allowed.charAt(k) || c > allowed.charAt(k + 1))
        {
          continue;
        }

        this.buffer.append(c);
        this.cursor += 1;
        return;
      }

      return;
    }
    long tickCount = System.currentTimeMillis();
    int elapsed = (int)(tickCount - this.lastPressTime);
    // Same key pressed again quickly: cycle through its characters
    if ((this.charIndex != -1) && (this.charIndexes[this.charIndex] == keyCode) &&
        (elapsed <= DirectionTables.multiTapTimeout))
    {
      // With "abc", quick repeated presses give a, b, c, then a again.
      if (this.charPos < this.currentChars[this.charIndex].length() - 1)
        this.charPos += 1;
      else
        this.charPos = 0;
    }
    else
    {
      commitPending(true);

      this.charPos = -1;
      // When the lookup gives -1, the press only commits what was pending.
      this.charIndex = IoUtil.indexOfShort((short)keyCode, this.charIndexes);

      if (this.charIndex != -1)
        this.charPos = Math.min(0, this.currentChars[this.charIndex].length() - 1);

    }

    if ((this.charIndex != -1) && (this.charPos != -1))
    {
      this.pendingChar = this.currentChars[this.charIndex].charAt(this.charPos);
    }

    // A key with a single character has nothing to cycle through, so it is committed at once.
    if (getCurrentChars().length() == 1)
    {
      commitPending(true);
    }

    // The time is recorded even after a commit, so the next press is timed against this one.
    this.lastPressTime = tickCount;
  }
}
