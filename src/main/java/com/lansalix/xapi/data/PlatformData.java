package com.lansalix.xapi.data;

import com.lansalix.xapi.tx.PlatformException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 플랫폼 데이터 컨테이너이다.
 * VariableList와 DataSetList 두 객체를 포함하는 컨테이너이다.
 */
public class PlatformData implements Cloneable, Serializable {

    private static final long serialVersionUID = 8979436269137318153L;

    private VariableList varList;
    private DataSetList dsList;
    private int saveType;

    public PlatformData() {
        this.varList = new VariableList();
        this.dsList = new DataSetList();
        // A save type of 0 is the default for new containers.
        this.saveType = 0;
    }

    public int getSaveType() {
        return saveType;
    }

    public void setSaveType(int saveType) {
        this.saveType = saveType;
    }

    // ----------------------------------------------------------------------
    // Variables
    // ----------------------------------------------------------------------

    /**
     * variable list에서 지정된 이름의 Variable을 검색한다.
     * 
     * @param name
     *            찾을 Variable 의 이름
     * 
     * @return 찾은 Variable 객체 또는 없다면 null
     */
    public Variable getVariable(String name) {
        return varList.get(name);
    }

    /**
     * 지정된 위치의 Variable을 검색한다.
     * 범위를 체크하지 않는다.
     * 
     * @param index
     *            Variable 의 위치
     * 
     * @return Variable 객체
     */
    public Variable getVariable(int index) {
        return varList.get(index);
    }

    /**
     * variable list에 Variable을 추가한다.
     * 
     * @param var
     *            추가할 Variable
     */
    public void addVariable(Variable var) {
        varList.add(var);
    }

    /**
     * variable list에 추가된 Variable의 갯수를 반환한다.
     * 
     * @return Variable 갯수
     */
    public int getVariableCount() {
        return varList.size();
    }

    /**
     * Variable이 저장된 VariableList를 반환한다.
     * 
     * @return initialize된 VariableList 인스턴스
     */
    public VariableList getVariableList() {
        // The live list is returned, not a copy, so changes made through it affect this container.
        return varList;
    }

    /**
     * PlatformData가 가지고 있는 varaibles를 교체한다.
     * 
     * @param varList
     *            PlatformData 에 설정할 VariableList 인스턴스
     */
    public void setVariableList(VariableList varList) {
        // The given list replaces the current one without being copied, so later changes to it
        // show through this container. Passing null breaks the methods that use the list.
        this.varList = varList;
    }

    // ----------------------------------------------------------------------
    // DataSets
    // ----------------------------------------------------------------------

    /**
     * dataset list에서 지정된 이름의 DataSet을 검색한다.
     * 
     * @param name
     *            찾을 DataSet 의 이름
     * 
     * @return 찾은 DataSet 객체 또는 없다면 null
     */
    public DataSet getDataSet(String name) {
        return dsList.get(name);
    }

    /**
     * 지정된 위치의 DataSet을 검색한다.
     * 범위를 체크하지 않는다.
     * 
     * @param index
     *            DataSet 의 위치
     * 
     * @return DataSet 객체
     */
    public DataSet getDataSet(int index) {
        return dsList.get(index);
    }

    /**
     * dataset list에 DataSet을 추가한다.
     * 
     * @param ds
     *            추가할 DataSet
     */
    public void addDataSet(DataSet ds) {
        dsList.add(ds);
    }

    /**
     * dataset list에 추가된 DataSet의 갯수를 반환한다.
     * 
     * @return DataSet 갯수
     */
    public int getDataSetCount() {
        return dsList.size();
    }

    /**
     * DataSet이 저장된 DataSetList를 반환한다.
     * 
     * @return initialize된 DataSetList 인스턴스
     */
    public DataSetList getDataSetList() {
        return dsList;
    }

    /**
     * PlatformData가 가지고 있는 datasets을 교체한다.
     * 
     * @param dsList
     *            PlatformData 에 설정할 DataSetList 인스턴스
     */
    public void setDataSetList(DataSetList dsList) {
        // The given list replaces the current one without being copied. Passing null breaks the
        // methods that use the list.
        this.dsList = dsList;
    }

    // ----------------------------------------------------------------------

