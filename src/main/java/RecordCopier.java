/*
 * Re-frames one record: reads a short length, then writes that length and id as ints before the
 * data; a length of -1 writes nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordCopier {
  static void copyRecord(DataInputStream in, DataOutputStream out, int id) throws IOException {
    short recordLength = in.readShort();
    if (recordLength == -1) {
      return;
    }
    byte[] data = new byte[recordLength + 4];
    in.readFully(data);
    out.writeInt(recordLength);
    out.writeInt(id);
    out.write(data);
  }
}
