package com.lansalix.xapi.tx;

import com.lansalix.xapi.data.PlatformData;
import com.lansalix.xapi.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link com.lansalix.xapi.data.PlatformData PlatformData} 객체를 파일로 저장하거나,
 * 파일에 저장된 PlatformData 객체를 추출할 수 있는 클라이언트이다.
 * <p>
 * 
 * 단순히 파일을 읽거나, 저장하는 것이 아니라 저장 형식(콘텐츠 타입), 문자열 집합, 프로토콜
 * 타입의 변환이 가능하다. 이러한 변환은 파일에 데이터를 저장하거나 추출 시 사용자가 원하는 형식
 * 으로 지정할 수 있다.
 * <p>
 * 
 * 예를 들어, 원본과 대상의 문자열 집합을 다르게 지정하면 저장 형식은 그대로 두고
 * 인코딩만 변환할 수 있다.
 * <p>
 * 
 * 또한, 프로토콜 타입 옵션을 사용하면 해당 프로토콜로 변환하여 저장하거나 추출할 수 있다.
 * <p>
 *
 * @see com.lansalix.xapi.data.PlatformData
 *
 */
public class PlatformFileClient {

    private Log log = LogFactory.getLog(PlatformFileClient.class);
    
    /**
     * The source and the target may be the same file. The single-path constructors set both to it.
     */
    private File source;
    private File target;
    private String sourceContentType;
    private String targetContentType;
    private String sourceCharset;
    private String targetCharset;
    /**
     * The protocol type lists are null until the first add. Every reader checks for null, and the
     * remove methods do not.
     */
    private List sourceProtocolTypes;
    private List targetProtocolTypes;
    /**
     * verbose is stored but not read by sendData or receiveData.
     */
    private boolean verbose;

    /**
     * 생성자.
     * 
     * 원본과 대상을 동일하게 설정한다.
     * <p>
     *  
     * @param path 원본과 대상으로 사용할 파일의 위치를 나타내는 문자열
     */
    public PlatformFileClient(String path) {
        // With one path, sending and receiving use the same file, so sendData overwrites the file
        // that receiveData reads.
        this(path, path);
    }

    /**
     * 생성자. 
     * <p>
     *  
     * @param source 원본으로 사용할 파일의 위치를 나타내는 문자열
     * @param target 대상으로 사용할 파일의 위치를 나타내는 문자열
     */
    public PlatformFileClient(String source, String target) {
        this(new File(source), new File(target));
    }

    /**
     * 생성자.
     * 
     * 원본과 대상을 동일하게 설정한다.
     * <p>
     *  
     * @param file 원본과 대상으로 사용할 파일되는 File 인스턴스
     */
    public PlatformFileClient(File file) {
        this(file, file);
    }

    /**
     * 생성자.
     * 
     * 원본과 대상을 동일하게 설정한다.
     * <p>
     *  
     * @param file 원본과 대상으로 사용할 파일되는 File 인스턴스
     * @param contentType 원본과 대상이 가지고 있는 데이터 타입
     */
    public PlatformFileClient(File file, String contentType) {
        this(file, file, contentType);
    }

    /**
     * 생성자.
     * 
     * 원본과 대상을 동일하게 설정한다.
     * <p>
     *  
     * @param file 원본과 대상으로 사용할 파일되는 File 인스턴스
     * @param contentType 원본과 대상이 가지고 있는 데이터 타입
     * @param charset 원본과 대상이 사용하는 문자열 집합
     */
    public PlatformFileClient(File file, String contentType, String charset) {
        this(file, file, contentType, charset);
    }

    /**
     * 생성자.
     * 
     * <p>
     *  
     * @param source 원본으로 사용할 파일되는 File 인스턴스
     * @param target 대상으로 사용할 파일되는 File 인스턴스
     */
    public PlatformFileClient(File source, File target) {
        this(source, target, null, null);
    }

    /**
     * 생성자.
     * 
     * <p>
     *  
     * @param source 원본으로 사용할 파일되는 File 인스턴스
     * @param target 대상으로 사용할 파일되는 File 인스턴스
     * @param contentType 원본과 대상이 가지고 있는 데이터 타입
     */
    public PlatformFileClient(File source, File target, String contentType) {
        this(source, target, contentType, null);
    }

