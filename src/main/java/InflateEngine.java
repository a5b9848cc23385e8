/*
 * Wraps java.util.zip's Inflater for a ZStream: init must run first, then each inflate call hands
 * the stream's input window to the inflater, inflates into its output window, advances both
 * windows and their totals, and folds the produced bytes into the stream's adler; end frees the
 * inflater.
 */
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflate state of a ZStream on top of java.util.zip (zlib format). Results: 0 progress, 1 end of
 * stream, -3 bad data, -5 no progress possible.
 */
final class InflateEngine {
    private Inflater inflater;

    final void init(ZStream z) {
        inflater = new Inflater();
        z.adler = 1L;
    }

    static int inflate(ZStream z, int flush) {
        Inflater inflater = z.inflateState.inflater;
        if (z.availIn > 0) {
            inflater.setInput(z.nextIn, z.nextInIndex, z.availIn);
        }
        int produced;
        try {
            produced = inflater.inflate(z.nextOut, z.nextOutIndex, z.availOut);
        } catch (DataFormatException e) {
            z.msg = e.getMessage();
            return -3;
        }
        // The inflater's remaining count gives the bytes taken: availIn 10 with 3 left means 7
        // consumed.
        int consumed = z.availIn - inflater.getRemaining();
        if (z.availIn == 0) {
            consumed = 0;
        }
        z.adler = Adler32Checksum.updateAdler32(z.adler, z.nextOut, z.nextOutIndex, produced);
        z.nextInIndex += consumed;
        z.availIn -= consumed;
        z.totalIn += consumed;
        z.nextOutIndex += produced;
        z.availOut -= produced;
        z.totalOut += produced;
        if (inflater.finished()) {
            return 1;
        }
        // Nothing taken and nothing produced, as with empty input, gives -5.
        return consumed == 0 && produced == 0 ? -5 : 0;
    }

    final void end(ZStream z) {
        inflater.end();
    }
}
