/*
 * Splits a string at commas into trimmed fields and keeps empty ones: "a, b," gives a, b and an
 * empty field, "" gives one empty field, and null gives null.
 */
import java.util.Vector;

public final class StringSplitter
{
  public static String[] split(String string)
  {
    if (string == null)
    {
      return null;
    }

    Vector v = new Vector();
    int i = 0;

    while (i < string.length())
    {
      int comma = string.indexOf(',', i);

      if (comma != -1) v.addElement(string.substring(i, comma).trim());
      else
      {
        v.addElement(string.substring(i).trim());
        // Setting i to -1 keeps the trailing-empty check below from adding a field.
        i = -1;
        break;
      }
      i = comma + 1;
    }
    // A trailing comma yields a final empty element
    if (i == string.length())
    {
      v.addElement("");
    }

    String[] splitString = new String[v.size()];
    for (int idx = 0; idx < splitString.length; idx++)
    {
      splitString[idx] = ((String)v.elementAt(idx));
    }

    return splitString;
  }
}
