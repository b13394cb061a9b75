package com.sonyericsson.o2calendar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Uses data streams to pack data and store in
 * RMS.
 */
public final class RecordDatabase {

    /** recordStore reference */
    private RecordStore recordStore;
    /** internal record counter */
    private int valueCount = 0;
    /** the name of the store */
    String storeName = "";
    /** output buffer */
    ByteArrayOutputStream outBuffer = null;
    /** output stream */
    DataOutputStream out = null;
    /** input buffer */
    private ByteArrayInputStream inBuffer = null;
    /** input stream */
    private DataInputStream inStream = null;

    /**
     * Constructor
     */
    RecordDatabase() {
    }

    /**
     * Write the record to persistent storage, or close the input stream
     * if the store was opened for reading.
     */
    public void save() {
        try {
            // A non-null out means the store is in write mode, and the whole buffer is stored as
            // one record.
            if (out != null) {
                recordStore = RecordStore.openRecordStore(storeName, true);
                // RMS record IDs start at 1. Only record 1 is used, so saving again overwrites it
                // and the store never grows past one record.
                if (recordStore.getNumRecords() != 0) {
                    // overwrite the first record
                    recordStore.setRecord(1, outBuffer.toByteArray(), 0, outBuffer.toByteArray().length);
                } else {
                    recordStore.addRecord(outBuffer.toByteArray(), 0, outBuffer.toByteArray().length);
                }
                recordStore.closeRecordStore();
                // Clearing the write state means a second save() writes nothing until out is set
                // up again.
                outBuffer.reset();
                out.close();
                recordStore = null;
                outBuffer = null;
                out = null;
            } else if (inStream != null) {
                // Read mode: this closes the store that open() left open, so each successful
                // open() needs a matching save().
                inBuffer.reset();
                inStream.close();
                recordStore.closeRecordStore();
                inStream = null;
            }
        } catch (RuntimeException e) {
            // Failures are only logged, so the caller cannot tell a failed write or close from a
            // successful one.
            Log.log("Failed to load Database", 10);
        } catch (Exception e) {
            Log.log("Failed to load Database", 10);
        }
        // A write that failed leaves the store it opened open; it is closed here.
        if (out != null && recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            recordStore = null;
        }
    }

    /**
     * Open the record store with specified name.
     * @param name record store name
     * @return true if record store successfully loaded
     */
    public boolean open(final String name) {
        boolean success = false;
        try {
            // With createIfNecessary false, a missing store throws, which is caught below and
            // gives false.
            recordStore = RecordStore.openRecordStore(name, false);
            if (recordStore == null) {
                Log.log("Record store not found", 0);
                return success;
            } else {
                if (recordStore.getNumRecords() == 0) {
                    Log.log("No record", 0);
                    // The empty store is closed here, so after a false result there is nothing for
                    // save() to close.
                    recordStore.closeRecordStore();
                    return success;
                } else {
                    // Reads the single record that save() writes.
                    final byte[] rec = recordStore.getRecord(1);
                    inBuffer = new ByteArrayInputStream(rec);
                    inStream = new DataInputStream(inBuffer);
                    Log.log("Loaded " + name, 0);
                    success = true;
                }
            }
        } catch (RuntimeException e) {
            Log.log("Failed to load Database", 10);
        } catch (Exception e) {
            Log.log("Failed to load Database", 10);
        }
        return success;
    }

    /**
     * Delete the record store with the specified name.
     *
     * @param name record store name
     * @return always true
     */
    public static boolean delete(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            Log.log("Failed to delete Database", 10);
        }
        // Returns true even when the delete failed or the store did not exist.
        return true;
    }

    /**
     * Write the int value to temporary RMS record.
     *
     * @param val value to write
     */
    public void saveInt(final int val) {
        try {
            out.writeInt(val);
        } catch (Exception e) {
            Log.log("Failed to save value", 10);
        }
        // Counts attempted writes, including ones that failed.
        valueCount++;
    }

    /**
     * Write the string value to temporary RMS record.
     * String should be less than 65535 bytes long!
     *
     * @param val value to write
     */
    public void saveString(final String val) {
        try {
            // writeUTF stores a 2-byte length and then modified UTF-8. An encoded string over
            // 65535 bytes throws, and that value is logged and left out.
            out.writeUTF(val);
        } catch (Exception e) {
            Log.log("Failed to save string", 10);
        }
        valueCount++;
    }

    /**
     * Write the long value to temporary RMS record.
     *
     * @param val value to write
     */
    public void saveLong(final long val) {
        try {
            out.writeLong(val);
        } catch (Exception e) {
            Log.log("Failed to save long", 10);
        }
        valueCount++;
    }

    /**
     * Write the boolean value to temporary RMS record.
     *
     * @param val value to write
     */
    public void saveBoolean(final boolean val) {
        try {
            out.writeBoolean(val);
        } catch (Exception e) {
            Log.log("Failed to save boolean", 10);
        }
        valueCount++;
    }

    /**
     * Reads long from RMS
     *
     * @return long from RMS
     */
    public long loadLong() {
        try {
            // Values must be read back in the same order and types as they were written.
            return inStream.readLong();
        } catch (Exception e) {
            Log.log("Failed to load long", 10);
        }
        // A stored -1 cannot be told apart from a failed read.
        return -1;
    }

    /**
     * Reads int from RMS
     *
     * @return int from RMS
     */
    public int loadInt() {
        try {
            return inStream.readInt();
        } catch (Exception e) {
            Log.log("Failed to load int", 10);
        }
        return -1;
    }

    /**
     * Read string from RMS.
     *
     * @return String from RMS
     */
    public String loadString() {
        try {
            return inStream.readUTF();
        } catch (Exception e) {
            Log.log("Failed to load string", 10);
        }
        // A failed read and a stored empty string both give "".
        return "";
    }

    /**
     * Read boolean from RMS
     *
     * @return boolean from RMS
     */
    public boolean loadBoolean() {
        try {
            return inStream.readBoolean();
        } catch (Exception e) {
            Log.log("Failed to load boolean", 10);
        }
        return false;
    }

}
