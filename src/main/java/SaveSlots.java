/*
 * Opens three record-store save slots and reports whether a slot holds any data. Each slot is kept
 * in stores at its index, from 0 to 2.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveSlots {
    RecordStore[] stores = new RecordStore[3];

    public SaveSlots(GameState gameState) {
        for(int i = 0; i < this.stores.length; ++i) {
            try {
                // The store names are "ds0", "ds1" and "ds2", and passing true creates a store
                // that does not exist yet. If opening fails, the error is printed and that entry
                // stays null.
                this.stores[i] = RecordStore.openRecordStore(new StringBuffer("ds").append(i).toString(), true);
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only when the slot's store holds at least one record. A store that reports it
     * is not open counts as empty.
     */
    final boolean hasRecords(int slot) {
        try {
            if (this.stores[slot].getNumRecords() == 0) {
                return false;
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
