/*
 * Builds readable text dumps of platform data: single variables, variable lists, datasets, dataset
 * lists and the container holding both. Each type has an info method for a short summary and a
 * detail method for a full listing. The list and container methods build their output by calling
 * the per-item methods, so detail(PlatformData) goes through detail(VariableList) and
 * detail(DataSetList) down to the private writers for columns, rows and removed rows. Each public
 * method returns "null" for a null argument, and the class keeps no state beyond its static
 * constants.
 */
package com.lansalix.xapi.data;

/**
 * 플랫폼의 데이터를 정보를 String형태로 출력하는 디버깅 유틸리티이다.
 */
public class Debugger {

    /**
     * Read once from the host, so every line break in the output follows the platform's own
     * separator.
     */
    static private final String NEW_LINE = System.getProperty("line.separator").intern();
    /**
     * Indexed directly by ds.getRowType(i) in detailDataRows, so row types 0 to 3 print as normal,
     * inserted, updated and removed; any other row type makes that lookup throw.
     */
    static private final String ROW_TYPE_NAMES[] = new String[] {"normal", "inserted", "updated", "removed"};
    /**
     * Has two roles: it caps the starting capacity of the buffers (four times this for the list
     * and container dumps), and it is the length above which a dataset string cell is printed as
     * string[length] instead of its text.
     */
    static private final int MAX_LENGTH = 1024;

    public Debugger() {
    }

    public String info(Variable var) {
        return detail(var);
    }

    /**
     * Gives one line of the form name=..., type=..., value=...; a binary value is shown only as
     * blob[length], and any other value is read through getString and quoted. Unlike dataset
     * cells, a long string value here is never shortened.
     */
    public String detail(Variable var) {

        if ( var == null)
            return "null".intern();

        StringBuffer sb = new StringBuffer(32);

        String name = var.getName();
        String type = DataTypes.toStringType(var.getType());

        if ( name == null)
            sb.append("name=null");
        else
            sb.append("name=").append(name);

        sb.append(", type=").append(type);

        sb.append(", value=");
        // The declared type, not the stored object, chooses between getBlob and getString, so byte
        // content is never printed as text.
        if ( DataTypes.isBinary(var.getType())) {
            byte[] value = var.getBlob();
            if (value == null)
                sb.append("null".intern());
            else
                sb.append("blob[").append(value.length).append(']');
        } 
        else {
            String value = var.getString();
            if (value == null)
                sb.append("null".intern());
            else
                sb.append('"').append(value).append('"');
        }

        return sb.toString();
    }

    public String info(VariableList vl) {
        return detail(vl);
    }

    /**
     * Writes one line per variable inside variable=[ ... ], with every entry after the first
     * starting with ", " after the tab. For example, two variables give variable=[, then a tab and
     * index=0 (a, T, "1"), then a tab and , index=1 (b, T, null), then ]. An empty list returns
     * variable=[] with no line breaks.
     */
    public String detail(VariableList vl) {

        if ( vl == null)
            return "null".intern();

        int count = vl.size();
        if ( count == 0)
            return "variable=[]".intern();

        // Only a starting size, since the buffer grows as needed: 10 variables give 32 + 160 =
        // 192, while 100 give 1632, which is cut back to 1024.
        int bufferSize = 32 + count * 16;
        if(bufferSize > MAX_LENGTH) bufferSize = MAX_LENGTH;
        StringBuffer sb = new StringBuffer(bufferSize);
        sb.append("variable=[").append(NEW_LINE);

        for ( int i = 0; i < count; i++) {
            Variable var = vl.get(i);
            String name = var.getName();
            String type = DataTypes.toStringType(var.getType());

            // \t index=0 (name, type, value)
            sb.append("\t");
            if(i > 0) sb.append(", ");
            sb.append("index=").append(i);
            sb.append(" (").append(name);
            sb.append(", ").append(type);

            if ( DataTypes.isBinary(var.getType())) {
                byte[] value = var.getBlob();
                if (value == null)
                    sb.append(", null");
                else
                    sb.append(", blob[").append(value.length).append(']');
            } 
            else {
                String value = var.getString();
                if (value == null)
                    sb.append(", null");
                else
                    sb.append(", \"").append(value).append('"');
            }

            sb.append(')').append(NEW_LINE);
        }

        sb.append(']');
        return sb.toString();
    }