    /**
     * XML 형태의 문자열을 읽어서 variable 과 dataset을 로드한다.
     * 
     * @see PlatformXmlDataDeserializer#readData(Reader, PlatformData)
     */
    public boolean loadXml(String xml) {
        // The data is read into this instance, so on failure part of the content may already be
        // loaded. The error is logged and false is returned instead of throwing.
        StringReader in = new StringReader(xml);
        try {
            PlatformXmlDataDeserializer deserializer = new PlatformXmlDataDeserializer();
            deserializer.readData(in, this);
            return true;
        } 
        catch (PlatformException ex) {
            Log log = LogFactory.getLog(PlatformData.class);
            if ( log.isErrorEnabled()) log.error("Could not load xml", ex);
            return false;
        } 
        finally {
            in.close();
        }
    }

    /**
     * 보유하거나 제어되어진 variable 과 dataset정보와 데이터를 XML형태로 작성하여 반환한다.
     * 
     * @see PlatformXmlDataSerializer#writeData(Writer, PlatformData)
     */
    public String saveXml() {
        // On failure the exception is logged and null is returned, so callers must check for null.
        StringWriter out = new StringWriter();
        try {
            PlatformXmlDataSerializer serializer = new PlatformXmlDataSerializer();
            serializer.writeData(out, this);
            return out.toString();
        } 
        catch (PlatformException ex) {
            Log log = LogFactory.getLog(PlatformData.class);
            if ( log.isErrorEnabled()) log.error("Could not save xml", ex);
            return null;
        } 
        finally {
            // Closing a StringWriter has no effect, but the IOException it declares must still be
            // caught.
            try { out.close(); } catch (IOException ignore) {}
        }
    }

    // ----------------------------------------------------------------------

    /**
     * SSV 형태의 문자열을 읽어서 variable과 dataset을 로드한다.
     * 
     * @see PlatformSsvDataDeserializer#readData(Reader, PlatformData)
     */
    public boolean loadSsv(String ssv) {
        // As with loadXml, the content is added to this instance, and failure shows only as a
        // false return plus a log entry.
        StringReader in = new StringReader(ssv);
        try {
            PlatformSsvDataDeserializer deserializer = new PlatformSsvDataDeserializer();
            deserializer.readData(in, this);
            return true;
        } 
        catch (PlatformException ex) {
            Log log = LogFactory.getLog(PlatformData.class);
            if ( log.isErrorEnabled()) log.error("Could not load ssv", ex);
            return false;
        } 
        finally {
            in.close();
        }
    }

    /**
     * variable 과 dataset정보와 데이터를 SSV형태로 작성하여 반환한다.
     * 
     * @see PlatformSsvDataSerializer#writeData(Writer, PlatformData)
     */
    public String saveSsv() {
        // On failure the exception is logged and null is returned, so callers must check for null.
        StringWriter out = new StringWriter();
        try {
            PlatformSsvDataSerializer serializer = new PlatformSsvDataSerializer();
            serializer.writeData(out, this);
            return out.toString();
        } 
        catch (PlatformException ex) {
            Log log = LogFactory.getLog(PlatformData.class);
            if ( log.isErrorEnabled()) log.error("Could not save ssv", ex);
            return null;
        } 
        finally {
            try { out.close(); } catch (IOException ignore) {}
        }
    }

    // ----------------------------------------------------------------------

    /**
     * 현재 PlatformData의 복제된 객체를 생성하여 반환한다.
     */
    public PlatformData getClone() {
        // CloneNotSupportedException is not expected here, because the class implements Cloneable.
        // If it does occur, it is logged and null is returned.
        try {
            return (PlatformData)clone();
        } 
        catch (CloneNotSupportedException ex) {
            Log log = LogFactory.getLog(PlatformData.class);
            if ( log.isErrorEnabled()) log.error("Could not clone", ex);
            return null;
        }
    }

    /**
     * 현재 PlatformData의 복제된 객체를 생성하여 반환한다.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies only references. The two lists are then replaced with their own
        // clones so that the copy does not share list instances with this object.
        PlatformData data = (PlatformData)super.clone();
        data.varList = (VariableList)varList.clone();
        data.dsList = (DataSetList)dsList.clone();
        return data;
    }
}