    /**
     * 생성자.
     * 
     * <p>
     *  
     * @param source 원본으로 사용할 파일되는 File 인스턴스
     * @param target 대상으로 사용할 파일되는 File 인스턴스
     * @param contentType 원본과 대상이 가지고 있는 데이터 타입
     * @param charset 원본과 대상이 사용하는 문자열 집합
     */
    public PlatformFileClient(File source, File target, String contentType,
            String charset) {
        this.source = source;
        this.target = target;
        // A single content type and charset apply to both sides. Null or empty values are replaced
        // by the defaults only when a transfer runs.
        this.sourceContentType = contentType;
        this.targetContentType = contentType;
        this.sourceCharset = charset;
        this.targetCharset = charset;
    }

    /**
     * 원본 파일을 돌려준다.
     * <p>
     *  
     * @return 원본 파일
     */
    public File getSource() {
        return this.source;
    }

    /**
     * 원본 파일을 설정한다.
     * <p>
     *  
     * @param source 원본 파일
     */
    public void setSource(File source) {
        this.source = source;
    }

    /**
     * 대상 파일을 돌려준다.
     * <p>
     *  
     * @return 대상 파일
     */
    public File getTarget() {
        return this.target;
    }

    /**
     * 대상 파일을 설정한다.
     * <p>
     *  
     * @param target 대상 파일
     */
    public void setTarget(File target) {
        this.target = target;
    }

    /**
     * 원본과 대상 파일이 가지고 있는 데이터 타입을 설정한다.
     * <p>
     *  
     * @param contentType 원본과 대상 파일이 가지고 있는 데이터 타입
     * 
     * @see #getSourceContentType()
     * @see #setSourceContentType(String)
     * @see #getTargetContentType()
     * @see #setTargetContentType(String)
     */
    public void setContentType(String contentType) {
        // Both sides are set, so an earlier separate source or target content type is lost.
        this.setSourceContentType(contentType);
        this.setTargetContentType(contentType);
    }

    /**
     * 원본 파일이 가지고 있는 데이터 타입을 돌려준다.
     * <p>
     *  
     * @return 원본 파일이 가지고 있는 데이터 타입
     * 
     * @see #setContentType(String)
     * @see #setSourceContentType(String)
     * @see #getTargetContentType()
     * @see #setTargetContentType(String)
     */
    public String getSourceContentType() {
        return this.sourceContentType;
    }

    /**
     * 원본 파일이 가지고 있는 데이터 타입을 설정한다.
     * <p>
     *  
     * @param contentType 원본 파일이 가지고 있는 데이터 타입
     * 
     * @see #setContentType(String)
     * @see #getSourceContentType()
     * @see #getTargetContentType()
     * @see #setTargetContentType(String)
     */
    public void setSourceContentType(String contentType) {
        this.sourceContentType = contentType;
    }

    /**
     * 대상 파일이 가지고 있는 데이터 타입을 돌려준다.
     * <p>
     *  
     * @return 대상 파일이 가지고 있는 데이터 타입
     * 
     * @see #setContentType(String)
     * @see #getSourceContentType()
     * @see #setSourceContentType(String)
     * @see #setTargetContentType(String)
     */
    public String getTargetContentType() {
        return this.targetContentType;
    }

    /**
     * 대상 파일이 가지고 있는 데이터 타입을 설정한다.
     * <p>
     *  
     * @param contentType 대상 파일이 가지고 있는 데이터 타입
     * 
     * @see #setContentType(String)
     * @see #getSourceContentType()
     * @see #setSourceContentType(String)
     * @see #getTargetContentType()
     */
    public void setTargetContentType(String contentType) {
        this.targetContentType = contentType;
    }

    /**
     * 원본과 대상 파일이 가지고 있는 데이터의 문자열 집합을 설정한다.
     * <p>
     *  
     * @param charset 원본과 대상 파일이 가지고 있는 데이터의 문자열 집합
     * 
     * @see #getSourceCharset()
     * @see #setSourceCharset(String)
     * @see #getTargetCharset()
     * @see #setTargetCharset(String)
     */
    public void setCharset(String charset) {
        // Both sides are set. To convert the encoding, set the source and target charsets
        // separately afterwards.
        this.setSourceCharset(charset);
        this.setTargetCharset(charset);
    }

    /**
     * 원본 파일이 가지고 있는 데이터의 문자열 집합을 돌려준다.
     * <p>
     *  
     * @return 원본 파일이 가지고 있는 데이터의 문자열 집합
     * 
     * @see #setCharset(String)
     * @see #setSourceCharset(String)
     * @see #getTargetCharset()
     * @see #setTargetCharset(String)
     */
    public String getSourceCharset() {
        return this.sourceCharset;
    }

