/*
 * Wraps a Cursor and adds _data and mime_type columns when the wrapped cursor lacks them. The
 * added columns get indexes just past the real ones, and column lookups, names, types and string
 * reads check those indexes before delegating. The added _data always reads as null, and the added
 * mime_type reads as the fixed mimeValue.
 */
package app.support;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;

public class VirtualColumnCursor extends CursorWrapper {
    /**
     * -1 means the wrapped cursor already has that column; any other value is the index of the
     * added column.
     */
    public final int dataColumnIndex, mimeColumnIndex;
    public final String mimeValue;

    public VirtualColumnCursor(Cursor cursor, String mimeValue) {
        super(cursor);
        if (cursor.getColumnIndex("_data") >= 0) {
            dataColumnIndex = -1;
        } else {
            // Example: a wrapped cursor with 3 columns and neither name gets _data at 3 and
            // mime_type at 4; when _data is already present, mime_type goes at 3.
            dataColumnIndex = cursor.getColumnCount();
        }
        if (cursor.getColumnIndex("mime_type") >= 0) {
            mimeColumnIndex = -1;
        } else if (dataColumnIndex == -1) {
            mimeColumnIndex = cursor.getColumnCount();
        } else {
            mimeColumnIndex = dataColumnIndex + 1;
        }
        this.mimeValue = mimeValue;
    }

    /**
     * True when the wrapped cursor has _data itself, so no column is added.
     */
    public final boolean hasDataColumn() {
        return dataColumnIndex == -1;
    }

    public final boolean hasMimeColumn() {
        return mimeColumnIndex == -1;
    }

    @Override
    public int getColumnCount() {
        int base = super.getColumnCount();
        // Adds one for each added column, so 3 real columns with both names missing report 5.
        if (!hasDataColumn()) base += 1;
        if (!hasMimeColumn()) base += 1;
        return base;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Case is ignored when matching the added columns; every other name goes to the wrapped
        // cursor.
        if (!hasDataColumn() && "_data".equalsIgnoreCase(columnName)) return dataColumnIndex;
        if (!hasMimeColumn() && "mime_type".equalsIgnoreCase(columnName)) return mimeColumnIndex;
        return super.getColumnIndex(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == dataColumnIndex) return "_data";
        if (columnIndex == mimeColumnIndex) return "mime_type";
        return super.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        if (hasDataColumn() && hasMimeColumn()) return super.getColumnNames();
        String[] sourceNames = super.getColumnNames();
        // copyOf pads with nulls up to the extended count, and the added names then fill their
        // slots.
        String[] allNames = Arrays.copyOf(sourceNames, getColumnCount());
        if (!hasDataColumn()) {
            allNames[dataColumnIndex] = "_data";
        }
        if (!hasMimeColumn()) {
            allNames[mimeColumnIndex] = "mime_type";
        }
        return allNames;
    }

    @Override
    public String getString(int columnIndex) {
        // The added _data holds no path, so it reads as null and its type is FIELD_TYPE_NULL.
        if (!hasDataColumn() && columnIndex == dataColumnIndex) return null;
        if (!hasMimeColumn() && columnIndex == mimeColumnIndex) return mimeValue;
        return super.getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        if (!hasDataColumn() && columnIndex == dataColumnIndex) return Cursor.FIELD_TYPE_NULL;
        if (!hasMimeColumn() && columnIndex == mimeColumnIndex) return Cursor.FIELD_TYPE_STRING;
        return super.getType(columnIndex);
    }
}
