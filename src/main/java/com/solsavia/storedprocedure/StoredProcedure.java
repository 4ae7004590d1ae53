/*
 * Base for procedures that describe their parameters and run with a Vector of parameters and an
 * optional JDBC connection. The constructor calls init, which sets up an empty description list
 * and then calls the subclass's defineParamDescription. That method registers each parameter
 * through addParamDescription, which stores one Hashtable per parameter under the COLUMN_* keys
 * and updates the counts. getUsageDescription and getReturnColumnNames later read that list and
 * pick entries by their COLUMN_TYPE value from DatabaseMetaData.
 */
package com.solsavia.storedprocedure;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Hashtable;
import java.util.Vector;

public abstract class StoredProcedure {

    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_PARAM_INDEX = "COLUMN_PARAM_INDEX";
    public static final String COLUMN_DESCRIPTION = "COLUMN_DESCRIPTION";
    public static final String COLUMN_TYPE = "COLUMN_TYPE"; // DatabaseMetaData.procedureColumnIn (or Out or *Result)
    public static final String COLUMN_DATABASE_TYPE = "COLUMN_DATABASE_TYPE";

    public static final String procedureResultUnknown = "resultUnknown";
    public static final String procedureNoResult = "noResult";
    public static final String procedureReturnsResult = "returnsResult";

    protected int _numberOfParameters ;
    protected int _numberOfInparameters ;
    protected int _numberOfOutparameters ;
    private Vector _paramDescriptionList ;



    public StoredProcedure() {
        init();
    }

    /**
     * defineParamDescription runs from the constructor, before the subclass's field initializers
     * and constructor body, so it must not depend on subclass fields set there.
     */
    protected void init() {
        _numberOfParameters = 0 ;
        _numberOfInparameters = 0 ;
        _paramDescriptionList = new Vector();
        defineParamDescription() ; // Instantiate parameters (description)
    }

    /**
     * This method return the version of this class. A subclass
     * must not override this method (!):
     * @return version String in the form of <major>.<minor>
     */
    public final String getVersion() {return "1.2"; }

    public abstract String getProcedureType() ;
    public abstract String getProcedureName() ;
    public int getNumberOfParameters() { return _numberOfParameters ; }
    public int getNumberOfInparameters() { return _numberOfInparameters ; }
    /**
     * Lists input parameters, plus any entry that has no COLUMN_TYPE, as a list given to
     * setParamDescriptionList may contain. Inputs a and b with a result column r give "call
     * name(a, b)".
     */
    public String getUsageDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("call ") ;
        buffer.append(getProcedureName()) ;
        buffer.append("(") ;
        Vector paramDescriptions = getParamDescriptionList();
        int size = paramDescriptions.size();
        Hashtable aParam;
        Integer columnType;
        for (int i=0; i<size; i++) {
            aParam = (Hashtable)paramDescriptions.elementAt(i);
            columnType = (Integer)aParam.get(COLUMN_TYPE);
            if ((columnType == null) || (columnType.intValue() == DatabaseMetaData.procedureColumnIn)) {
                // A comma goes before every name except the first, which is detected by the buffer
                // still ending in the opening parenthesis.
                if (buffer.charAt(buffer.length() - 1) != '(')
                    buffer.append(", ");
                buffer.append(aParam.get(COLUMN_NAME));
            }
        }
        buffer.append(")") ;
        return buffer.toString();

    }

    /**
     * Returns the names of procedureColumnResult entries in the order they were registered, or
     * null rather than an empty array when there are none; each name must be a String.
     */
    public String[] getReturnColumnNames() {

        String[] result = null;
        Vector list = new Vector() ;

        for (int i=0; i<getParamDescriptionList().size(); i++ ) {
            Hashtable aParamDict = (Hashtable)getParamDescriptionList().elementAt(i) ;

            Integer columnType = (Integer)aParamDict.get(COLUMN_TYPE);
            if (columnType != null) {
                if (DatabaseMetaData.procedureColumnResult == columnType.intValue()) {
                    list.add(aParamDict.get(COLUMN_NAME)) ;
                }
            }
        }

        int count = list.size();

        if (count > 0) {
            result = new String[count];
            for (int i=0; i<list.size(); i++) {
                result[i] = (String)list.elementAt(i) ;
            }
        }

        return result;
    }

    public abstract void defineParamDescription() ;
    public abstract boolean requiresDatabaseConnection() ; // Either need a database connection or not
    public abstract Vector executeProcedureWithParameters(Vector params, Connection conn) throws Exception ;

    protected void addParamDescription(String colName, String p_description,
        int colType) {
            addParamDescription(colName, p_description, colType, null);
    }

    /**
     * Defaults to an input parameter with no database type name.
     */
    protected void addParamDescription(String colName, String p_description) {
        addParamDescription(colName, p_description, DatabaseMetaData.procedureColumnIn);
    }

    /**
     * A null name, description or type name is left out of the map, since a Hashtable cannot hold
     * null values; COLUMN_TYPE is always stored.
     */
    protected void addParamDescription(String colName, String p_description,
        int colType, String typeName) {
        Hashtable dict = new Hashtable();

        if (colName != null) {
            dict.put(COLUMN_NAME, colName);
        }

        if (p_description != null) {
            dict.put(COLUMN_DESCRIPTION, p_description);
        }

        // Only procedureColumnIn and procedureColumnResult have counters of their own; any other
        // type, such as procedureColumnOut, adds only to the total.
        switch (colType) {
            case DatabaseMetaData.procedureColumnIn:
                _numberOfInparameters++;
                break;
            case DatabaseMetaData.procedureColumnResult:
                _numberOfOutparameters++;
                break;
        }

        dict.put(COLUMN_TYPE, new Integer(colType));

        if (typeName != null) {
            dict.put(COLUMN_DATABASE_TYPE, typeName);
        }

        getParamDescriptionList().addElement(dict);
        _numberOfParameters++;
    }


    // Property: ParamDescriptionList
    public Vector getParamDescriptionList() { return _paramDescriptionList; }
    /**
     * Replaces the list but leaves the counters, which still reflect the earlier
     * addParamDescription calls.
     */
    public void setParamDescriptionList(Vector p_paramDescriptionList) {
        _paramDescriptionList = p_paramDescriptionList;
    }

}