    /**
     * 원본 파일이 가지고 있는 데이터의 문자열 집합을 설정한다.
     * <p>
     *  
     * @param charset 원본 파일이 가지고 있는 데이터의 문자열 집합
     * 
     * @see #setCharset(String)
     * @see #getSourceCharset()
     * @see #getTargetCharset()
     * @see #setTargetCharset(String)
     */
    public void setSourceCharset(String charset) {
        this.sourceCharset = charset;
    }

    /**
     * 대상 파일이 가지고 있는 데이터의 문자열 집합을 돌려준다.
     * <p>
     *  
     * @return 대상 파일이 가지고 있는 데이터의 문자열 집합
     * 
     * @see #setCharset(String)
     * @see #getSourceCharset()
     * @see #setSourceCharset(String)
     * @see #setTargetCharset(String)
     */
    public String getTargetCharset() {
        return this.targetCharset;
    }

    /**
     * 대상 파일이 가지고 있는 데이터의 문자열 집합을 설정한다.
     * <p>
     *  
     * @param charset 대상 파일이 가지고 있는 데이터의 문자열 집합
     * 
     * @see #setCharset(String)
     * @see #getSourceCharset()
     * @see #setSourceCharset(String)
     * @see #getTargetCharset()
     */
    public void setTargetCharset(String charset) {
        this.targetCharset = charset;
    }

    /**
     * 원본과 대상 파일에 프로토콜 타입을 추가한다.
     * <p>
     *  
     * @param protocolType 파일에 추가할 프로토콜 타입
     * 
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public void addProtocolType(String protocolType) {
        // The source list is changed first. If the target already holds this type, the source
        // keeps the new entry when the target add throws.
        this.addSourceProtocolType(protocolType);
        this.addTargetProtocolType(protocolType);
    }

    /**
     * 원본과 대상 파일에서 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * @param protocolType 파일에서 삭제할 프로토콜 타입
     * 
     * @see #addProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public void removeProtocolType(String protocolType) {
        // The remove methods need lists that exist, so call this only after at least one add.
        this.removeSourceProtocolType(protocolType);
        this.removeTargetProtocolType(protocolType);
    }

    /**
     * 원본과 대상 파일의 모든 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public void clearProtocolTypes() {
        this.clearSourceProtocolTypes();
        this.clearTargetProtocolTypes();
    }

    /**
     * 원본 파일이 사용하는 프로토콜 타입 중에서 말단 첨자(index)에 해당하는
     * 프로토콜 타입을 돌려준다.
     * <p>
     *  
     * @param index 원본 파일이 사용하는 프로토콜 타입 중에서 돌려줄
     * 프로토콜 타입의 말단 첨자
     * @return 원본 파일이 사용하는 프로토콜 타입 중에서 매개변수로 지정한
     * 말단 첨자에 해당하는 프로토콜 타입
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public String getSourceProtocolType(int index) {
        // This returns null when nothing was ever added. Otherwise an out-of-range index throws
        // from List.get.
        return (this.sourceProtocolTypes == null) ? null : (String)this.sourceProtocolTypes.get(index);
    }

    /**
     * 원본 파일이 사용하는 프로토콜 타입에 매개변수로 지정한 프로토콜 타입을 추가한다.
     * <p>
     *  
     * @param protocolType 원본 파일이 사용하는 프로토콜 타입에 추가할
     * 프로토콜 타입
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getSourceProtocolType(int)
     * @see #removeSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public void addSourceProtocolType(String protocolType) {
        // The list is created lazily, so it exists only after the first add.
        if (this.sourceProtocolTypes == null) {
            this.sourceProtocolTypes = new ArrayList();
        }

        // Duplicates are rejected, so each protocol type is applied at most once in the chain. A
        // null type is allowed once.
        if (this.sourceProtocolTypes.contains(protocolType)) {
            throw new IllegalArgumentException("Duplicate protocol type: "
                    + protocolType);
        }

        // Insertion order is the order in which the request or response gets the types, and so the
        // order of the encoder chain.
        this.sourceProtocolTypes.add(protocolType);
    }

    /**
     * 원본 파일이 사용하는 프로토콜 타입 중에서 말단 첨자(index)에 해당하는
     * 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * @param index 원본 파일이 사용하는 프로토콜 타입 중에서 삭제할
     * 프로토콜 타입의 말단 첨자
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public void removeSourceProtocolType(int index) {
        // The list must exist, meaning a type has been added before. The index must be within 0 to
        // count-1.
        this.sourceProtocolTypes.remove(index);
    }

    /**
     * 원본 파일이 사용하는 프로토콜 타입 중에서 매개변수로 지정한
     * 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * @param protocolType 원본 파일이 사용하는 프로토콜 타입 중에서 삭제할
     * 프로토콜 타입
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public void removeSourceProtocolType(String protocolType) {
        // The list must exist. A type that is not present leaves the list unchanged.
        this.sourceProtocolTypes.remove(protocolType);
    }

    /**
     * 원본 파일이 사용하는 프로토콜 타입 중에서 매개변수로 지정한
     * 프로토콜 타입이 포함되어 있는지 알아본다.
     * <p>
     * 
     * @param protocolType 원본 파일이 사용하는 프로토콜 타입 중에서 알아볼
     * 프로토콜 타입
     * @return 매개변수로 지정한 프로토콜 타입의 포함 여부
     * @see #addSourceProtocolType(String)
     */
    public boolean containsSourceProtocolType(String protocolType) {
        // False when nothing was ever added.
        return (this.sourceProtocolTypes == null) ? false : this.sourceProtocolTypes.contains(protocolType);
    }

