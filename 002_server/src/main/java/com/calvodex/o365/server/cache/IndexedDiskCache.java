package com.calvodex.o365.server.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Objects kept on disk by index, so large post-processing sets stay out of memory. Each object is
 * serialized to the end of the cache's data file; the index keeps where the latest copy starts,
 * and {@link #indexField} lets an object be found by a field value.
 */
public class IndexedDiskCache {

	private final File folder;
	private final RandomAccessFile data;
	private final CacheSpace.CacheConfiguration configuration;
	/**
	 * Index to {start offset, byte length} of the latest copy in cache.data. It is sorted, so
	 * readers go in index order.
	 */
	private final TreeMap<Integer, long[]> positions = new TreeMap<>();
	/**
	 * Field value to index. Indexing the same field again points it at the newer index.
	 */
	private final HashMap<String, Integer> fieldIndex = new HashMap<>();
	private int nextIndex;

	public IndexedDiskCache(String name, CacheSpace.CacheConfiguration configuration) throws IOException {
		this.configuration = configuration;
		folder = new File(CacheSpace.getRoot(), name);
		// A folder of the same name left by an earlier run is wiped, so a new cache always starts
		// empty.
		FileUtils.deleteQuietly(folder);
		folder.mkdirs();
		data = new RandomAccessFile(new File(folder, "cache.data"), "rw");
	}

	/**
	 * Indexes start at 0 and each is handed out once. setObject does not check that an index came
	 * from here.
	 */
	public synchronized int getNextIndex() {
		return nextIndex++;
	}

	public synchronized void setObject(int index, Object value) throws IOException {
		// Null values are rejected when a valueClass is set.
		if (configuration.valueClass != null && !configuration.valueClass.isInstance(value)) {
			throw new IllegalArgumentException(value.getClass() + " is not " + configuration.valueClass);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serialized to memory first, so the length is known before writing and a failed
		// serialization leaves the file unchanged.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		// Always appended. Setting an index again leaves the old bytes in the file but
		// unreachable, so the file only grows until clearCacheSpace.
		long position = data.length();
		data.seek(position);
		data.write(bytes.toByteArray());
		positions.put(index, new long[]{position, bytes.size()});
	}

	public synchronized void indexField(int index, String field) {
		fieldIndex.put(field, index);
	}

	synchronized Object getObject(int index) throws IOException, ClassNotFoundException {
		long[] position = positions.get(index);
		if (position == null) {
			return null;
		}
		byte[] bytes = new byte[(int) position[1]];
		data.seek(position[0]);
		data.readFully(bytes);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}

	/** The object indexed under the field value, or null. */
	public Object get(String field) throws IOException, ClassNotFoundException {
		Integer index;
		// Only the map read holds the lock here; getObject takes the lock again for the file read.
		synchronized (this) {
			index = fieldIndex.get(field);
		}
		return index == null ? null : getObject(index);
	}

	public synchronized CacheReader getCacheReader() {
		// The keys are copied, so the reader needs no lock and is unaffected by later setObject
		// calls.
		return new CacheReader(this, new ArrayList<>(positions.keySet()).iterator());
	}

	/** Closes the data file and removes the cache's folder. */
	public synchronized void clearCacheSpace() {
		try {
			data.close();
		} catch (IOException e) {
			// the folder is removed either way
		}
		positions.clear();
		fieldIndex.clear();
		// The data file is closed, so the cache cannot be used after this.
		FileUtils.deleteQuietly(folder);
	}
}
