// Stand-in for the agent framework that loads and runs collectors; only what SELinuxV1 calls.
package com.ibm.jac;

import java.util.Arrays;
import java.util.Vector;

/**
 * Rows of one table returned by a collector: a header row first, then the data rows.
 */
public class Message {

    private final String tableName;

    private final Vector dataVector = new Vector();

    public Message(String tableName) {
        this.tableName = tableName;
    }

    public Vector getDataVector() {
        return dataVector;
    }

    /**
     * The table name, then each row on a line of its own.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(tableName);
        for (Object row : dataVector) {
            text.append(System.lineSeparator()).append(Arrays.toString((Object[]) row));
        }
        return text.toString();
    }
}