    /**
     * 원본 파일이 사용하는 모든 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public void clearSourceProtocolTypes() {
        // The count check also guards against a list that was never created.
        if (this.getSourceProtocolTypeCount() > 0) {
            this.sourceProtocolTypes.clear();
        }
    }

    /**
     * 원본 파일이 사용하는 프로토콜 타입의 개수를 돌려준다.
     * <p>
     *  
     * @return 원본 파일이 사용하는 프로토콜 타입의 개수
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #clearSourceProtocolTypes()
     */
    public int getSourceProtocolTypeCount() {
        // Zero when the list was never created, which keeps the transfer loops from running.
        return (this.sourceProtocolTypes == null) ? 0 : this.sourceProtocolTypes.size();
    }

    /**
     * 대상 파일이 사용하는 프로토콜 타입 중에서 말단 첨자(index)에 해당하는
     * 프로토콜 타입을 돌려준다.
     * <p>
     *  
     * @param index 대상 파일이 사용하는 프로토콜 타입 중에서 돌려줄
     * 프로토콜 타입의 말단 첨자
     * @return 대상 파일이 사용하는 프로토콜 타입 중에서 매개변수로 지정한
     * 말단 첨자에 해당하는 프로토콜 타입
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     */
    public String getTargetProtocolType(int index) {
        // This returns null when nothing was ever added. Otherwise an out-of-range index throws.
        return (this.targetProtocolTypes == null) ? null : (String)this.targetProtocolTypes.get(index);
    }

    /**
     * 대상 파일이 사용하는 프로토콜 타입에 매개변수로 지정한 프로토콜 타입을 추가한다.
     * <p>
     *  
     * @param protocolType 대상 파일이 사용하는 프로토콜 타입에 추가할 
     * 프로토콜 타입
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getTargetProtocolType(int)
     * @see #removeTargetProtocolType(String)
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     */
    public void addTargetProtocolType(String protocolType) {
        // The list is created lazily, on the first add.
        if (this.targetProtocolTypes == null) {
            this.targetProtocolTypes = new ArrayList();
        }

        // Duplicates are rejected, so each type is applied at most once on the target side.
        if (this.targetProtocolTypes.contains(protocolType)) {
            throw new IllegalArgumentException("Duplicate protocol type: "
                    + protocolType);
        }

        this.targetProtocolTypes.add(protocolType);
    }

    /**
     * 대상 파일이 사용하는 프로토콜 타입 중에서 말단 첨자(index)에 해당하는
     * 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * @param index 대상 파일이 사용하는 프로토콜 타입 중에서 삭제할
     * 프로토콜 타입의 말단 첨자
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     */
    public void removeTargetProtocolType(int index) {
        // The list must exist, and the index must be within 0 to count-1.
        this.targetProtocolTypes.remove(index);
    }

    /**
     * 대상 파일이 사용하는 프로토콜 타입 중에서 매개변수로 지정한
     * 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * @param protocolType 대상 파일이 사용하는 프로토콜 타입 중에서 삭제할
     * 프로토콜 타입
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     */
    public void removeTargetProtocolType(String protocolType) {
        // The list must exist. A type that is not present leaves the list unchanged.
        this.targetProtocolTypes.remove(protocolType);
    }

