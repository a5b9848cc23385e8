/**
 * Continues a standard Adler-32 checksum over len bytes from index: the low 16 bits hold the byte
 * sum s1, the high 16 bits the sum of sums s2.
 */
final class Adler32Checksum {
  static long updateAdler32(long adler, byte[] buf, int index, int len) {
    // A null buffer yields 1, the Adler-32 starting value.
    if (buf == null) {
      return 1L;
    }
    long s1 = adler & 0xFFFF;
    long s2 = adler >> 16 & 0xFFFF;
    while (len > 0) {
      // Sums are reduced modulo 65521 after at most 5552 bytes, the standard block length.
      int tlen = len < 5552 ? len : 5552;
      len -= tlen;
      while (tlen >= 16) {
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        s1 += (buf[(index++)] & 0xFF);s2 += s1;
        tlen -= 16;
      }
      if (tlen != 0) {
        do {
          s1 += (buf[(index++)] & 0xFF);s2 += s1;
          tlen--;
        } while (tlen != 0);
      }
      s1 %= 65521L;
      s2 %= 65521L;
    }
    // Starting from 1, the single byte 0x61 gives s1 = 98 and s2 = 98, so the result is
    // 0x00620062.
    return s2 << 16 | s1;
  }
}
