package com.lansalix.xapi.tx;

import com.lansalix.xapi.util.StringUtils;

/**
 * Platform 통신 프로토콜에 대한 유틸리티 클래스이다.
 * <p>
 */

public class PlatformUtils {

/**
 * '키=값' 형식을 분리한다.
 * 
 * @param str
 *            '키=값' 형식
 * @param ch
 *            구분자
 * @return 분리된 키와 값
 */
public static String[] splitKeyAndValue(String str, char ch)
{
    // Returns null for an empty string or when ch does not occur. It splits at the first ch only
    // and trims both parts, so "a = b=c" gives ["a", "b=c"].
    if (StringUtils.isEmpty(str))
        return null;

    int index = str.indexOf(ch);
    if (index == -1)
        return null;

    String first = str.substring(0, index).trim();
    String second = str.substring(index + 1).trim();
    return new String[] { first, second };
}

/**
 * Platform 프로토콜 형식명과 문자 집합명을 HTTP 콘텐츠 형식명으로 변환한다.
 * 
 * @param contentType
 *            Platform 프로토콜 형식명
 * @param charset
 *            문자 집합명
 * @return HTTP 콘텐츠 형식명
 */
public static String getHttpContentType(String contentType, String charset)
{
    // A null charset leaves out the parameter. For example, ("PlatformSsv", "EUC-KR") gives
    // "text/html; charset=EUC-KR".
    if ("PlatformXml".equals(contentType)
            || "MiXml".equals(contentType)) {
        if (charset == null)
            return "text/xml";
        return "text/xml; charset=" + charset;
    }

    if ("PlatformHtml".equals(contentType)
            || "PlatformSsv".equals(contentType)
            || "PlatformSsvExt".equals(contentType)) {
        if (charset == null)
            return "text/html";
        return "text/html; charset=" + charset;
    }

    // Binary types ignore the charset.
    if ("PlatformBinary".equals(contentType)
            || "MiBinary".equals(contentType)) {
        return "application/octet-stream";
    }

    // Any other name, including null or an unknown type, is sent as XML.
    if (charset == null)
        return "text/xml";
    return "text/xml; charset=" + charset;
}

private PlatformUtils()
{}
}
