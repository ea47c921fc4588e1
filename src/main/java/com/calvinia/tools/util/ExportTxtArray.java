package com.calvinia.tools.util;

import java.io.FileOutputStream;
import java.lang.reflect.Array;

/**
 * Writes an array to a binary file through BinStream: its length (write32), then its elements, an
 * int as write32, a short as write16, a byte as one byte and an inner array the same way.
 */
class ExportTxtArray
{
  static void binarize(String filename, Object array, String outDir) throws Exception
  {
    BinStream out = new BinStream();
    writeArray(out, array);

    FileOutputStream fd_dataOut = new FileOutputStream(outDir + "/" + filename);
    out.writeTo(fd_dataOut);
    fd_dataOut.close();
  }

  static void writeArray(BinStream out, Object array) throws Exception
  {
    int length = Array.getLength(array);
    out.write32(length);
    for (int i = 0; i < length; i++)
    {
      Object value = Array.get(array, i);
      if (value instanceof Integer)
        out.write32((Integer) value);
      else if (value instanceof Short)
        out.write16((Short) value);
      else if (value instanceof Byte)
        out.write((Byte) value);
      else
        writeArray(out, value);
    }
  }
}