    /**
     * 대상 파일이 사용하는 프로토콜 타입 중에서 매개변수로 지정한
     * 프로토콜 타입이 포함되어 있는지 알아본다.
     * <p>
     * 
     * @param protocolType 대상 파일이 사용하는 프로토콜 타입 중에서 알아볼
     * 프로토콜 타입
     * @return 매개변수로 지정한 프로토콜 타입의 포함 여부
     * @see #addTargetProtocolType(String)
     */
    public boolean containsTargetProtocolType(String protocolType) {
        // False when nothing was ever added.
        return (this.targetProtocolTypes == null) ? false : this.targetProtocolTypes.contains(protocolType);
    }

    /**
     * 대상 파일이 사용하는 모든 프로토콜 타입을 삭제한다.
     * <p>
     *  
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     * @see #getSourceProtocolType(int)
     * @see #addSourceProtocolType(String)
     * @see #removeSourceProtocolType(String)
     * @see #clearSourceProtocolTypes()
     */
    public void clearTargetProtocolTypes() {
        // The count check also guards against a list that was never created.
        if (this.getTargetProtocolTypeCount() > 0) {
            this.targetProtocolTypes.clear();
        }
    }

    /**
     * 대상 파일이 사용하는 프로토콜 타입의 개수를 돌려준다.
     * <p>
     *  
     * @return 대상 파일이 사용하는 프로토콜 타입의 개수
     * 
     * @see #addProtocolType(String)
     * @see #removeProtocolType(String)
     * @see #clearProtocolTypes()
     * @see #getTargetProtocolType(int)
     * @see #addTargetProtocolType(String)
     * @see #removeTargetProtocolType(String)
     * @see #clearTargetProtocolTypes()
     */
    public int getTargetProtocolTypeCount() {
        // Zero when the list was never created.
        return (this.targetProtocolTypes == null) ? 0 : this.targetProtocolTypes.size();
    }

    /**
     * verbose 속성 값을 돌려준다.
     * <p>
     *  
     * @return verbose 속성 값
     */
    public boolean isVerbose() {
        return this.verbose;
    }

    /**
     * verbose 속성 값을 설정한다.
     * 
     * <p>
     *  
     * @param verbose verbose 속성 값
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * PlatformData 인스턴스를 파일로 저장한다.
     * 대상 파일의 상위 디렉토리가 없으면 생성한다.
     * <p>
     * 
     * @param data 파일로 저장할 PlatformData 인스턴스.
     *
     * @see #receiveData()
     * @see com.lansalix.xapi.data.PlatformData
     *
     */
    public void sendData(PlatformData data) throws PlatformException {
        if (log.isDebugEnabled()) {
            log.debug("Saving data"
                        + ": target=" + this.target
                        + ", contentType=" + this.targetContentType
                        + ", charset=" + this.targetCharset
                        );
        }

        // Creates parent dirs
        this.makeParentDirs(this.target);
        
        // Creates out
        OutputStream out = null;
        
        // FileOutputStream truncates an existing file. When the source equals the target, the old
        // content is gone from this point, even if sending later fails.
        try {
            out = new FileOutputStream(this.target);
        } catch (IOException ex) {
            if (log.isErrorEnabled()) {
                log.error("Could not create FileOutputStream"
                            + ": target=" + this.target, ex);
            }

            throw new PlatformException(
                "Could not create FileOutputStream: target=" + this.target, ex);
        }

        // Saves data
        try {
            PlatformResponse res = new PlatformResponse(out);
            // A null or empty content type falls back to PlatformXml, and a null or empty charset
            // to UTF-8.
            res.setContentType(this.getTargetCurrentContentType());
            res.setCharset(this.getTargetCurrentCharset());

            int protocolTypeCount = this.getTargetProtocolTypeCount();

            // The types are passed in list order, which sets the order of the encoders applied to
            // the file.
            for (int i = 0; i < protocolTypeCount; i++) {
                res.addProtocolType(this.getTargetProtocolType(i));
            }

            res.setData(data);
            // The file is written only by sendData. The stream is closed in the finally block
            // below.
            res.sendData();
        } catch (PlatformException ex) {
            // Only PlatformException is wrapped here. Unchecked exceptions pass through unwrapped,
            // but the stream is still closed.
            throw new PlatformException(
                "Saving file failed: target=" + this.target, ex);
        } finally {
            
            try {
                if (out != null) {
                    // A failed close is only logged, so it never replaces the result or the
                    // exception of the write.
                    out.close();
                }
            } catch (IOException ex) {
                if (log.isWarnEnabled()) {
                    log.warn("Closing OutputStream failed: target="
                            + this.target, ex);
                }
            }
        }
    }

