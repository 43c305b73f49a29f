package com.lansalix.xapi.data.datatype;

import java.sql.Types;

/**
 * Holds the SQL data types as shared constants. Each code matches the value of the constant with
 * the same name in java.sql.Types, except NTEXT, whose -16 is the code java.sql.Types calls
 * LONGNVARCHAR. INVALID takes the largest java.sql.Types value plus one, so its code never equals
 * any JDBC type code.
 */
public class SqlDataType
{
    /**
     * Every constant in this class is created with this category name together with its numeric
     * code.
     */
    public static final String CATEGORY_NAME = "SQL";
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : BIT
     * @remark -7
     */
    public static final DataType BIT = new DataType(CATEGORY_NAME, -7, "BIT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : TINYINT
     * @remark -6
     */    
    public static final DataType TINYINT = new DataType(CATEGORY_NAME, -6, "TINYINT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : SMALLINT
     * @remark 5
     */
    public static final DataType SMALLINT = new DataType(CATEGORY_NAME, 5, "SMALLINT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : INTEGER
     * @remark 4
     */
    public static final DataType INTEGER = new DataType(CATEGORY_NAME, 4, "INTEGER");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : BIGINT
     * @remark -5
     */
    public static final DataType BIGINT = new DataType(CATEGORY_NAME, -5, "BIGINT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : FLOAT
     * @remark 6
     */
    public static final DataType FLOAT = new DataType(CATEGORY_NAME, 6, "FLOAT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : REAL
     * @remark 7
     */
    public static final DataType REAL = new DataType(CATEGORY_NAME, 7, "REAL");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : DOUBLE
     * @remark 8
     */
    public static final DataType DOUBLE = new DataType(CATEGORY_NAME, 8, "DOUBLE");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : NUMERIC
     * @remark 2
     */
    public static final DataType NUMERIC = new DataType(CATEGORY_NAME, 2, "NUMERIC");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : DECIMAL
     * @remark 3
     */
    public static final DataType DECIMAL = new DataType(CATEGORY_NAME, 3, "DECIMAL");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : CHAR
     * @remark 1
     */
    public static final DataType CHAR = new DataType(CATEGORY_NAME, 1, "CHAR");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : VARCHAR
     * @remark 12
     */
    public static final DataType VARCHAR = new DataType(CATEGORY_NAME, 12, "VARCHAR");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : LONGVARCHAR
     * @remark -1
     */
    public static final DataType LONGVARCHAR = new DataType(CATEGORY_NAME, -1, "LONGVARCHAR");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : DATE
     * @remark 91
     */
    public static final DataType DATE = new DataType(CATEGORY_NAME, 91, "DATE");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : TIME
     * @remark 92
     */
    public static final DataType TIME = new DataType(CATEGORY_NAME, 92, "TIME");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : TIMESTAMP
     * @remark 93
     */
    public static final DataType TIMESTAMP = new DataType(CATEGORY_NAME, 93, "TIMESTAMP");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : BINARY
     * @remark -2
     */
    public static final DataType BINARY = new DataType(CATEGORY_NAME, -2, "BINARY");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : VARBINARY
     * @remark -3
     */
    public static final DataType VARBINARY = new DataType(CATEGORY_NAME, -3, "VARBINARY");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : LONGVARBINARY
     * @remark -4
     */
    public static final DataType LONGVARBINARY = new DataType(CATEGORY_NAME, -4, "LONGVARBINARY");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : NULL
     * @remark 0
     */
    public static final DataType NULL = new DataType(CATEGORY_NAME, 0, "NULL");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : OTHER
     * @remark 1111
     */
    public static final DataType OTHER = new DataType(CATEGORY_NAME, 1111, "OTHER");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : JAVA_OBJECT
     * @remark 2000
     */
    public static final DataType JAVA_OBJECT = new DataType(CATEGORY_NAME, 2000, "JAVA_OBJECT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : DISTINCT
     * @remark 2001
     */
    public static final DataType DISTINCT = new DataType(CATEGORY_NAME, 2001, "DISTINCT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : STRUCT
     * @remark 2002
     */
    public static final DataType STRUCT = new DataType(CATEGORY_NAME, 2002, "STRUCT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : ARRAY
     * @remark 2003
     */
    public static final DataType ARRAY = new DataType(CATEGORY_NAME, 2003, "ARRAY");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : BLOB
     * @remark 2004
     */
    public static final DataType BLOB = new DataType(CATEGORY_NAME, 2004, "BLOB");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : CLOB
     * @remark 2005
     */
    public static final DataType CLOB = new DataType(CATEGORY_NAME, 2005, "CLOB");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : REF
     * @remark 2006
     */
    public static final DataType REF = new DataType(CATEGORY_NAME, 2006, "REF");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : DATALINK
     * @remark 70
     */
    public static final DataType DATALINK = new DataType(CATEGORY_NAME, 70, "DATALINK");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : BOOLEAN
     * @remark 16
     */
    public static final DataType BOOLEAN = new DataType(CATEGORY_NAME, 16, "BOOLEAN");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : ROWID
     * @remark -8
     */
    public static final DataType ROWID = new DataType(CATEGORY_NAME, -8, "ROWID");    
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : NCHAR
     * @remark -15
     */
    public static final DataType NCHAR = new DataType(CATEGORY_NAME, -15, "NCHAR");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : NTEXT
     * @remark -16
     */
    public static final DataType NTEXT = new DataType(CATEGORY_NAME, -16, "NTEXT");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : NVARCHAR
     * @remark -9
     */
    public static final DataType NVARCHAR = new DataType(CATEGORY_NAME, -9, "NVARCHAR");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : NCLOB
     * @remark 2011
     */
    public static final DataType NCLOB = new DataType(CATEGORY_NAME, 2011, "NCLOB");
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : SQLXML
     * @remark 2009
     */
    public static final DataType SQLXML = new DataType(CATEGORY_NAME, 2009, "SQLXML");  
    
    /**
     * @ingroup GroupPlatform_SQL_Types
     * @brief SQL Type : INVALID
     * @remark largest value defined in java.sql.Types + 1
     */
    public static final DataType INVALID = new DataType(CATEGORY_NAME, DataType.getMaxDefinitionValue(Types.class) + 1, "invalid");

    /** DataType을 Load */
    static void registerDefinedDataType()
    {
        // This registers the constants of this class with the factory before the bindings below
        // refer to them.
        DataTypeFactory.register(SqlDataType.class);

        // SQL-to-Java bindings, one entry per constant declared above. A new constant needs its
        // own line here.
        DataTypeFactory.bindConverting(BIT, JavaDataType.BOOLEAN);
        // Small integer types bind to a wider Java type: TINYINT to SHORT and SMALLINT to INT.
        DataTypeFactory.bindConverting(TINYINT, JavaDataType.SHORT);
        DataTypeFactory.bindConverting(SMALLINT, JavaDataType.INT);
        DataTypeFactory.bindConverting(INTEGER, JavaDataType.INT);
        DataTypeFactory.bindConverting(BIGINT, JavaDataType.LONG);
        DataTypeFactory.bindConverting(FLOAT, JavaDataType.FLOAT);
        // REAL binds to Java DOUBLE while FLOAT binds to Java FLOAT, so the SQL and Java names do
        // not line up one to one.
        DataTypeFactory.bindConverting(REAL, JavaDataType.DOUBLE);
        DataTypeFactory.bindConverting(DOUBLE, JavaDataType.DOUBLE);
        DataTypeFactory.bindConverting(NUMERIC, JavaDataType.BIG_DECIMAL);
        DataTypeFactory.bindConverting(DECIMAL, JavaDataType.BIG_DECIMAL);
        DataTypeFactory.bindConverting(CHAR, JavaDataType.CHAR);
        DataTypeFactory.bindConverting(VARCHAR, JavaDataType.STRING);
        DataTypeFactory.bindConverting(LONGVARCHAR, JavaDataType.STRING);
        // DATE and TIME bind to the date-only and time-only Java types. TIMESTAMP binds to the
        // full JavaDataType.DATE.
        DataTypeFactory.bindConverting(DATE, JavaDataType.ONLY_DATE);
        DataTypeFactory.bindConverting(TIME, JavaDataType.ONLY_TIME);
        DataTypeFactory.bindConverting(TIMESTAMP, JavaDataType.DATE);
        DataTypeFactory.bindConverting(BINARY, JavaDataType.BYTE_ARRAY);
        DataTypeFactory.bindConverting(VARBINARY, JavaDataType.BYTE_ARRAY);
        DataTypeFactory.bindConverting(LONGVARBINARY, JavaDataType.BYTE_ARRAY);
        DataTypeFactory.bindConverting(NULL, JavaDataType.NULL);
        DataTypeFactory.bindConverting(OTHER, JavaDataType.OBJECT);
        DataTypeFactory.bindConverting(JAVA_OBJECT, JavaDataType.OBJECT);
        // DISTINCT, STRUCT, REF and DATALINK have no Java counterpart here and bind to
        // JavaDataType.INVALID.
        DataTypeFactory.bindConverting(DISTINCT, JavaDataType.INVALID);
        DataTypeFactory.bindConverting(STRUCT, JavaDataType.INVALID);
        DataTypeFactory.bindConverting(ARRAY, JavaDataType.OBJECT_ARRAY);
        DataTypeFactory.bindConverting(BLOB, JavaDataType.BYTE_ARRAY);
        // Character large objects bind to a char array, not a String, and binary large objects
        // bind to a byte array.
        DataTypeFactory.bindConverting(CLOB, JavaDataType.CHAR_ARRAY);
        DataTypeFactory.bindConverting(REF, JavaDataType.INVALID);
        DataTypeFactory.bindConverting(DATALINK, JavaDataType.INVALID);
        DataTypeFactory.bindConverting(BOOLEAN, JavaDataType.BOOLEAN);
        DataTypeFactory.bindConverting(ROWID, JavaDataType.STRING);
        DataTypeFactory.bindConverting(NCHAR, JavaDataType.CHAR);
        DataTypeFactory.bindConverting(NVARCHAR, JavaDataType.STRING);
        DataTypeFactory.bindConverting(NTEXT, JavaDataType.STRING);
        DataTypeFactory.bindConverting(NCLOB, JavaDataType.CHAR_ARRAY);
        DataTypeFactory.bindConverting(SQLXML, JavaDataType.STRING);
        DataTypeFactory.bindConverting(INVALID, JavaDataType.INVALID);
                
        // Java 타입에서 SQL 타입으로의 변환
        DataTypeFactory.bindConverting(JavaDataType.BYTE, BINARY);
        // Java-to-SQL bindings are not the reverse of the SQL-to-Java ones above. For example, SQL
        // TINYINT binds to Java SHORT, but SHORT binds back to INTEGER, so a round trip turns
        // TINYINT into INTEGER. BYTE and OBJECT both bind to BINARY.
        DataTypeFactory.bindConverting(JavaDataType.SHORT, INTEGER);
        DataTypeFactory.bindConverting(JavaDataType.INT, INTEGER);
        DataTypeFactory.bindConverting(JavaDataType.LONG, BIGINT);
        DataTypeFactory.bindConverting(JavaDataType.FLOAT, FLOAT);
        DataTypeFactory.bindConverting(JavaDataType.DOUBLE, DOUBLE);
        DataTypeFactory.bindConverting(JavaDataType.BOOLEAN, BOOLEAN);
        DataTypeFactory.bindConverting(JavaDataType.CHAR, CHAR);
        DataTypeFactory.bindConverting(JavaDataType.BYTE_OBJECT, BINARY);
        DataTypeFactory.bindConverting(JavaDataType.SHORT_OBJECT, INTEGER);
        DataTypeFactory.bindConverting(JavaDataType.INT_OBJECT, INTEGER);
        DataTypeFactory.bindConverting(JavaDataType.LONG_OBJECT, BIGINT);
        DataTypeFactory.bindConverting(JavaDataType.FLOAT_OBJECT, FLOAT);
        DataTypeFactory.bindConverting(JavaDataType.DOUBLE_OBJECT, DOUBLE);
        DataTypeFactory.bindConverting(JavaDataType.BOOLEAN_OBJECT, BOOLEAN);
        DataTypeFactory.bindConverting(JavaDataType.CHAR_OBJECT, CHAR);
        DataTypeFactory.bindConverting(JavaDataType.STRING, VARCHAR);
        DataTypeFactory.bindConverting(JavaDataType.ONLY_DATE, DATE);
        DataTypeFactory.bindConverting(JavaDataType.ONLY_TIME, TIME);
        DataTypeFactory.bindConverting(JavaDataType.DATE, TIMESTAMP);
        DataTypeFactory.bindConverting(JavaDataType.OBJECT, BINARY);
        DataTypeFactory.bindConverting(JavaDataType.NULL, NULL);
        DataTypeFactory.bindConverting(JavaDataType.BIG_DECIMAL, NUMERIC);
        DataTypeFactory.bindConverting(JavaDataType.OBJECT_ARRAY, ARRAY);
        DataTypeFactory.bindConverting(JavaDataType.BYTE_ARRAY, BINARY);
        DataTypeFactory.bindConverting(JavaDataType.CHAR_ARRAY, CLOB);
        DataTypeFactory.bindConverting(JavaDataType.INVALID, INVALID);
    }

    /**
     * Each call declares one direction only; the reverse holds only where it is listed too.
     * INTEGER to DECIMAL is declared, DECIMAL to INTEGER is not. Pairs such as BOOLEAN and BIT are
     * listed both ways to make them mutual.
     */
    static void registerConvertible()
    {
        setAsConvertible(BOOLEAN, BIT);
        setAsConvertible(BIT, BOOLEAN);
        setAsConvertible(INTEGER, DECIMAL);
        setAsConvertible(REAL, DOUBLE);
        setAsConvertible(DOUBLE, REAL);
        setAsConvertible(DECIMAL, NUMERIC);
        setAsConvertible(FLOAT, REAL);
        setAsConvertible(REAL, FLOAT);
        setAsConvertible(CLOB, VARCHAR);
        setAsConvertible(VARCHAR, CLOB);
        setAsConvertible(BLOB, VARBINARY);
        setAsConvertible(VARBINARY, BLOB);
        setAsConvertible(BLOB, BINARY);
        setAsConvertible(BINARY, BLOB);
        setAsConvertible(LONGVARBINARY, BLOB);
        setAsConvertible(BLOB, LONGVARBINARY);

        // The integer widening chain is listed one step at a time. Adding a type inside the chain
        // means adding both of its neighbouring steps.
        setAsConvertible(BIT, TINYINT);
        setAsConvertible(TINYINT, SMALLINT);
        setAsConvertible(SMALLINT, INTEGER);
        setAsConvertible(INTEGER, BIGINT);

        setAsConvertible(FLOAT, DOUBLE);
        setAsConvertible(BIGINT, NUMERIC);
        setAsConvertible(DOUBLE, NUMERIC);

        setAsConvertible(CHAR, VARCHAR);
        setAsConvertible(VARCHAR, LONGVARCHAR);
        setAsConvertible(DOUBLE, VARCHAR);
        setAsConvertible(NUMERIC, VARCHAR);

        setAsConvertible(TIMESTAMP, VARCHAR);
        setAsConvertible(DATE, TIMESTAMP);
        setAsConvertible(TIME, TIMESTAMP);
        // This is one-way. A BIGINT value may become a TIMESTAMP, but no TIMESTAMP to BIGINT pair
        // is declared.
        setAsConvertible(BIGINT, TIMESTAMP);

        setAsConvertible(BINARY, VARBINARY);
        setAsConvertible(VARBINARY, LONGVARBINARY);

        // The table mixes categories. A Java type may appear on either side, as here and in the
        // date and time pairs below.
        setAsConvertible(JavaDataType.LONG, DECIMAL);

        // Date and time convert both ways between the SQL and Java categories, while the bindings
        // above map them in each direction.
        setAsConvertible(DATE, JavaDataType.ONLY_DATE);
        setAsConvertible(TIME, JavaDataType.ONLY_TIME);
        setAsConvertible(JavaDataType.ONLY_DATE, DATE);
        setAsConvertible(JavaDataType.ONLY_TIME, TIME);
        
        setAsConvertible(ROWID, VARCHAR);
        setAsConvertible(VARCHAR, ROWID);
        
        setAsConvertible(NCHAR, CHAR);
        setAsConvertible(CHAR, NCHAR);
        setAsConvertible(NCHAR, VARCHAR);
        
        setAsConvertible(NVARCHAR, VARCHAR);
        setAsConvertible(VARCHAR, NVARCHAR);
        
        setAsConvertible(NTEXT, LONGVARCHAR);
        setAsConvertible(LONGVARCHAR, NTEXT);
        
        setAsConvertible(NCLOB, CLOB);
        setAsConvertible(CLOB, NCLOB);

        setAsConvertible(NCLOB, VARCHAR);
        setAsConvertible(VARCHAR, NCLOB);
        
        // SQLXML converts to VARCHAR, but no VARCHAR to SQLXML pair is declared.
        setAsConvertible(SQLXML, VARCHAR);
    }

    /**
     * All convertibility pairs from this class go through this one entry point into the factory.
     */
    private static void setAsConvertible(DataType from, DataType to)
    {
        DataTypeFactory.setAsConvertible(from, to);
    }

    /**
     * The class only holds constants and static registration, so it is never instantiated.
     */
    private SqlDataType()
    {
    }
}
