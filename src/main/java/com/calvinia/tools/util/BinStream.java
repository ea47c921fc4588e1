/*
 * Appends integers to the ByteArrayOutputStream buffer one byte at a time; write32 and write16
 * pick the byte order from bigEndian, which defaults to little-endian.
 */
package com.calvinia.tools.util;

import java.io.ByteArrayOutputStream;

class BinStream extends ByteArrayOutputStream
{
  boolean bigEndian = false;
  
  void write32BigEndian(int value) throws Exception
  {
    write((byte)((value >> 24) & 0xff) );
    write((byte)((value >> 16) & 0xff) );
    write((byte)((value >> 8) & 0xff) );
    write((byte)((value     ) & 0xff) );
  }

  void write16BigEndian(int value)  throws Exception
  {
    write((byte)((value >> 8) & 0xff) );
    write((byte)((value     ) & 0xff) );
  }

  void write32LittleEndian(int value) throws Exception
  {
    write((byte)((value   ) & 0xff) );
    write((byte)((value >> 8) & 0xff) );
    write((byte)((value >> 16) & 0xff) );
    write((byte)((value >>24) & 0xff) );
  }

  void write16LittleEndian(int value)  throws Exception
  {
    write((byte)((value    ) & 0xff) );
    write((byte)((value >> 8) & 0xff) );
  }
  /**
   * E.g. 0x01020304 is written as 04 03 02 01 when bigEndian is false and as 01 02 03 04 when it
   * is true; write16 keeps only the low 16 bits.
   */
  void write32(int value) throws Exception
  {
    if(bigEndian)
      write32BigEndian(value);
    else
      write32LittleEndian(value);
  }
  void write16(int value)  throws Exception
  {
    if(bigEndian)
      write16BigEndian(value);
    else
      write16LittleEndian(value);
  }
  
}