    /**
     * Prints only metadata and counts, never column or row content; detail(DataSet) reuses this
     * line as the first part of its output.
     */
    public String info(DataSet ds) {

        if ( ds == null)
            return "null".intern();

        int columnCount = ds.getColumnCount();
        int rowCount = ds.getRowCount();

        StringBuffer sb = new StringBuffer(128);

        String name = ds.getName();
        String alias = ds.getAlias();
        String charset = ds.getCharset();
        boolean isStoreDataChanges = ds.isStoreDataChanges();

        sb.append("name=").append(name);
        sb.append(", alias=").append(alias);
        sb.append(", columnCount=").append(columnCount);
        sb.append(", rowCount=").append(rowCount);
        sb.append(", charset=").append(charset);
        sb.append(", isStoreDataChanges=").append(isStoreDataChanges);

        return sb.toString();
    }

    /**
     * Output order is fixed: summary line, column headers, current rows (with the saved values of
     * updated rows), then removed rows only if any exist. Each section writer starts with its own
     * line break, so the sections follow one another without extra separators.
     */
    public String detail(DataSet ds) {

        if ( ds == null)
            return "null".intern();

        //count
        int columnCount = ds.getColumnCount();
        int rowCount = ds.getRowCount();

        // For example, 5 columns and 100 rows give 128 + 160 + 8000 = 8288, which is cut back to
        // 1024.
        int bufferSize = 128 + columnCount * 32 + rowCount * columnCount * 16;
        if(bufferSize > MAX_LENGTH) bufferSize = MAX_LENGTH;
        StringBuffer sb = new StringBuffer(bufferSize);

        // name=gds, alias=gds, columnCount=1, rowCount=2, charset=UTF-8, isStoreDataChanges=false
        sb.append(info(ds));

        // column=[ \n  \t index=0 (name, type, size) \n]
        detailColumnHeaders(ds, sb);

        // row=[ \n  \t index=0 ({rowtype}) [ 'column value' \n]
        detailDataRows(ds, sb);

        detailRemovedDataRows(ds, sb);

        return sb.toString();
    }

    /**
     * Wraps the one-line info of each dataset in dataset=[ ... ], using the same index and ", "
     * layout as the variable list.
     */
    public String info(DataSetList dl) {

        if ( dl == null)
            return "null".intern();

        int count = dl.size();
        if ( count == 0)
            return "dataset=[]".intern();

        int bufferSize = count*128;
        StringBuffer sb = new StringBuffer(bufferSize);
        sb.append("dataset=[").append(NEW_LINE);

        for ( int i = 0; i < count; i++) {
            sb.append("\t");
            if(i > 0) sb.append(", ");

            sb.append("index=").append(i);
            sb.append(" (");

            sb.append(info(dl.get(i)));

            sb.append(')').append(NEW_LINE);
        }

        sb.append(']');
        return sb.toString();
    }

    /**
     * Unlike info, an empty list gives an empty string rather than dataset=[]. Each dataset's full
     * dump is preceded by a banner with its index padded to three digits, for example ----------
     * index=007 ----------.
     */
    public String detail(DataSetList dl) {

        if ( dl == null)
            return "null".intern();

        int count = dl.size();
        int bufferSize = count * 256;
        if(bufferSize> (MAX_LENGTH * 4)) bufferSize = (MAX_LENGTH * 4);
        StringBuffer sb = new StringBuffer(bufferSize);

        for ( int i = 0; i < count; i++) {
            // Needed because the previous dataset's dump ends with ] and no line break, so without
            // it the next banner would share that line.
            if(i > 0)
                sb.append(NEW_LINE);

            // ---------- index=000 ----------
            sb.append("---------- ").append("index=").append(leftPad(i, 3)).append(" ----------");
            sb.append(NEW_LINE);

            // name=gds, alias=gds, columnCount=1, rowCount=2, charset=UTF-8, isStoreDataChanges=false
            // column=[ \t index=0 (name, type, size) ]
            // row=[ \t index=0 ({rowtype}) [ 'column value' \n]
            sb.append(detail(dl.get(i)));
        }

        return sb.toString();
    }

