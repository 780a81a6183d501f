import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * One record store by name. Each call opens the store and closes it again.
 */
public class SaveStore {
    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    /**
     * Returns the bytes of record id, or null when the store or the record does not exist.
     */
    public byte[] read(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.name, false);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Replaces record id, creating the store if needed. A missing record is added, repeating the
     * add until the id exists.
     */
    public void write(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.name, true);
            try {
                store.setRecord(id, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                while (store.addRecord(data, 0, data.length) < id) {
                }
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
