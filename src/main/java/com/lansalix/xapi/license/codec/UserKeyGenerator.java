package com.lansalix.xapi.license.codec;

import com.lansalix.xapi.license.License;

import java.io.UnsupportedEncodingException;

import kr.or.kisa.seed.Seed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the 16-byte SEED user key for a license by folding a 32-byte customer name encoding
 * together with the IP address or domain encoding.
 */
class UserKeyGenerator
{
  private Log log = LogFactory.getLog(UserKeyGenerator.class);
  private static final int[] primaryKeys = { 97, 221, 193, 69, 123, 190, 237, 215 };
  private static final int[] secondaryKeys = { 123, 190, 237, 215, 97, 221, 193, 69 };
  
  /**
   * Both name and address are required. The name fills bytes 8 to 15, and the address, after its
   * encoding is selected by license version, fills bytes 0 to 7. Swapping the halves changes every
   * derived key.
   */
  public byte[] getServerUserKey2(License license)
  {
    String customerName = license.getCustomerName();
    String serverIpAddress = license.getServerIpAddress();
    if (this.log.isTraceEnabled()) {
      this.log.trace("getServerUserKey(): name=" + customerName + ", ipAddress=" + serverIpAddress);
    }
    if (customerName == null) {
      throw new IllegalArgumentException("No name specified");
    }
    if (serverIpAddress == null) {
      throw new IllegalArgumentException("No ip address specified");
    }
    byte[] nameBytes = null;byte[] ipAddress = null;
    try
    {
      nameBytes = encodeName(customerName);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new IllegalArgumentException(ex.getMessage());
    }
    try
    {
      // Only license version "1.1" uses the segment-hash address encoding. Every other version,
      // including a missing one, uses the legacy encoding.
      if ("1.1".equals(license.getLicenseVersion())) {
        ipAddress = encodeIpAddress(serverIpAddress);
      } else {
        ipAddress = encodeIpAddressLegacy(serverIpAddress);
      }
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new IllegalArgumentException(ex.getMessage());
    }
    byte[] subkey2 = foldKey(ipAddress, 8);
    byte[] subkey1 = foldKey(nameBytes, 8);
    
    // 16-byte key: folded address first, folded name second
    byte[] key = new byte[16];
    System.arraycopy(subkey2, 0, key, 0, 8);
    System.arraycopy(subkey1, 0, key, 8, 8);
    return key;
  }
  
  public byte[] getClientUserKey2(License license)
  {
    String customerName = license.getCustomerName();
    String customerDomain = license.getCustomerDomain();
    if (this.log.isTraceEnabled()) {
      this.log.trace("getClientUserKey(): name=" + customerName + ", domain=" + customerDomain);
    }
    if (customerName == null) {
      throw new IllegalArgumentException("No name specified");
    }
    if (customerDomain == null) {
      throw new IllegalArgumentException("No domain specified");
    }
    byte[] nameBytes = null;byte[] customerDomainBytes = null;
    try
    {
      nameBytes = encodeName(customerName);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new IllegalArgumentException(ex.getMessage());
    }
    try
    {
      customerDomainBytes = encodeDomain(customerDomain);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new IllegalArgumentException(ex.getMessage());
    }
    byte[] subkey2 = foldKey(customerDomainBytes, 8);
    byte[] subkey1 = foldKey(nameBytes, 8);
    
    // 16-byte key: folded domain first, folded name second
    byte[] key = new byte[16];
    System.arraycopy(subkey2, 0, key, 0, 8);
    System.arraycopy(subkey1, 0, key, 8, 8);
    return key;
  }
  
  /**
   * SEED expands the 16-byte key into 32 round-key ints.
   */
  public int[] getServerRoundKey(License license)
  {
    byte[] key = getServerUserKey2(license);
    int[] roundKeys = new int[32];
    Seed.SeedRoundKey(roundKeys, key);
    return roundKeys;
  }
  
  public int[] getClientRoundKey(License license)
  {
    byte[] key = getClientUserKey2(license);
    int[] roundKeys = new int[32];
    Seed.SeedRoundKey(roundKeys, key);
    return roundKeys;
  }
  
  // square-and-multiply modular exponentiation of an unsigned byte
  int modPow(byte n, int e, int m)
  {
    int result = 1;
    for (int b = 255 & n; e != 0; b = b % m * (b % m) % m)
    {
      if ((e & 0x1) > 0) {
        result = result * b % m;
      }
      e >>= 1;
    }
    return result;
  }
  
