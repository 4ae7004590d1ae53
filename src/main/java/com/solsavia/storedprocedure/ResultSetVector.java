package com.solsavia.storedprocedure;

import java.util.Vector;

/**
 * Each element is one row held as a Vector; the column count comes from the first row only.
 */
public class ResultSetVector extends Vector {

    private Vector _currentResultSet ;   // for internal use by addResult


    public ResultSetVector() {
        super();
    }

    public ResultSetVector(Vector p_singleResultRow) {
        super();
        addResultRow(p_singleResultRow) ;
    }

    public void addResultRow(Vector p_resultSet) {
        add(p_resultSet) ;
    }

    public void addResultRow() {
        _currentResultSet = new Vector();
        addResultRow(_currentResultSet) ;
    }

    /**
     * Appends to the row from the last no-argument addResultRow, starting one if none exists; rows
     * passed in as Vectors are never targeted.
     */
    public void addResult(Object p_object) {
        if (_currentResultSet == null)
            addResultRow();
        _currentResultSet.add(p_object) ;
    }


    public int getRowCount() { return size();}

    public int getColumnCount() {
        int result = 0 ;
        int rowCount = getRowCount();
        if (rowCount > 0) {
            Vector firstRow = (Vector)get(0) ;
            result = firstRow.size() ;
        }
        return result ;
    }

}
