package com.lansalix.xapi.license;

import com.lansalix.xapi.util.JavaEnvUtils;

/**
 * Exception carrying one of the type codes below. It is unchecked, so callers need not declare it.
 */
public class InvalidLicenseException
  extends RuntimeException
{
  private static final long serialVersionUID = 5198133818309898834L;
  public static final int LICENSE_FROZEN = 0;
  public static final int LICENSE_NOT_FOUND = 1;
  public static final int INVALID_KEY = 2;
  public static final int LICENSE_EXPIRED = 3;
  public static final int INVALID_CPU_CORE_COUNT = 4;
  public static final int INVALID_IP_ADDRESS = 5;
  private int type;
  
  public InvalidLicenseException(int type)
  {
    this.type = type;
  }
  
  public InvalidLicenseException(int type, String message)
  {
    super(message);
    this.type = type;
  }
  
  public InvalidLicenseException(int type, Throwable t)
  {
    this(type);
    // initCause is only called when the runtime reports at least Java 1.4. Otherwise the cause is
    // dropped and only the type is kept.
    if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
      initCause(t);
    }
  }
  
  public InvalidLicenseException(int type, String message, Throwable t)
  {
    this(type, message);
    if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
      initCause(t);
    }
  }
  
  public int getType()
  {
    return this.type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
}
