/**
 * Collects the English interface strings, the language code, the byte-to-character mapping, the
 * built-in bookmark set and the key help text as class constants.
 */
public class Locale { 
	public static final String NEW_BOOKMARK      = "New bookmark";
	public static final String EDIT_BOOKMARK     = "Edit bookmark";
	public static final String BOOKMARKS         = "Bookmarks";
	public static final String REFRESH           = "Refresh";
	public static final String BACKWARD          = "Backward";
	public static final String FORWARD           = "Forward";
	/**
	 * Bookmark.equals tests a name against this exact String object, and a bookmark so named
	 * matches another by name alone, ignoring the URL.
	 */
	public static final String LAST              = "Last";
	public static final String STOP              = "Stop";
	public static final String NAME              = "Name";
	public static final String HISTORY           = "History";
	public static final String EMPTY_NAME        = "Bookmark name should not be empty";
	public static final String BACK              = "Back";
	public static final String QUIT              = "Quit";
	public static final String GOTO              = "Go to";
	public static final String ADD               = "Add";
	public static final String URL               = "Address";
	public static final String RENAME            = "Rename";
	public static final String REMOVE            = "Delete";
	public static final String SEARCH            = "Search";
	public static final String WEB_SEARCH        = "Web search";
	public static final String SEARCH_IN     	 = "Search in";
	public static final String HELP              = "Help";
	public static final String BEGIN             = "Begin";
	public static final String END               = "End";
	public static final String ERROR             = "Error";
	public static final String MENU              = "Main menu";
	public static final String NOT_FOUND         = "String not found";
	public static final String CONNECTION_FAILURE= "Connection failed";
	public static final String CONNECTING        = "Connectiong to ";
	public static final String LANGUAGE          = "English";
	/**
	 * ConnectForm sends this as the Content-Language header of HTTP requests.
	 */
	public static final String LANGUAGE_CODE     = "en";
	public static final String INTERNET          = "Internet"; 
	public static final char   HYPHEN            = '-';
	 
	/**
	 * Treats each byte as a one-byte character code 0–255; masking stops sign extension, so byte
	 * -1 gives character 255 rather than 65535.
	 */
	public static char getChar(byte b) { 
		return (char)(b & 0xff);
	}
	public static int split(StringBuffer buf, int wrapLen) { 
		return -1;
	}

	/**
	 * Each entry starts at page position 0, and its record id stays at the default 0.
	 */
	static Bookmark[] PREDEFINED_BOOKMARKS = new Bookmark[] { 
		new Bookmark(0, "CNN", "http://www.cnn.com"), 
		new Bookmark(0, "Gutenberg", "http://www.gutenberg.org"), 
		new Bookmark(0, "Virginia e-books", "http://etext.lib.virginia.edu/ebooks/ebooklist.html")
    };

	/**
	 * Shown by HelpForm; each line pairs a key with its action in the reader.
	 */
	static final String HELP_TEXT = "Control keys:\n"
		+ "down:screen forward\n"
		+ "right:line forward\n"
		+ "left:line backward\n"
		+ "up:screen backward\n"
		+ "fire:goto URL\n"
		+ "*  page backward\n"
		+ "#  page forward\n"
		+ "0  main menu\n"
		+ "1-9 N lines forward\n"
		;
}
