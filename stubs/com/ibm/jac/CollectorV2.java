// Stand-in for the agent framework that loads and runs collectors; only what SELinuxV1 calls.
package com.ibm.jac;

import java.util.Vector;

/**
 * Base class of a collector: the framework asks it for its tables and runs executeV2.
 */
public abstract class CollectorV2 {

    public abstract CollectorTable[] getTables();

    public abstract Vector getParameters();

    public abstract int getReleaseNumber();

    public abstract String[] getCompatibleOS();

    public abstract Message[] executeV2();

    /**
     * Message for one error table: a header row, then a row holding the text.
     */
    protected Message errorMessage(String text) {
        Message message = new Message("ERROR");
        message.getDataVector().addElement(new String[] {"ERROR"});
        message.getDataVector().addElement(new String[] {text});
        return message;
    }

    /**
     * A table the collector returns: its name and its columns in the order added.
     */
    public static class CollectorTable {

        private final String name;

        private final Vector columns = new Vector();

        public CollectorTable(String name) {
            this.name = name;
        }

        public void addColumn(Column column) {
            columns.addElement(column);
        }

        public Vector getColumns() {
            return columns;
        }

        /**
         * A column: its name, java.sql.Types type and size.
         */
        public static class Column {

            private final String name;

            private final int sqlType;

            private final int size;

            public Column(String name, int sqlType, int size) {
                this.name = name;
                this.sqlType = sqlType;
                this.size = size;
            }

            public String getName() {
                return name;
            }
        }
    }
}