    /**
     * 저장된 PlatformData를 추출한다.
     * 
     * 추출하기 위해 <code>receiveData()</code> 메소드를 사용하고, 리턴값으로 추출한 데이터를 돌려 받는다.
     * <p>
     * 
     * @return 추출한 PlatformData 인스턴스.
     *
     * @see #sendData(PlatformData)
     * @see com.lansalix.xapi.data.PlatformData
     *
     */
    public PlatformData receiveData() throws PlatformException {
        if (log.isDebugEnabled()) {
        	log.debug("Loading data"
						+ ": source=" + this.source
						+ ", contentType=" + this.sourceContentType
						+ ", charset=" + this.sourceCharset
						);
        }

        // Creates in
        InputStream in = null; 

        // A missing or unreadable source fails here, with the cause attached, before any parsing
        // starts.
        try {
            in = new FileInputStream(this.source);
        } catch (IOException ex) {
            if (log.isErrorEnabled()) {
                log.error("Could not create FileInputStream"
                            + ": source=" + this.source, ex);
            }
            
            throw new PlatformException(
                "Could not create FileInputStream: source=" + this.source, ex);
        }

        // Reads data
        try {
            PlatformRequest req = new PlatformRequest(in);
            // The source settings fall back to PlatformXml and UTF-8 when they are null or empty,
            // like the target settings.
            req.setContentType(this.getSourceCurrentContentType());
            req.setCharset(this.getSourceCurrentCharset());

            int protocolTypeCount = this.getSourceProtocolTypeCount();

            // The types are passed in list order, which must match the order used when the file
            // was written for decoding to work.
            for (int i = 0; i < protocolTypeCount; i++) {
                req.addProtocolType(this.getSourceProtocolType(i));
            }

            req.receiveData();

            // The data is taken out before the finally block closes the stream, so the result does
            // not depend on the open file.
            return req.getData();
        } catch (PlatformException ex) {
            throw new PlatformException(
                "Loading file failed: source=" + this.source, ex);
        } finally {
            
            try {
                if (in != null) {
                    // A failed close is only logged and does not replace the returned data or a
                    // thrown exception.
                    in.close();
                }
            } catch (IOException ex) {
                if (log.isWarnEnabled()) {
                    log.warn("Closing InputStream failed: source="
                            + this.source, ex);
                }
            }

            // close runs after every receive, whether it succeeds or fails. It currently does
            // nothing.
            close();
        }
    }

    /**
     * 이 클라이언트를 사용하여 모든 파일 작업을 마무리할 때 사용한다.
     * <p>
     * 
     *
     * @see #sendData(PlatformData)
     * @see #receiveData()
     *
     */
    public void close() {
        // nothing        
    }

	////////////////////////////////////////////////////
	// Internals
	////////////////////////////////////////////////////

    private String getSourceCurrentContentType()
    {
        String contentType = this.getSourceContentType();
        // An empty string counts as unset, like null, and falls back to PlatformXml.
        return (StringUtils.isEmpty(contentType) ? this.getDefaultContentType() : contentType);
    }

    private String getTargetCurrentContentType()
    {
        String contentType = this.getTargetContentType();
        return (StringUtils.isEmpty(contentType) ? this.getDefaultContentType() : contentType);
    }

    private String getSourceCurrentCharset()
    {
        String charset = this.getSourceCharset();
        // A null or empty charset falls back to UTF-8.
        return (StringUtils.isEmpty(charset) ? this.getDefaultCharset() : charset);
    }

    private String getTargetCurrentCharset()
    {
        String charset = this.getTargetCharset();
        return (StringUtils.isEmpty(charset) ? this.getDefaultCharset() : charset);
    }
    
    private String getDefaultContentType()
    {
        return "PlatformXml";
    }

    private String getDefaultCharset()
    {
        return "UTF-8";
    }
    
    private void makeParentDirs(File file)
    {
        // The parent is null for a bare file name, which is then created in the working directory.
        File parent = file.getParentFile();

        if (parent != null && !parent.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Creating parent dir: file=" + file);
            }
            
            // The result of mkdirs is not checked. If the directories cannot be created, the error
            // shows up when the FileOutputStream is opened.
            parent.mkdirs();
        }
    }

}
