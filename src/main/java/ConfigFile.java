import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The fake-filesystem class
public final class ConfigFile
{
	// The filesystem handle
	private static RecordStore store = null;
	
	// The filesystem properties/attributes
	private static int recordCount, recordSize;
	// The filesystem index data
	private static byte[] header;
	// The filesystem record cache (one entry per virtual file)
	private static byte[][] cache;
	
	// The virtual file's properties/attributes
	String name;
	/**
	 * This is the position in the index. Virtual file i lives in record i + 2 because record 1
	 * holds the descriptor. An unknown name keeps 0 and so refers to the first file.
	 */
	int index;
	// The virtual file's buffer
	ByteArrayOutputStream buffer;
	
	// Creates a new virtual file
	public ConfigFile(String name) throws Exception
	{
		// Copy the filename
		this.name = name;
		// Default to the first entry
		index = 0;
		// We don't have a buffer yet
		buffer = null;
		// Wrap the filesystem index data inside a data input stream
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(header));
		// Loop through all the entries in the index
		for (int i = 0; i < recordCount; ++i)
		{
			// Check if the current filename matches the filename in our file descriptor
			if (dis.readUTF().equals(name))
			{
				// If it does, then read the rest of the entry
				dis.readInt();
				// Each index entry is a UTF name, an int and a short. That is why a non-matching
				// entry skips 6 bytes past its int and short.
				dis.readShort();
				// Store the index
				index = i;
				// And stop
				break;
			}
			
			// Go ahead and skip the next few bytes so that we can continue checking the names
			dis.skip(6);
		}
		// Close the stream
		dis.close();
		dis = null;
	}
	// Loads the file
	public final void load() throws Exception
	{
		// Use the store.getRecord function to lazy-load the file into the cache
		cache[index] = store.getRecord(index + 2);
	}
	// Stores the file
	public final void save() throws Exception
	{
		// If the file is cached
		if (cache[index] != null)
		{
			// When something was written
			if (buffer != null)
			{
				// Setup a pointer
				int i;
				// Get the buffer data
				byte[] buf = buffer.toByteArray();
				// Copy the buffer data over the cached record
				for (i = Math.min(buf.length, cache[index].length); --i >= 0;) cache[index][i] = buf[i];
				// Copy it to the record store
				store.setRecord(index + 2, cache[index], 0, cache[index].length);
				// Free the buffer stream
				buffer = null;
			}
			
			// Purge the cache
			cache[index] = null;
		}
	}
	// Opens an input stream
	public final DataInputStream openInput() throws Exception
	{
		// Open a data input stream from the cached record
		return new DataInputStream(new ByteArrayInputStream(cache[index]));
	}
	// Opens an output stream
	public final DataOutputStream openOutput() throws Exception
	{
		// Create a new buffer, and open a data output stream from it
		return new DataOutputStream(buffer = new ByteArrayOutputStream());
	}
	// Public-static interface //
	
	// Checks if the filesystem is valid & up-to-date
	public static final boolean isValid()
	{
		// Open the record store
		open(false);
		// The magic flag
		boolean magic = false;
		// Assume no errors occured
		try
		{
			// Check if there's more than one record
			if (store.getNumRecords() > 1)
			{
				// The filesystem is valid only when the header magic is "MFS00"
				magic = new String(store.getRecord(1), 0, 5).equals("MFS00");
			}
		}
		catch (Exception e)
		{
		}
		// Close the record
		closeStore();
		// Return the magic flag
		return magic;
	}

	// Creates a new filesystem
	public static final void writeStore(String s, int sec) throws Exception
	{
		// Open the record store
		open(true);
		// Get the number of records already in the store
		int numRecords = store.getNumRecords();
		// Get the resource
		DataInputStream dis = DeviceUtil.openResource(s);
		// Skip the next five bytes
		dis.skip(5);
		// Read the record count
		recordCount = dis.readShort();
		// Read the index size
		recordSize = dis.readShort();
		// Create the index buffer and read it
		header = new byte[dis.readShort()];
		dis.readFully(header);
		// Close the resource
		dis.close();
		// The resource is read again from its start: the first recordSize bytes are the descriptor
		// copied into record 1, and the file bodies follow back to back in index order.
		dis = null;
		// Open the resource again
		dis = DeviceUtil.openResource(s);
		// Create the buffer
		byte[] data = new byte[recordSize];
		// Read the file system's descriptor
		dis.readFully(data);
		// If the record store didn't had any records then create the filesystem descriptor
		if (numRecords == 0) store.addRecord(new byte[5], 0, 5);
		// Open the index as a data input stream
		DataInputStream indexStream = new DataInputStream(new ByteArrayInputStream(header));
		// Loop through all the entries in the index
		for (int i = 0; i < recordCount; ++i)
		{
			// Read the name
			indexStream.readUTF();
			// Skip the next 4 bytes
			indexStream.readInt();
			// Read the size, then the record data from the resource
			byte[] record = new byte[indexStream.readShort()];
			// Each body's length comes from the short in its index entry. Records that already
			// exist are overwritten, and only missing ones are appended.
			dis.readFully(record);
			// Check if the record exists
			if (1 + i < numRecords) store.setRecord(i + 2, record, 0, record.length);
			// No? The create it
			else store.addRecord(record, 0, record.length);
		}
		// Close the index stream
		indexStream.close();
		// Write the new header
		store.setRecord(1, data, 0, data.length);
		// Close the resource
		dis.close();
		// The descriptor in record 1 is written only after every file record, so the magic appears
		// only once all the files are in place.
		dis = null;
		// Close the record store
		closeStore();
	}
	// Reads the index data
	public static final void readIndex() throws Exception
	{
		// Open the record store
		open(false);
		// Open an input stream
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Skip the next five bytes (magic)
		dis.skip(5);
		// Read the record count
		recordCount = dis.readShort();
		// Read the index size
		recordSize = dis.readShort();
		// Create the index buffer
		header = new byte[dis.readShort()];
		// Create the cache buffer
		cache = new byte[recordCount][];
		// Read the index
		dis.readFully(header);
		// Close the stream
		dis.close();
		// The store stays open here because load and save read and write it. close() releases it.
		dis = null;
	}
	// Closes the filesystem
	public static final void close() {closeStore();header=null;cache=null;}
	
	// Opens the record store
	private static void open(boolean create)
	{
		// Open failures are swallowed. In isValid a null store then makes getNumRecords throw, and
		// the check reports false.
		try {store = RecordStore.openRecordStore("store", create);}
		catch(Exception e){;}
	}
	// Closes the record store
	private static void closeStore()
	{
		// store is cleared only when closing succeeds.
		try {store.closeRecordStore();store=null;}
		catch(Exception e){;}
	}
}
