/*
 * Buffers DataOutputStream writes in memory through an EncodingOutputStream; toBytes returns
 * everything written and detaches all three streams, so it works once and later calls return null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class DataBuffer {
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  
  private EncodingOutputStream bufferStream = new EncodingOutputStream(buffer, 
  
    (byte) 0);
  
  DataOutputStream dataOut = new DataOutputStream(bufferStream);
  
  public final byte[] toBytes() {
    try {
      dataOut.flush();
      dataOut = null;
      bufferStream.close();
      bufferStream = null;
      dataOut = null;
      byte[] data = buffer.toByteArray();
      buffer = null;
      return data;
    } catch (Throwable t) {}
    return null;
  }
}
