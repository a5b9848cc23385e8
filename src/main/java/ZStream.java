/**
 * Holds the state shared between a caller and a compression engine: input array with index and
 * remaining count, output array with index and free space, running totals, an error message and
 * the attached engine. inflate and deflate return -2 when the matching engine is absent.
 * flushPending copies as many of the deflate engine's pending bytes as fit in the free output
 * space, advances both sides and totalOut, and resets pendingOut to 0 once nothing is pending. For
 * example, with 700 pending and 512 free it copies 512, leaving 188.
 */
public final class ZStream
{
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public long totalIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public String msg;
    DeflateEngine deflateState;
    InflateEngine inflateState;
    public long adler;

    public final int inflate(int flush)
    {
        if (this.inflateState == null)
            return -2;
        return InflateEngine.inflate(this, flush);
    }

    public final int deflate(int flush)
    {
        if (deflateState == null)
            return -2;
        return deflateState.deflate(this, flush);
    }

    final void flushPending()
    {
        int len;
        if ((len = deflateState.pending) > availOut)
            len = availOut;
        if (len == 0)
            return;
        if (deflateState.pendingBuf.length <= deflateState.pendingOut
                || nextOut.length <= nextOutIndex
                || deflateState.pendingBuf.length < deflateState.pendingOut + len
                || nextOut.length < nextOutIndex + len)
        {
            System.out.println(new StringBuffer().append(deflateState.pendingBuf.length).append(", ").append(deflateState.pendingOut).append(", ").append(nextOut.length).append(", ").append(nextOutIndex).append(", ").append(len).toString());
            System.out.println(new StringBuffer().append("avail_out=").append(availOut).toString());
        }
        System.arraycopy(deflateState.pendingBuf,
                         deflateState.pendingOut, nextOut, nextOutIndex, len);
        nextOutIndex += len;
        deflateState.pendingOut += len;
        totalOut += len;
        availOut -= len;
        deflateState.pending -= len;
        if (deflateState.pending == 0)
            deflateState.pendingOut = 0;
    }
}
