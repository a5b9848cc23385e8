import java.util.zip.Deflater;

/**
 * Deflate state of a ZStream on top of java.util.zip (zlib format): output waits in pendingBuf
 * until ZStream.flushPending copies it out. Flush 4 finishes the stream. Results: 0 progress, 1
 * stream finished and drained.
 */
final class DeflateEngine {
    private Deflater deflater;
    int pending;
    byte[] pendingBuf = new byte[512];
    int pendingOut;
    // Input bytes taken by the deflater so far.
    private long taken;

    final void init(ZStream z) {
        deflater = new Deflater();
        z.adler = 1L;
    }

    final int deflate(ZStream z, int flush) {
        if (z.availIn > 0) {
            // All remaining input is handed over on each call. The part actually taken is worked
            // out from getBytesRead below.
            deflater.setInput(z.nextIn, z.nextInIndex, z.availIn);
        }
        if (flush == 4) {
            deflater.finish();
        }
        // Output still pending goes out first; new output is made only once pendingBuf is empty.
        z.flushPending();
        while (z.availOut > 0 && pending == 0) {
            int produced = deflater.deflate(pendingBuf, 0, pendingBuf.length);
            if (produced == 0) {
                break;
            }
            pending = produced;
            pendingOut = 0;
            z.flushPending();
        }
        // Only the bytes taken since the last call count. A total read of 1500 after 1000 gives
        // 500.
        int consumed = (int) (deflater.getBytesRead() - taken);
        taken = deflater.getBytesRead();
        // The checksum covers the input, the uncompressed data.
        z.adler = Adler32Checksum.updateAdler32(z.adler, z.nextIn, z.nextInIndex, consumed);
        z.nextInIndex += consumed;
        z.availIn -= consumed;
        z.totalIn += consumed;
        return flush == 4 && deflater.finished() && pending == 0 ? 1 : 0;
    }

    final void end() {
        deflater.end();
    }
}
