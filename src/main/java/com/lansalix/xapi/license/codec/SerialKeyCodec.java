package com.lansalix.xapi.license.codec;

/**
 * Text form of a 20-byte key: 33 characters from a 32-symbol alphabet, with the last character as
 * a checksum.
 */
class SerialKeyCodec
{
  private static final char[] alphabet = { '1', 'U', '3', 'P', 'W', 'E', '8', 'S', 'K', 'Q', 'A', 'C', 'X', 'R', '4', '2', 'H', '6', 'F', 'B', 'T', 'G', 'Z', 'J', '5', 'Y', 'D', 'V', 'N', '9', '7', 'M' };
  
  // 20 bytes -> 33 chars: each nibble of bytes 0..15 plus one bit of the int in bytes 16..19
  // selects a 5-bit alphabet index; the last char is the XOR checksum of all indexes
  public String encode(byte[] bytes)
  {
    checkEncodeBytes(bytes);
    char[] serialKey = alphabet;
    char[] result = new char[33];
    int bit = 0;
    int checksum = 0;
    // Bytes 16 to 19 form a big-endian int. Its bits are consumed from least significant upward,
    // one bit per character, giving 32 bits for 32 characters.
    int value = (bytes[16] << 8 & 0xFF00 | bytes[17] << 0 & 0xFF) << 16 | (bytes[18] << 8 & 0xFF00 | bytes[19] << 0 & 0xFF);
    for (int i = 0; i < 16; i++)
    {
      bit = value & 0x1;
      int xor = bit << 4 | bytes[i] >> 4 & 0xF;
      result[(2 * i + 0)] = serialKey[xor];
      checksum ^= xor;
      value >>= 1;
      
      bit = value & 0x1;
      xor = bit << 4 | bytes[i] & 0xF;
      result[(2 * i + 1)] = serialKey[xor];
      checksum ^= xor;
      value >>= 1;
    }
    // Each XORed index is below 32, so this mask never changes the value. The checksum character
    // also spans the full 32 symbols.
    checksum &= 0x1F;
    result[32] = serialKey[checksum];
    return new String(result);
  }
  
  public byte[] decode(String string)
  {
    checkDecodeString(string);
    char[] serialKey = alphabet;
    char[] keys = string.toCharArray();
    byte[] bytes = new byte[20];
    int value = 0;
    int checksum = 0;
    int pos = -1;
    int extraCheck = 0;
    // Walks backwards so that the shifts leave character 0's high bit in bit 0 of value, mirroring
    // encode.
    for (int i = 32; i >= 0; i--)
    {
      pos = -1;
      for (int j = 0; j < 32; j++) {
        if (keys[i] == serialKey[j])
        {
          pos = j;
          int bv = pos < 16 ? 0 : 1;
          value = value << 1 | bv;
          pos &= 0xF;
          break;
        }
      }
      // Throws for any character outside the alphabet, including lowercase letters.
      if (pos == -1) {
        throw new IllegalArgumentException("Invalid pos: " + pos);
      }
      // For the checksum character, the high bit just pushed into value belongs to the checksum.
      // value is reset so that the later shifts rebuild only bytes 16 to 19.
      if (i == 32)
      {
        checksum = pos;
        if (value != 0) {
          checksum |= 0x10;
        }
        value = 0;
      }
      else
      {
        // Even positions hold the high nibble of a byte and odd positions the low nibble.
        int shift = i % 2 == 0 ? 4 : 0;
        bytes[(i / 2)] = ((byte)(bytes[(i / 2)] | pos << shift));
      }
    }
    bytes[16] = ((byte)(value >> 24 & 0xFF));
    bytes[17] = ((byte)(value >> 16 & 0xFF));
    bytes[18] = ((byte)(value >> 8 & 0xFF));
    bytes[19] = ((byte)(value >> 0 & 0xFF));
    
    // recompute the checksum from the decoded bytes
    for (int i = 0; i < 16; i++)
    {
      int append = (value & 0x1) << 4;
      append |= bytes[i] >> 4 & 0xF;
      extraCheck ^= append;
      value >>= 1;
      
      append = (value & 0x1) << 4;
      append |= bytes[i] & 0xF;
      extraCheck ^= append;
      value >>= 1;
    }
    // Recomputes the checksum exactly as encode does and rejects any string whose final character
    // does not match.
    if (checksum != extraCheck) {
      throw new IllegalArgumentException("Invalid checksum: checksum=0x" + Integer.toHexString(checksum) + ", secondChecksum=0x" + Integer.toHexString(extraCheck));
    }
    return bytes;
  }
  
  private void checkEncodeBytes(byte[] bytes)
  {
    if (bytes == null) {
      throw new IllegalArgumentException("Invalid encode bytes: " + bytes);
    }
    if (bytes.length != 20) {
      throw new IllegalArgumentException("Invalid encode bytes: " + bytes.length);
    }
  }
  
  private void checkDecodeString(String string)
  {
    if (string == null) {
      throw new IllegalArgumentException("Invalid decode string: " + string);
    }
    if (string.length() != 33) {
      throw new IllegalArgumentException("Invalid decode string: " + string.length());
    }
  }
}
