/*
 * Decompresses data read from a wrapped InputStream. Compressed bytes are pulled into a 512-byte
 * buffer that the ZStream's inflate engine consumes, and each read inflates straight into the
 * caller's array. The eof flag stops further reads of the wrapped stream once it is exhausted.
 * mark, reset, available and close pass through to the wrapped stream.
 */
import java.io.InputStream;

public final class ZInputStream extends InputStream
{
    private ZStream zstream = new ZStream();
    private int bufferSize = 512;
    private byte[] buffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];
    private InputStream input = null;
    private boolean eof = false;

    public ZInputStream(InputStream stream, byte flags)
    {
        this(stream);
    }

    private ZInputStream(InputStream input)
    {
        this.input = input;
        ZStream zs;
        (zs = this.zstream).inflateState = new InflateEngine();
        zs.inflateState.init(zs);
        this.zstream.nextIn = buffer;
        this.zstream.nextInIndex = 0;
        this.zstream.availIn = 0;
    }

    public final int read() throws java.io.IOException
    {
        if (read(singleByte, 0, 1) == -1)
            return -1;
        // Masking maps the byte to 0..255 so it cannot be confused with -1.
        return singleByte[0] & 0xff;
    }

    public final int read(byte[] out, int offset,
                          int length) throws java.io.IOException
    {
        if (length == 0)
            return 0;
        this.zstream.nextOut = out;
        this.zstream.nextOutIndex = offset;
        this.zstream.availOut = length;
        int status;
        do
        {
            // Refill only once the engine has drained the buffer; a -1 from the wrapped stream
            // becomes zero available input and sets eof.
            if (this.zstream.availIn == 0 && !eof)
            {
                this.zstream.nextInIndex = 0;
                this.zstream.availIn = input.read(buffer, 0, bufferSize);
                if (this.zstream.availIn == -1)
                {
                    this.zstream.availIn = 0;
                    eof = true;
                }
            }
            status = this.zstream.inflate(0);
            // After eof, status -5 is reported as end of stream instead of an error.
            if (eof && status == -5)
                return -1;
            if (status != 0 && status != 1)
                throw new java.io.IOException(new StringBuffer().append("in").append("flating: ").append(this.zstream.msg).toString());
            // If the stream ended before any byte was produced the read returns -1; once at least
            // one byte is out, the loop stops and returns the count.
            if ((eof || status == 1) && this.zstream.availOut == length)
                return -1;
        }
        while (this.zstream.availOut == length && status == 0);
        return length - this.zstream.availOut;
    }

    public final long skip(long n) throws java.io.IOException
    {
        // At most 512 bytes are inflated and discarded per call, so skip(2000) skips up to 512 and
        // may return -1 at end of stream.
        int count = 512;
        if (n < 512L)
            count = (int)n;
        return read(new byte[count]);
    }

    public final void close() throws java.io.IOException
    {
        input.close();
    }

    public final int read(byte[] out) throws java.io.IOException
    {
        return read(out, 0, out.length);
    }

    public final int available() throws java.io.IOException
    {
        return input.available();
    }

    public final synchronized void mark(int readLimit)
    {
        input.mark(readLimit);
    }

    public final synchronized void reset() throws java.io.IOException
    {
        input.reset();
    }

    public final boolean markSupported()
    {
        return input.markSupported();
    }
}
