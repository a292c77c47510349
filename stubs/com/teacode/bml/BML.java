/*
 * Stand-in for the outside library com.teacode (BML): only the members this code calls, in a
 * format of its own that the query server stand-in writes with save.
 */
package com.teacode.bml;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One value, written as a tag byte and its data: N null, S string (int length, UTF-8 bytes),
 * L long, C collection (int count, items), M map (int count, key and value pairs).
 */
public final class BML {
	private BML() {}

	public static Object load(InputStream in) throws IOException {
		return read(new DataInputStream(new BufferedInputStream(in)));
	}

	private static Object read(DataInputStream in) throws IOException {
		final int tag = in.readByte();
		switch (tag) {
		case 'N':
			return null;
		case 'S':
			final byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		case 'L':
			return in.readLong();
		case 'C': {
			final int n = in.readInt();
			final List<Object> list = new ArrayList<Object>(n);
			for (int i = 0; i < n; i++) list.add(read(in));
			return list;
		}
		case 'M': {
			final int n = in.readInt();
			final Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (int i = 0; i < n; i++) map.put(read(in), read(in));
			return map;
		}
		default:
			throw new IOException("BML: unknown tag " + tag);
		}
	}

	public static void save(Object value, OutputStream out) throws IOException {
		final DataOutputStream data = new DataOutputStream(out);
		write(value, data);
		data.flush();
	}

	private static void write(Object value, DataOutputStream out) throws IOException {
		if (value == null) {
			out.writeByte('N');
		} else if (value instanceof String) {
			final byte[] b = ((String) value).getBytes(StandardCharsets.UTF_8);
			out.writeByte('S');
			out.writeInt(b.length);
			out.write(b);
		} else if (value instanceof Long) {
			out.writeByte('L');
			out.writeLong((Long) value);
		} else if (value instanceof Collection) {
			out.writeByte('C');
			out.writeInt(((Collection<?>) value).size());
			for (Object o : (Collection<?>) value) write(o, out);
		} else if (value instanceof Map) {
			out.writeByte('M');
			out.writeInt(((Map<?, ?>) value).size());
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				write(e.getKey(), out);
				write(e.getValue(), out);
			}
		} else {
			throw new IOException("BML: cannot write " + value.getClass().getName());
		}
	}
}
