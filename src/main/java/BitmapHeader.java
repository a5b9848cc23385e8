/**
 * Reads unsigned header bytes at offsets 0, 5, 6 and 7, giving 0 for a null array, and unpacks
 * pixels stored from byte 9 at the bit width held in byte 8 (2, 4 or 8; any other width gives -1).
 */
public final class BitmapHeader
{
  public static int getFormatCode(byte[] bytesToDecode)
  {
    return bytesToDecode == null ? 0 : bytesToDecode[0] & 0xFF;
  }

  public static int getLayerCount(byte[] bytesToDecode)
  {
    return bytesToDecode == null ? 0 : bytesToDecode[5] & 0xFF;
  }

  public static int getFrameCount(byte[] bytesToDecode)
  {
    return bytesToDecode == null ? 0 : bytesToDecode[6] & 0xFF;
  }

  public static int getTileCount(byte[] bytesToDecode)
  {
    return bytesToDecode == null ? 0 : bytesToDecode[7] & 0xFF;
  }

  public static int getPixelValue(byte[] bytesToDecode, int index)
  {
    if (bytesToDecode[8] == 2)
    {
      // Four pixels per byte, low bits first: index 5 reads byte 10, shifts it right by 2 and
      // masks it to 0..3.
      return bytesToDecode[(9 + (index >> 2))] >>> ((index & 0x3) << 1) & 0x3;
    }
    if (bytesToDecode[8] == 4)
    {
      return bytesToDecode[(9 + (index >> 1))] >>> ((index & 0x1) << 2) & 0xF;
    }
    if (bytesToDecode[8] == 8)
    {
      return bytesToDecode[(index + 9)];
    }

    return -1;
  }
}