    /**
     * Gives the variable summary, a line break, then the dataset summary. Because
     * info(VariableList) delegates to detail, the variable part lists every variable value even in
     * this short form.
     */
    public String info(PlatformData data) {

        if ( data == null)
            return "null".intern();

        VariableList vl = data.getVariableList();
        DataSetList dl = data.getDataSetList();

        int varCount = vl.size();
        int dsCount = dl.size();

        int bufferSize = 32 + varCount * 16 + dsCount * 128;
        if(bufferSize > (MAX_LENGTH * 4)) bufferSize = (MAX_LENGTH * 4);
        StringBuffer sb = new StringBuffer(bufferSize);

        //variable=[...]
        sb.append(info(vl));

        sb.append(NEW_LINE);

        //dataset=[...]
        sb.append(info(dl));

        return sb.toString();
    }

    /**
     * Same layout as info, but each dataset is dumped in full under its own index banner.
     */
    public String detail(PlatformData data) {

        if ( data == null)
            return "null".intern();

        VariableList vl = data.getVariableList();
        DataSetList dl = data.getDataSetList();

        int varCount = vl.size();
        int dsCount = dl.size();

        int bufferSize = 32 + varCount * 16 + dsCount * 256;
        if(bufferSize > (MAX_LENGTH * 4)) bufferSize = (MAX_LENGTH * 4);
        StringBuffer sb = new StringBuffer(bufferSize);

        //variable=[...]
        sb.append(detail(vl));

        sb.append(NEW_LINE);

        //dataset=[...]
        sb.append(detail(dl));

        return sb.toString();
    }

    /**
     * Appends a line break and then ", column=[", so the section reads as a continuation of the
     * summary line. Each column shows its name, type and size, and a constant column also shows
     * its value. The cast depends on isConstant being true only for ConstantColumnHeader
     * instances.
     */
    private void detailColumnHeaders(DataSet ds, StringBuffer sb) {

        sb.append(NEW_LINE);
        int count = ds.getColumnCount();
        if ( count == 0) {
            sb.append(", column=[]");
            return;
        }

        sb.append(", column=[").append(NEW_LINE);

        for ( int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);

            String columnName = header.getName();
            String dataType = DataTypes.toStringType(header.getDataType());
            int dataSize = header.getDataSize();

            // \t index=0 (columnName, dataType, dataSize)
            sb.append("\t");
            if(i > 0) sb.append(", ");

            sb.append("index=").append(i);
            sb.append(" (").append(columnName);
            sb.append(", ").append(dataType);
            sb.append(", ").append(dataSize);

            if(header.isConstant()) {
                Object value = ((ConstantColumnHeader)header).getValue();
                if ( value == null)
                    sb.append(", null");
                else
                    sb.append(", \"").append(value).append('"');
            }

            sb.append(')').append(NEW_LINE);
        }

