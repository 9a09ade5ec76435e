/*
 * Persists one byte record. Callers write through output, then save() stores the buffer as record
 * 1 of the named record store. load() opens record 1 and exposes it through input, which must be
 * read in the order it was written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Storage {

  public ByteArrayOutputStream baos=new ByteArrayOutputStream();
  public DataOutputStream output=new DataOutputStream(baos);
  public DataInputStream input=null;

  String storeName;

  public Storage(String storeName) {
    this.storeName=storeName;
  }

  public final void save() {
    RecordStore rs=null;
    try {
      byte[] strm=baos.toByteArray();
      rs=RecordStore.openRecordStore(storeName,false);
      rs.setRecord(1,strm,0,strm.length);
      rs.closeRecordStore();
    } catch(Exception e1) {
      // record store missing: create it and add the first record
      try {
        byte[] strm=baos.toByteArray();
        rs=RecordStore.openRecordStore(storeName,true);
        // The first record added to a new store gets id 1, which matches the id used by setRecord
        // and getRecord.
        rs.addRecord(strm,0,strm.length);
        rs.closeRecordStore();
      } catch(Exception e2) {
      } 
    } finally {
      try {
        output.close();
        baos.close();
      } catch(Exception e3) {
        // don't care
      }
    }
  }

  public final boolean load() {
    input=null;
    byte[] strm=null;
    RecordStore rs=null;
    try {
      rs=RecordStore.openRecordStore(storeName,false);
      strm=rs.getRecord(1);
      input=new DataInputStream(new ByteArrayInputStream(strm));
      return true;
    } catch(Exception e) {
      // Leaves input null when the store or record 1 is missing.
      return false;
    }
  }
}
