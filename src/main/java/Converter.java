/*
 * Converts an int to and from four big-endian bytes at an offset, and a string to and from UTF-8
 * bytes, using the platform charset if UTF-8 is reported unsupported.
 */
import java.io.UnsupportedEncodingException;

public class Converter 
{ 
	static void packInt(byte[] raw, int offs, int val) { 
		raw[offs] = (byte)(val >> 24);
		raw[offs+1] = (byte)(val >> 16);
		raw[offs+2] = (byte)(val >> 8);
		raw[offs+3] = (byte)val;
	}

	static int unpackInt(byte[] raw, int offs) { 
		// The first byte needs no mask because shifting left by 24 pushes its sign bits out, so
		// bytes 80 00 00 01 give -2147483647.
		return (raw[offs] << 24) | ((raw[offs+1] & 0xFF) << 16) | ((raw[offs+2] & 0xFF) << 8) | (raw[offs+3] & 0xFF);
	}

	static byte[] packString(String s) { 
		try { 
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException x) { 
			return s.getBytes();
		}
	}

	static String unpackString(byte[] raw, int offs, int len) { 
		try { 
			return new String(raw, offs, len, "UTF-8");
		} catch (UnsupportedEncodingException x) { 
			return new String(raw, offs, len);
		}
	}
}
