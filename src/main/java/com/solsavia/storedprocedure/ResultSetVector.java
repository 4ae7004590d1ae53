/*
 * Holds results as a list of rows, each row itself a Vector of column values. Rows are added whole
 * through addResultRow(Vector), or built value by value with addResult, which appends to the row
 * last started by addResultRow().
 */
package com.solsavia.storedprocedure;

import java.util.Vector;

public class ResultSetVector extends Vector {

    private Vector _currentResultRow ;   // for internal use by addResult


    public ResultSetVector() {
        super();
    }

    public ResultSetVector(Vector p_singleResultRow) {
        super();
        addResultRow(p_singleResultRow) ;
    }

    public void addResultRow(Vector p_resultRow) {
        add(p_resultRow) ;
    }

    public void addResultRow() {
        _currentResultRow = new Vector();
        addResultRow(_currentResultRow) ;
    }

    /**
     * Starts a row on first use. A row passed to addResultRow(Vector) does not become the current
     * row.
     */
    public void addResult(Object p_object) {
        if (_currentResultRow == null)
            addResultRow();
        _currentResultRow.add(p_object) ;
    }


    public int getRowCount() { return size();}

    /**
     * Read from the first row only; 0 when there are no rows.
     */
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
