/**
 * Holds a bookmark's record id, page position, name and URL, and converts them to and from a byte
 * record: the position in bytes 0–3, the packed name length in byte 4, then the name bytes, then
 * the URL bytes; a 3-byte name with a 10-byte URL makes an 18-byte record with the URL at offset
 * 8.
 */
public class Bookmark 
{ 
	int id;
	int pos;
	String name;
	String url;

	byte[] pack() { 
		byte[] nameBytes = Converter.packString(name);
		byte[] urlBytes = url.getBytes();
		byte[] raw = new byte[5 + nameBytes.length + urlBytes.length];
		Converter.packInt(raw, 0, pos);
		raw[4] = (byte)nameBytes.length;
		System.arraycopy(nameBytes, 0, raw, 4+1, nameBytes.length);
		System.arraycopy(urlBytes, 0, raw, 4+1+nameBytes.length, urlBytes.length);
		return raw;
	}

	void unpack(byte[] raw) 
	{ 
		pos = Converter.unpackInt(raw, 0);
		// Masking reads the length byte as 0–255 instead of a negative value.
		int len = raw[4] & 0xFF;
		name = Converter.unpackString(raw, 5, len);
		url = new String(raw, 5+len, raw.length-5-len);
	}

	public int hashCode() { 
		return url.hashCode() ^ name.hashCode();
	}

	public boolean equals(Object o) { 
		return (o instanceof Bookmark)
			&& name.equals(((Bookmark)o).name)
			&& ((name == Locale.LAST) || url.equals(((Bookmark)o).url));
	}

	Bookmark(int id, byte[] raw) { 
		this.id = id;
		unpack(raw);
	}

	Bookmark(int pos, String name, String url) { 
		this.pos = pos;
		this.name = name;
		this.url = url;
	}
}