  // folds a 32-byte input into count bytes (clamped to 2..8) by summing modular powers
  byte[] foldKey(byte[] key, int count)
  {
    if (count > 8) {
      count = 8;
    } else if (count < 2) {
      count = 2;
    }
    byte[] result = new byte[count];
    int[] exponent = primaryKeys;
    int[] modulo = secondaryKeys;
    for (int j = 0; j < 32; j++)
    {
      int i = j % count;
      int k = (j + 0) % 32;result[i] = ((byte)(result[i] + modPow(key[k], exponent[i], modulo[i])));
      k = (j + 1) % 32;result[i] = ((byte)(result[i] + modPow(key[k], exponent[i], modulo[i])));
      k = (j + 2) % 32;result[i] = ((byte)(result[i] + modPow(key[k], exponent[i], modulo[i])));
      k = (j + 3) % 32;result[i] = ((byte)(result[i] + modPow(key[k], exponent[i], modulo[i])));
    }
    return result;
  }
  
  private byte[] encodeName(String name)
    throws UnsupportedEncodingException
  {
    return toUtf16Bytes(name, 32);
  }
  
  /**
   * Reduces the UTF-16LE address to 32 bytes. For example, 15 characters make 30 bytes, so div is
   * 1 and the first 30 bytes are copied directly with the rest zero. For 70 bytes, div is 3, and
   * each output byte is the low byte of a hash over one segment.
   */
  private byte[] encodeIpAddress(String ipAddress)
    throws UnsupportedEncodingException
  {
    byte[] bytes = toUtf16Bytes(ipAddress, -1);
    
    int limit = ipAddress.length() * 2;
    int mod = 32;
    int div = bytes.length / mod + 1;
    byte[] result = new byte[32];
    byte[] buf = new byte[32];
    boolean flag = false;
    // When div is odd and greater than 1, odd-numbered segments end one byte earlier.
    if ((div > 1) && ((div & 0x1) > 0)) {
      flag = true;
    }
    int j = 0;
    for (int i = 0; i < mod; i++)
    {
      int k = i * div;
      if (k >= limit) {
        break;
      }
      if (div < 2) {
        result[i] = bytes[k];
      } else {
        int m = k;
        int n = 0;
        if ((flag) && ((i & 0x1) > 0)) {
          m = k - 1;
        }
        m++;
        // The 32nd segment extends to the end of the input, so no trailing bytes are lost.
        if ((i + 1 == 32) && (m < limit)) {
          m = limit;
        }
        // collect the non-zero bytes of this segment, zero-terminated
        n = 0;
        while (j < m)
        {
          if (bytes[j] != 0) {
            buf[(n++)] = bytes[j];
          }
          j++;
        }
        buf[n] = 0;
        
        result[i] = ((byte)(result[i] + (byte)hashBytes(buf)));
        j = m;
      }
    }
    return result;
  }
  
  // djb2-style hash over a zero-terminated byte sequence
  private int hashBytes(byte[] bytes)
  {
    int value = 5381;
    int index = 0;
    int n = 0xFF & bytes[(index++)];
    while (n != 0)
    {
      value = value + (value << 5) + n;
      n = 0xFF & bytes[(index++)];
    }
    return value;
  }
  
  private byte[] encodeIpAddressLegacy(String ipAddress)
    throws UnsupportedEncodingException
  {
    // A single address, with no comma, is simply truncated or padded to 32 bytes.
    if (ipAddress.indexOf(',') == -1) {
      return toUtf16Bytes(ipAddress, 32);
    }
    int limit = ipAddress.length();
    byte[] bytes = toUtf16Bytes(ipAddress, -1);
    
    int mod = 32;
    // Samples every div-th byte. For example, 80 bytes give div 3, so the samples are bytes 0, 3,
    // 6, and so on.
    int div = bytes.length / mod + 1;
    byte[] result = new byte[32];
    for (int i = 0; i < mod; i++)
    {
      int k = i * div;
      if (k > limit) {
        break;
      }
      result[i] = bytes[k];
    }
    return result;
  }
  
  private byte[] encodeDomain(String domain)
    throws UnsupportedEncodingException
  {
    return toUtf16Bytes(domain, 32);
  }
  
  // UTF-16LE bytes truncated or zero-padded to length; a negative length returns them unchanged
  private byte[] toUtf16Bytes(String str, int length)
    throws UnsupportedEncodingException
  {
    // UTF-16LE writes no byte-order mark and uses 2 bytes per BMP character, so length 32 holds 16
    // characters.
    byte[] bytes = str.getBytes("UTF-16LE");
    int byteLen = bytes.length;
    if (length < 0) {
      return bytes;
    }
    if (byteLen > length)
    {
      byte[] newBytes = new byte[length];
      System.arraycopy(bytes, 0, newBytes, 0, length);
      bytes = newBytes;
    }
    else if (byteLen < length)
    {
      byte[] newBytes = new byte[length];
      System.arraycopy(bytes, 0, newBytes, 0, byteLen);
      bytes = newBytes;
    }
    return bytes;
  }
}
