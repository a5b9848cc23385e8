/*
 * Compresses everything written to it and forwards the compressed bytes to a wrapped OutputStream.
 * Each write points a ZStream at the caller's bytes, runs its deflate engine into a 512-byte
 * buffer and passes each filled portion on until all input is consumed. close finishes the
 * compressed stream, then releases the engine and closes the wrapped stream, leaving the zstream
 * and out fields null so the object cannot be used again.
 */
import java.io.OutputStream;

public final class EncodingOutputStream extends OutputStream
{
    private ZStream zstream = new ZStream();
    private int bufferSize = 512;
    private byte[] buffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];
    private boolean compress;
    private OutputStream out;

    /**
     * The flags argument is not read.
     */
    public EncodingOutputStream(OutputStream stream, byte flags)
    {
        this(stream);
    }

    private EncodingOutputStream(OutputStream out)
    {
        this.out = out;
        ZStream zs;
        (zs = this.zstream).deflateState = new DeflateEngine();
        zs.deflateState.init(zs);
        compress = true;
    }

    public final void write(int value) throws java.io.IOException
    {
        singleByte[0] = (byte)value;
        write(singleByte, 0, 1);
    }

    public final void write(byte[] data, int offset,
                            int length) throws java.io.IOException
    {
        if (length == 0)
            return;
        this.zstream.nextIn = data;
        this.zstream.nextInIndex = offset;
        this.zstream.availIn = length;
        // A zero availOut means the buffer filled and more output may be waiting, so the loop
        // repeats even after all input has been taken.
        do
        {
            this.zstream.nextOut = buffer;
            this.zstream.nextOutIndex = 0;
            this.zstream.availOut = bufferSize;
            int status;
            if (compress)
                status = this.zstream.deflate(0);
            else
            {
                status = this.zstream.inflate(0);
            }
            if (status != 0)
                throw new java.io.IOException(new StringBuffer().append(compress ? "de" : "in").append("flating: ").append(this.zstream.msg).toString());
            out.write(buffer, 0, bufferSize - this.zstream.availOut);
        }
        while (this.zstream.availIn > 0 || this.zstream.availOut == 0);
    }

    private void end()
    {
        // Returning on null makes a second call harmless.
        if (this.zstream == null)
            return;
        if (this.compress)
        {
            ZStream zs;
            if ((zs = this.zstream).deflateState != null)
            {
                zs.deflateState.end();
                zs.deflateState = null;
            }
        }
        else
        {
            ZStream zs;
            if ((zs = this.zstream).inflateState != null)
            {
                zs.inflateState.end(zs);
                zs.inflateState = null;
            }
        }
        ZStream zs;
        (zs = this.zstream).nextIn = null;
        zs.nextOut = null;
        zs.msg = null;
        this.zstream = null;
    }

    public final void close()
    {
        try
        {
            try
            {
                do
                {
                    this.zstream.nextOut = this.buffer;
                    this.zstream.nextOutIndex = 0;
                    this.zstream.availOut = this.bufferSize;
                    int status;
                    if (this.compress)
                    {
                        // deflate(4) is the call made only at close; status 1 as well as 0 is
                        // accepted, and the loop repeats while the buffer comes back full.
                        status = this.zstream.deflate(4);
                    }
                    else
                    {
                        status = this.zstream.inflate(4);
                    }
                    if (status != 1 && status != 0)
                        throw new Throwable(new StringBuffer().append(this.compress ? "de" : "in").append("flating: ").append(this.zstream.msg).toString());
                    if (this.bufferSize - this.zstream.availOut > 0)
                    {
                        this.out.write(this.buffer, 0, this.bufferSize - this.zstream.availOut);
                    }
                }
                while (this.zstream.availIn > 0 || this.zstream.availOut == 0);
                this.flush();
            }
            catch (Throwable ex)
            {
            }
            finally
            {
                // Runs even when finishing failed, because errors from the inner block are
                // discarded.
                end();
                out.close();
                out = null;
            }
        }
        catch (Throwable undeclared)
        {
            // An exception from the finally block, such as one from out.close, escapes here
            // although close declares no checked exceptions.
            throw sneakyThrow(undeclared);
        }
    }

    public final void flush() throws java.io.IOException
    {
        out.flush();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased, so the throwable propagates unchanged; the return type only lets
        // callers write throw.
        throw (T)thrown;
    }
}
