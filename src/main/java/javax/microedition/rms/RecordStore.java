package javax.microedition.rms;

import com.ixlelor.GloftSORA.R;
import com.miratix.MiraTixActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A MIDP record store kept in one file of the app's private folder named by string tempRoot.
 * The file is rewritten on every change; records are never deleted, so record i has id i + 1.
 */
public class RecordStore {

	private final File file;

	private final ArrayList<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file) {
		this.file = file;
	}

	public static RecordStore openRecordStore(String name, boolean createIfNecessary)
			throws RecordStoreException {
		// Each open reads the file into a new object. Two opens of the same name share no records,
		// and whichever writes last wins.
		RecordStore store = new RecordStore(fileFor(name));
		if (store.file.exists())
			store.read();
		else if (createIfNecessary)
			store.write();
		else
			throw new RecordStoreException("no record store " + name);
		return store;
	}

	public static void deleteRecordStore(String name) throws RecordStoreException {
		// File.delete gives false both when the file is missing and when deleting fails.
		if (!fileFor(name).delete())
			throw new RecordStoreException("no record store " + name);
	}

	private static File fileFor(String name) {
		MiraTixActivity activity = MiraTixActivity.getInstance();
		// The store name is used directly as the file name inside the tempRoot folder.
		return new File(new File(activity.getFilesDir(), activity.getString(R.string.tempRoot)), name);
	}

	public int getNumRecords() {
		return records.size();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		// The copy keeps later changes to data out of the store. An end past data pads the record
		// with zeros.
		records.add(Arrays.copyOfRange(data, offset, offset + numBytes));
		// If the write fails, the record stays in memory but not in the file, and no id is
		// returned.
		write();
		// The new id is the size after adding, so the first record gets id 1.
		return records.size();
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes)
			throws RecordStoreException {
		check(recordId);
		records.set(recordId - 1, Arrays.copyOfRange(data, offset, offset + numBytes));
		write();
	}

	public int getRecordSize(int recordId) throws RecordStoreException {
		check(recordId);
		return records.get(recordId - 1).length;
	}

	public byte[] getRecord(int recordId) throws RecordStoreException {
		check(recordId);
		// A copy, so callers cannot change the stored record.
		return records.get(recordId - 1).clone();
	}

	/**
	 * Every change is already in the file, so there is nothing left to do.
	 */
	public void closeRecordStore() throws RecordStoreException {
	}

	private void check(int recordId) throws RecordStoreException {
		if (recordId < 1 || recordId > records.size())
			throw new RecordStoreException("invalid record id " + recordId);
	}

	/**
	 * The file holds the record count, then each record as its length and its bytes.
	 */
	private void read() throws RecordStoreException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// A count of 0 or less reads no records.
			for (int n = in.readInt(); n > 0; n--) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				records.add(record);
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	private void write() throws RecordStoreException {
		// If the folder cannot be made, opening the file fails and is reported as a
		// RecordStoreException.
		file.getParentFile().mkdirs();
		// FileOutputStream truncates the file first, so a failure partway through leaves a short
		// file, and a later read then fails.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}
}