        sb.append(']');
    }

    /**
     * Prints each row as its index, its row type name and all of its cell values. For an updated
     * row (type 2) that still has its saved original, an extra line shows those saved values, read
     * through getSavedData and getSavedStringData. A string longer than MAX_LENGTH is shown only
     * by its length, so a 2000-character value prints as string[2000]. With no rows, the section
     * is row=[].
     */
    private void detailDataRows(DataSet ds, StringBuffer sb) {

        sb.append(NEW_LINE);
        int columnCount = ds.getColumnCount();
        int rowCount = ds.getRowCount();
        if ( rowCount == 0) {
            sb.append(", row=[]");
            return;
        }

        sb.append(", row=[").append(NEW_LINE);

        for ( int i = 0; i < rowCount; i++) {
            int rowType = ds.getRowType(i);
            String rowTypeStr = ROW_TYPE_NAMES[rowType];

            // \t index=0 {rowtype} [ 'column value' \n]
            sb.append("\t");
            if(i > 0) sb.append(", ");

            sb.append("index=").append(i);
            sb.append(' ').append(rowTypeStr).append(" (");

            for ( int j = 0; j < columnCount; j++) {
                if(j > 0) sb.append(", ");

                // The column header's type, not the cell's content, decides the blob or string
                // path, so every cell in a column is shown the same way.
                if ( DataTypes.isBinary(ds.getColumn(j).getDataType())) {
                    byte[] value = ds.getBlob(i, j);
                    if ( value == null)
                        sb.append("null".intern());
                    else
                        sb.append("blob[").append(value.length).append(']');
                } 
                else {
                    String value = ds.getString(i, j);
                    if ( value == null)
                        sb.append("null".intern());
                    else {
                        int len = value.length();
                        if (len > MAX_LENGTH)
                            sb.append("string[").append(len).append("]");
                        else
                            sb.append('"').append(value).append('"');
                    }
                }
            } // for

            sb.append(')').append(NEW_LINE);

            // row type 2 = updated
            if ( rowType == 2 && ds.hasSavedRow(i)) {
                // \t\t, index=0 saved (value, ...)
                sb.append("\t\t");
                sb.append(", index=").append(i);
                sb.append(" saved (");

                for ( int j = 0; j < columnCount; j++) {
                    if ( j > 0)
                        sb.append(", ");

                    if ( DataTypes.isBinary(ds.getColumn(j).getDataType())) {
                        byte[] value = (byte[])ds.getSavedData(i, j);
                        if ( value == null)
                            sb.append("null".intern());
                        else
                            sb.append("blob[").append(value.length).append(']');
                    } 
                    else {
                        String value = ds.getSavedStringData(i, j);
                        if ( value == null)
                            sb.append("null".intern());
                        else {
                            int len = value.length();
                            if (len > MAX_LENGTH)
                                sb.append("string[").append(len).append("]");
                            else
                                sb.append('"').append(value).append('"');
                        }
                    }
                } // for

                sb.append(')').append(NEW_LINE);
            }

        } // for

        sb.append(']');
    }

    /**
     * Adds nothing at all when there are no removed rows, unlike the column and row sections,
     * which print empty brackets. The index shown is the position among the removed rows, not the
     * row's former position in the dataset.
     */
    private void detailRemovedDataRows(DataSet ds, StringBuffer sb) {
        int columnCount = ds.getColumnCount();
        int rowCount = ds.getRemovedRowCount();

        if ( rowCount == 0) {
            return;
        }

        sb.append(NEW_LINE);
        sb.append(", removed row=[").append(NEW_LINE);

        for ( int i = 0; i < rowCount; i++) {

            // \t index=0 (value, ...)
            sb.append("\t");
            if(i > 0) sb.append(", ");

            sb.append("index=").append(i);
            sb.append(" removed (");

            for ( int j = 0; j < columnCount; j++) {
                if ( j > 0)
                    sb.append(", ");

                if ( DataTypes.isBinary(ds.getColumn(j).getDataType())) {
                    // The cast assumes that removed data in a binary column is held as a byte
                    // array.
                    byte[] value = (byte[])ds.getRemovedData(i, j);
                    if ( value == null)
                        sb.append("null".intern());
                    else
                        sb.append("blob[").append(value.length).append(']');
                } 
                else {
                    String value = ds.getRemovedStringData(i, j);
                    if ( value == null)
                        sb.append("null".intern());
                    else {
                        int len = value.length();
                        if (len > MAX_LENGTH)
                            sb.append("string[").append(len).append("]");
                        else
                            sb.append('"').append(value).append('"');
                    }
                }
            }

            sb.append(')').append(NEW_LINE);
        }

        sb.append(']');
    }

    /**
     * Adds zeros in front until the text reaches len characters; when the number already has len
     * or more digits, the count is zero or less and the loop does not run. For example, leftPad(7,
     * 3) gives "007" and leftPad(1234, 3) gives "1234".
     */
    private String leftPad(int n, int len) {
        String source = String.valueOf(n);
        char ch = '0';
        StringBuffer value = new StringBuffer();

        int count = len - source.length();
        for ( int i = 0; i < count; i++) {
            value.append(ch);
        }

        value.append(source);
        return value.toString();
    }
}
