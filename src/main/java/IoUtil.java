/*
 * Static helpers for a big-endian binary format and for small device tasks. Prefixed readers take
 * an unsigned short or byte count, then delegate to a fixed-count reader, and writers mirror them,
 * such as writeStringArray for readUtfArrayPrefixed and writeByteString for readByteString. Most
 * stream readers catch any Throwable and pass it to rethrow, so IOExceptions and end-of-stream
 * errors reach callers unchecked and undeclared. The append and resize helpers return new arrays
 * that callers must keep.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class IoUtil {
  /**
   * Counts openConnection calls still inside Connector.open; the finally block restores it even
   * when opening throws.
   */
  public static int openDepth;
  
  static {
    openDepth = 0;
  }
  
  /**
   * Opens read-write with timeout notifications on; any failure reaches the caller
   * unchanged and undeclared.
   */
  public static Connection openConnection(String url) {
    try {
      openDepth++;
      return Connector.open(url, Connector.READ_WRITE, true);
    } catch (Throwable t) {
      throw rethrow(t);
    } finally {
      openDepth--;
    }
  }
  
  /**
   * Fills all len bytes; a stream ending first throws through readFullyCounting, and a negative
   * len throws NegativeArraySizeException.
   */
  public static byte[] readBytes(DataInputStream in, int len) {
    byte[] bytes = new byte[len];
    readFully(in, bytes, null);
    return bytes;
  }
  
  /**
   * Each byte is widened to a short in 0 to 255, so 0xFF reads as 255, not -1.
   */
  public static short[] readUnsignedByteArray(DataInputStream di, int len) throws IOException {
    short[] rc = new short[len];
    for (int i = 0; i < rc.length; i++) {
      rc[i] = ((short)di.readUnsignedByte());
    }
    return rc;
  }
  
  /**
   * Reads an unsigned 16-bit big-endian length, then that many bytes: 00 03 41 42 43 gives the
   * three bytes 41 42 43.
   */
  public static byte[] readShortPrefixedBytes(DataInputStream in) {
    try {
      return readBytes(in, in.readUnsignedShort());
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * One unsigned length byte, so at most 255 bytes follow; a length of 00 yields an empty array.
   */
  public static byte[] readByteLengthBytes(DataInputStream in) throws IOException {
    int len = in.readUnsignedByte();
    return readBytes(in, len);
  }
  
  public static short[] readShortArray(DataInputStream in, int len) {
    try {
      short[] rc = new short[len];
      for (int i = 0; i < rc.length; i++) {
        rc[i] = in.readShort();
      }
      return rc;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  public static short[] readShortArrayPrefixed(DataInputStream in) {
    try {
      return readShortArray(in, in.readUnsignedShort());
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * Consumes 2 + 4n bytes for n elements; a count of 0 gives an empty array.
   */
  public static int[] readIntArrayPrefixed(DataInputStream in) {
    try {
      return readIntArray(in, in.readUnsignedShort());
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  public static int[] readIntArray(DataInputStream in, int len) {
    try {
      int[] arr = new int[len];
      for (int i = 0; i < len; i++) {
        arr[i] = in.readInt();
      }
      return arr;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * Null is written as count 0, so readUtfArrayPrefixed returns an empty array rather than null.
   */
  public static void writeStringArray(DataOutputStream out, String[] arr) throws IOException {
    if (arr == null) {
      out.writeShort(0);
      return;
    }
    out.writeShort(arr.length);
    for (int i = 0; i < arr.length; i++) {
      out.writeUTF(arr[i]);
    }
  }
  
  /**
   * Returns false when the MIDP 2 flag is off or on any failure; phone is passed unchanged to
   * Connector.open as the whole connection address.
   */
  public static boolean sendSms(String phone, String message) {
    if (!MID.midp2Enabled) {
      return false;
    }
    MessageConnection connection = null;
    try {
      connection = (MessageConnection)Connector.open(phone);
      TextMessage textmessage = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
      textmessage.setPayloadText(message);
      connection.send(textmessage);
      connection.close();
      return true;
    } catch (Throwable t) {
      // If Connector.open itself failed, connection is still null and this close throws
      // NullPointerException, which the inner catch absorbs.
      try {
        connection.close();
      } catch (Throwable ignored) {}
    }
    return false;
  }
  
  /**
   * With min <= max the result lies in that range: clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is
   * 0.
   */
  public static int clamp(int x, int min, int max) {
    return x < min ? min : x > max ? max : x;
  }
  
  /**
   * Gives a result in [0, mod) for positive mod: num = -7, mod = 3 becomes 3 - 7 % 3 = 2, and -6
   * becomes 3 - 0 = 3, which the final modulo folds to 0.
   */
  public static int floorMod(int num, int mod) {
    if (num < 0) {
      num = mod - -num % mod;
    }
    return num % mod;
  }
  
  /**
   * Big-endian, high byte first, keeping only the low 16 bits: 0x1234 stores 0x12 then 0x34.
   */
  public static void putShort(int value, byte[] dst, int offset) {
    dst[offset] = ((byte)(value >>> 8));
    dst[(offset + 1)] = ((byte)value);
  }
  
  public static void putInt(int value, byte[] dst, int offset) {
    dst[offset] = ((byte)(value >> 24));
    dst[(offset + 1)] = ((byte)(value >>> 16));
    dst[(offset + 2)] = ((byte)(value >>> 8));
    dst[(offset + 3)] = ((byte)value);
  }
  
  /**
   * Has no offset: always fills dst[0] through dst[7], as getLong reads them.
   */
  public static void putLong(long value, byte[] dst) {
    dst[0] = ((byte)(value >>> 56));
    dst[1] = ((byte)(value >>> 48));
    dst[2] = ((byte)(value >>> 40));
    dst[3] = ((byte)(value >>> 32));
    dst[4] = ((byte)(value >>> 24));
    dst[5] = ((byte)(value >>> 16));
    dst[6] = ((byte)(value >>> 8));
    dst[7] = ((byte)value);
  }
  
  /**
   * Masking each byte with 0xFF stops sign extension, giving 0 to 65535: bytes FF FE read as
   * 65534.
   */
  public static int getUnsignedShort(byte[] buf, int offset) {
    return (buf[offset] & 0xFF) << 8 | buf[(offset + 1)] & 0xFF;
  }
  
  /**
   * Inverse of putInt; the result is negative whenever the first byte is 0x80 or above.
   */
  public static int getInt(byte[] buf, int offset) {
    return (buf[offset] & 0xFF) << 24 | (buf[(offset + 1)] & 0xFF) << 16 | (buf[(offset + 2)] & 0xFF) << 8 | buf[(offset + 3)] & 0xFF;
  }
  
  public static long getLong(byte[] buf) {
    return (buf[0] & 0xFFL) << 56 | (buf[1] & 0xFFL) << 48 | (buf[2] & 0xFFL) << 40 | (buf[3] & 0xFFL) << 32 | (buf[4] & 0xFFL) << 24 | (buf[5] & 0xFFL) << 16 | (buf[6] & 0xFFL) << 8 | buf[7] & 0xFFL;
  }
  
  /**
   * counter may be null; otherwise counter[0] gains the number of bytes read, adding to whatever
   * it already held.
   */
  public static void readFully(InputStream in, byte[] bytes, int[] counter) {
    readFullyCounting(in, bytes, bytes.length, counter);
  }
  
  /**
   * Loops because one read may return fewer bytes than asked; it stops once count bytes are in, or
   * throws when the stream ends first.
   */
  public static void readFullyCounting(InputStream in, byte[] bytes, int count, int[] counter) {
    try {
      Thread ct = Thread.currentThread();
      Thread rt = MainCanvas.renderThread;
      int pos = 0;
      while (pos < count) {
        int read = in.read(bytes, pos, count - pos);
        if (read == -1) {
          throw new Throwable("end stream reached");
        }
        pos += read;
        if (counter != null) {
          counter[0] += read;
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * Length is one unsigned byte, then the bytes are decoded with the platform default encoding.
   */
  public static String readByteString(DataInputStream in) {
    try {
      byte[] bytes = new byte[in.readUnsignedByte()];
      in.readFully(bytes);
      return new String(bytes);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * The 255 limit counts encoded bytes, not characters, so under a multi-byte default encoding a
   * shorter string can be rejected.
   */
  public static void writeByteString(DataOutputStream out, String str) {
    try {
      if (str == null) {
        throw new Throwable("null argument");
      }
      byte[] bytes = str.getBytes();
      if (bytes.length > 255) {
        throw new Throwable("invalid string steps_remained");
      }
      out.writeByte(bytes.length);
      if (str.length() > 0) {
        out.write(bytes);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * One entry per key, never failing per key: a missing property becomes the text "null", and an
   * exception is stored as its toString.
   */
  public static String[] getSystemProperties(String[] keys) {
    String[] ret = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      try {
        ret[i] = ("" + System.getProperty(keys[i]));
      } catch (Throwable t) {
        ret[i] = t.toString();
      }
    }
    return ret;
  }
  
  /**
   * Null gives null and an empty array gives "": {"a","b","c"} with ',' gives "a,b,c", and a null
   * element appears as "null".
   */
  public static String join(String[] strs, char joinChar) {
    if (strs == null) {
      return null;
    }
    String ret = "";
    for (int i = 0; i < strs.length; i++) {
      ret = ret + strs[i];
      if (i != strs.length - 1) {
        ret = ret + joinChar;
      }
    }
    return ret;
  }
  
  /**
   * Pieces are trimmed, and a trailing separator adds an empty last piece: "a, b," with ',' gives
   * {"a", "b", ""}, and "" gives {""}.
   */
  public static String[] split(String str, char splitChar) {
    if (str == null) {
      return null;
    }
    Vector v = new Vector();
    int start = 0;
    while (start < str.length()) {
      int ix = str.indexOf(splitChar, start);
      if (ix == -1) {
        v.addElement(str.substring(start).trim());
        // Setting start to -1 keeps the trailing-empty check below from firing.
        start = -1;
        break;
      }
      v.addElement(str.substring(start, ix).trim());
      start = ix + 1;
    }
    if (start == str.length()) {
      v.addElement("");
    }
    String[] ret = new String[v.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = ((String)v.elementAt(i));
    }
    return ret;
  }
  
  /**
   * Same contract as getSystemProperties, but values come from MID.instance.getAppProperty.
   */
  public static String[] getAppProperties(String[] keys) {
    String[] ret = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      try {
        ret[i] = ("" + MID.instance.getAppProperty(keys[i]));
      } catch (Throwable t) {
        ret[i] = t.toString();
      }
    }
    return ret;
  }
  
  /**
   * Each entry is a supported media content type followed by its protocols, all comma-joined, so
   * types or protocols containing commas cannot be split back apart.
   */
  public static String[] getMediaSupportSummaries() {
    String[] types = RecordStoreRegistry.getContentTypes(null);
    // A null type list is passed back as null, not as an empty array.
    if (types == null) {
      return null;
    }
    String[] rc = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      String type = types[i];
      String[] protocols = RecordStoreRegistry.getProtocols(type);
      // If a type has no protocol list, join returns null and the entry reads "type,null".
      rc[i] = (type + "," + join(protocols, ','));
    }
    return rc;
  }
  
  /**
   * Each string is modified UTF-8 with its own two-byte length, as DataOutputStream.writeUTF
   * writes it.
   */
  public static String[] readUtfArray(DataInputStream in, int count) {
    try {
      String[] ret = new String[count];
      for (int i = 0; i < count; i++) {
        ret[i] = in.readUTF();
      }
      return ret;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  public static String[] readUtfArrayPrefixed(DataInputStream in) {
    try {
      return readUtfArray(in, in.readUnsignedShort());
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  /**
   * Same unsigned 16-bit count as readUtfArrayPrefixed, but each element uses readByteString's
   * one-byte length, so the two formats are not interchangeable.
   */
  public static String[] readStringArray(DataInputStream in) throws IOException {
    int count = in.readUnsignedShort();
    String[] rc = new String[count];
    for (int i = 0; i < count; i++) {
      rc[i] = readByteString(in);
    }
    return rc;
  }
  
  /**
   * A leading '/' makes the name absolute from the resource root. A missing resource gives a null
   * stream, so the first read throws and null is returned; the close in finally then fails and is
   * ignored.
   */
  private static byte[] loadResource(String resourceName) {
    InputStream in = IoUtil.class.getResourceAsStream("/" + resourceName);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(2000);
      int chr;
      while ((chr = in.read()) != -1) {
        out.write(chr);
      }
      return out.toByteArray();
    } catch (Throwable t) {
      return null;
    } finally {
      try {
        in.close();
      } catch (Throwable ignored) {}
    }
  }
  
  /**
   * Accepts only UTF-16 big-endian data that begins with the byte-order mark FE FF; anything else,
   * or a file under two bytes, yields null.
   */
  public static String loadUnicodeResource(String resourceName) {
    byte[] bytes = loadResource(resourceName);
    if (bytes == null) {
      return null;
    }
    try {
      DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes));
      int first = din.read();
      int second = din.read();
      if ((first != 254) || (second != 255)) {
        return null;
      }
      // Counts 16-bit chars after the mark: FE FF 00 41 00 42 gives 6 / 2 - 1 = 2 chars, "AB"; an
      // odd trailing byte is ignored.
      char[] chars = new char[bytes.length / 2 - 1];
      for (int i = 0; i < chars.length; i++) {
        chars[i] = din.readChar();
      }
      return new String(chars);
    } catch (Throwable t) {}
    return null;
  }
  
  /**
   * A new array of 1 + pos + growBy slots receives the old elements below pos, then value at pos.
   * From null with pos 0 and growBy 4, the result has five slots with value in slot 0.
   */
  public static int[] appendInt(int value, int[] arr, int pos, int growBy) {
    int arrayLength = arr == null ? 0 : arr.length;
    // reallocates whenever pos does not lie past the current length
    if (pos <= arrayLength) {
      int[] newArray = new int[1 + pos + growBy];
      if (arrayLength > 0) {
        System.arraycopy(arr, 0, newArray, 0, pos);
      }
      arr = newArray;
    }
    arr[pos] = value;
    return arr;
  }
  
  /**
   * Same as appendInt for shorts; value is narrowed to its low 16 bits.
   */
  public static short[] appendShort(int value, short[] arr, int pos, int growBy) {
    int arrayLength = shortArrayLength(arr);
    if (pos <= arrayLength) {
      short[] newArray = new short[pos + 1 + growBy];
      if (arrayLength > 0) {
        System.arraycopy(arr, 0, newArray, 0, pos);
      }
      arr = newArray;
    }
    arr[pos] = ((short)value);
    return arr;
  }
  
  /**
   * Same scheme for bytes, with a fixed 32 spare slots; value keeps only its low 8 bits.
   */
  public static byte[] appendByte(int value, byte[] arr, int pos) {
    int arrayLength = byteArrayLength(arr);
    if (pos <= arrayLength) {
      byte[] newArray = new byte[pos + 1 + 32];
      if (arrayLength > 0) {
        System.arraycopy(arr, 0, newArray, 0, pos);
      }
      arr = newArray;
    }
    arr[pos] = ((byte)value);
    return arr;
  }
  
  /**
   * Removes the element at src and reinserts it at dst, shifting those between by one: {a,b,c,d}
   * from 0 to 2 becomes {b,c,a,d}.
   */
  public static void moveShort(short[] arr, int src, int dst) {
    if (src == dst) {
      return;
    }
    short tmp = arr[src];
    if (src < dst) {
      System.arraycopy(arr, src + 1, arr, src, dst - src);
    } else {
      System.arraycopy(arr, dst, arr, dst + 1, src - dst);
    }
    arr[dst] = tmp;
  }
  
  public static void moveByte(byte[] arr, int src, int dst) {
    if (src == dst) {
      return;
    }
    byte tmp = arr[src];
    if (src < dst) {
      System.arraycopy(arr, src + 1, arr, src, dst - src);
    } else {
      System.arraycopy(arr, dst, arr, dst + 1, src - dst);
    }
    arr[dst] = tmp;
  }
  
  public static void moveInt(int[] arr, int src, int dst) {
    if (src == dst) {
      return;
    }
    int tmp = arr[src];
    if (src < dst) {
      System.arraycopy(arr, src + 1, arr, src, dst - src);
    } else {
      System.arraycopy(arr, dst, arr, dst + 1, src - dst);
    }
    arr[dst] = tmp;
  }
  
  /**
   * Returns the first matching index, or -1 when absent or arr is null.
   */
  public static int indexOfShort(short element, short[] arr) {
    if (arr == null) {
      return -1;
    }
    for (int pos = 0; pos < arr.length; pos++) {
      if (arr[pos] == element) {
        return pos;
      }
    }
    return -1;
  }
  
  public static int indexOfString(String element, String[] arr) {
    if (arr == null) {
      return -1;
    }
    for (int pos = 0; pos < arr.length; pos++) {
      // Null slots are skipped, and a null element never matches because equals(null) is false.
      if ((arr[pos] != null) && (arr[pos].equals(element))) {
        return pos;
      }
    }
    return -1;
  }
  
  public static int indexOfInt(int element, int[] arr) {
    if (arr == null) {
      return -1;
    }
    for (int pos = 0; pos < arr.length; pos++) {
      if (arr[pos] == element) {
        return pos;
      }
    }
    return -1;
  }
  
  public static short[] resizeShortArray(short[] arr, int len) {
    return resizeShortArrayFill(arr, len, 0);
  }
  
  /**
   * Copies min(old length, len) elements, so shrinking truncates and null counts as empty; new
   * slots take fill: {1,2} to length 4 with fill 9 gives {1,2,9,9}.
   */
  public static short[] resizeShortArrayFill(short[] arr, int len, int fill) {
    short[] newArray = new short[len];
    int arrayLen = arr == null ? 0 : arr.length;
    int count = arrayLen <= len ? arrayLen : len;
    if (count > 0) {
      System.arraycopy(arr, 0, newArray, 0, count);
    }
    for (int i = arrayLen; i < len; i++) {
      newArray[i] = ((short)fill);
    }
    return newArray;
  }
  
  public static byte[] resizeByteArray(byte[] arr, int len) {
    byte[] newArray = new byte[len];
    int arrayLen = arr == null ? 0 : arr.length;
    int count = arrayLen <= len ? arrayLen : len;
    if (count > 0) {
      System.arraycopy(arr, 0, newArray, 0, count);
    }
    for (int i = arrayLen; i < len; i++) {
      newArray[i] = 0;
    }
    return newArray;
  }
  
  public static int[] resizeIntArray(int[] arr, int len) {
    return resizeIntArrayFill(arr, len, 0);
  }
  
  public static int[] resizeIntArrayFill(int[] arr, int len, int fill) {
    int[] newArray = new int[len];
    int arrayLen = arr == null ? 0 : arr.length;
    int count = arrayLen <= len ? arrayLen : len;
    if (count > 0) {
      System.arraycopy(arr, 0, newArray, 0, count);
    }
    for (int i = arrayLen; i < len; i++) {
      newArray[i] = fill;
    }
    return newArray;
  }
  
  public static String[] resizeStringArrayFill(String[] arr, int len, String fill) {
    String[] newArray = new String[len];
    int arrayLen = arr == null ? 0 : arr.length;
    int count = arrayLen <= len ? arrayLen : len;
    if (count > 0) {
      System.arraycopy(arr, 0, newArray, 0, count);
    }
    for (int i = arrayLen; i < len; i++) {
      newArray[i] = fill;
    }
    return newArray;
  }
  
  public static int[] intArrayOf(int a, int b, int c, int d) {
    return new int[] { a, b, c, d };
  }
  
  public static DataInputStream openDataInput(byte[] bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }
  
  public static int stringArrayLength(String[] arr) {
    return arr == null ? 0 : arr.length;
  }
  
  public static int shortArrayLength(short[] arr) {
    return arr == null ? 0 : arr.length;
  }
  
  public static int byteArrayLength(byte[] arr) {
    return arr == null ? 0 : arr.length;
  }
  
  /**
   * rect holds left, top, right, bottom from rectStart, with right and bottom exclusive: for
   * {0,0,10,5}, (9,4) is inside and (10,4) is not.
   */
  public static boolean rectContains(int x, int y, short[] rect, int rectStart) {
    return (x >= rect[(rectStart + 0)]) && (x < rect[(rectStart + 2)]) && (y >= rect[(rectStart + 1)]) && (y < rect[(rectStart + 3)]);
  }
  
  /**
   * Here rect holds x, y, width, height: {2,3,4,5} covers x from 2 to 5 and y from 3 to 7.
   */
  public static boolean rectContainsPoint(int x, int y, short[] rect, int rectStart) {
    int mx = rect[(rectStart + 0)];
    int my = rect[(rectStart + 1)];
    int xe = mx + rect[(rectStart + 2)];
    int ye = my + rect[(rectStart + 3)];
    return (x >= mx) && (x < xe) && (y >= my) && (y < ye);
  }
  
  /**
   * Bits 0 to 9 give digits 0 to 9 and bits 10 to 18 give * # < > X L R U D, in bit order, so
   * 0x403 gives "01*"; higher bits are ignored.
   */
  public static String keyMaskToString(int mask) {
    String rc = "";
    if ((mask & 0x1) != 0) {
      rc += "0";
    }
    if ((mask & 0x2) != 0) {
      rc += "1";
    }
    if ((mask & 0x4) != 0) {
      rc += "2";
    }
    if ((mask & 0x8) != 0) {
      rc += "3";
    }
    if ((mask & 0x10) != 0) {
      rc += "4";
    }
    if ((mask & 0x20) != 0) {
      rc += "5";
    }
    if ((mask & 0x40) != 0) {
      rc += "6";
    }
    if ((mask & 0x80) != 0) {
      rc += "7";
    }
    if ((mask & 0x100) != 0) {
      rc += "8";
    }
    if ((mask & 0x200) != 0) {
      rc += "9";
    }
    if ((mask & 0x400) != 0) {
      rc += "*";
    }
    if ((mask & 0x800) != 0) {
      rc += "#";
    }
    if ((mask & 0x1000) != 0) {
      rc += "<";
    }
    if ((mask & 0x2000) != 0) {
      rc += ">";
    }
    if ((mask & 0x4000) != 0) {
      rc += "X";
    }
    if ((mask & 0x8000) != 0) {
      rc += "L";
    }
    if ((mask & 0x10000) != 0) {
      rc += "R";
    }
    if ((mask & 0x20000) != 0) {
      rc += "U";
    }
    if ((mask & 0x40000) != 0) {
      rc += "D";
    }
    return rc;
  }
  
  /**
   * Null or empty str is returned as is; matches are replaced left to right without overlap, so
   * ("aaa", "aa", "b") gives "ba". search must be non-empty, since an empty match never moves
   * searchStart forward.
   */
  public static String replaceAll(String str, String search, String replacement) {
    if ((str == null) || (str.length() == 0)) {
      return str;
    }
    int searchStart = 0;
    StringBuffer buf = new StringBuffer(str.length() + 1000);
    int searchLen = search.length();
    for (;;) {
      int ix = str.indexOf(search, searchStart);
      if (ix == -1) {
        break;
      }
      buf.append(str.substring(searchStart, ix));
      searchStart = ix + searchLen;
      buf.append(replacement);
    }
    buf.append(str.substring(searchStart));
    return buf.toString();
  }
  
  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // At each call T is inferred as RuntimeException and the cast is erased, so the original
    // Throwable propagates unchanged; the return type lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
