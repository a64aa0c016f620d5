/*
 * A MIDlet keeps bookmarks in a Vector mirrored by a RecordStore, a history of visited URLs as a
 * doubly linked list, and recently shown page canvases in a small LRU cache. The constructor
 * builds the cache ring and opens the store, and startApp builds the menu. load serves a cached
 * canvas when it can and otherwise hands the URL to a ConnectForm. cache records a retrieved page
 * in history and in the cache. forward and backward move the history pointer and reload.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class MobiBrowser extends MIDlet {
    static final Command BACK_CMD     = new Command(Locale.BACK,   Command.BACK, 1);
    static final Command STOP_CMD     = new Command(Locale.STOP,   Command.BACK, 1);
    static final Command QUIT_CMD     = new Command(Locale.QUIT,   Command.CANCEL, 2);
    static final Command GOTO_CMD     = new Command(Locale.GOTO,   Command.SCREEN, 1);
    static final Command ADD_CMD      = new Command(Locale.ADD,    Command.SCREEN, 2);
    static final Command RENAME_CMD   = new Command(Locale.RENAME, Command.SCREEN, 1);
    static final Command REMOVE_CMD   = new Command(Locale.REMOVE, Command.SCREEN, 3);
    static final Command SEARCH_CMD   = new Command(Locale.SEARCH, Command.SCREEN, 2);
    static final Command HELP_CMD     = new Command(Locale.HELP,   Command.SCREEN, 3);

    static final String STORE_NAME = "BOOKMARKS";

    /**
     * Each element's id holds the record id it was stored under, which update and remove rely on.
     */
    Vector   bookmarks = new Vector();
    Vector   history   = new Vector();
    /**
     * Current history node; forward and backward move it without creating nodes.
     */
    History  current;
    Hashtable historyHash = new Hashtable();
    RecordStore store;
    Menu menu;


    /**
     * A page limit of 0 disables caching entirely: the constructor then creates neither lru nor
     * cacheHash, and every cache path is guarded by this test.
     */
    static final int CACHE_SIZE_PAGES = 2;
    static final int CACHE_SIZE_BYTES = 64*1024;


    Hashtable  cacheHash;
    /**
     * Sentinel of a circular doubly linked list: lru.next is the most recently used entry and
     * lru.prev the next to evict.
     */
    CacheEntry lru;
    int        cacheSizePages = CACHE_SIZE_PAGES;
    int        cacheSizeBytes = CACHE_SIZE_BYTES;
    /**
     * Running totals of cached text length and pages; cache raises them before deciding whether to
     * evict.
     */
    int        cacheUsedBytes;
    int        cacheUsedPages;

    public void addBookmark(Bookmark b) {
        int i, n = bookmarks.size();
        for (i = 0; i < n; i++) {
            // A bookmark equal to b is updated in place and keeps its record id, so no second
            // record is written for it.
            if (b.equals(bookmarks.elementAt(i))) {
                Bookmark old = (Bookmark)bookmarks.elementAt(i);
                old.pos = b.pos;
                old.url = b.url;
                updateBookmark(old);
                return;
            }
        }
        bookmarks.addElement(b);
        byte[] data = b.pack();
        try {
            // If adding the record fails, the bookmark stays in memory only and its id is not set
            // here.
            b.id = store.addRecord(data, 0, data.length);
        } catch (Exception e) {}
    }

    public void updateBookmark(Bookmark b) {
        byte[] data = b.pack();
        try {
            store.setRecord(b.id, data, 0, data.length);
        } catch (Exception e) {}
    }

    public void removeBookmark(int i) {
        try {
            // A failed delete is ignored; the in-memory entry is removed regardless.
            store.deleteRecord(((Bookmark)bookmarks.elementAt(i)).id);
        } catch (Exception e) {}
        bookmarks.removeElementAt(i);
    }

    private void openStore() {
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            int nRecords = store.getNextRecordID();
            // A next record id of 1 means no record was ever added, so a new store is seeded with
            // the predefined bookmarks.
            if (nRecords == 1) {
                for (int i = 0; i < Locale.PREDEFINED_BOOKMARKS.length; i++) {
                    addBookmark(Locale.PREDEFINED_BOOKMARKS[i]);
                }
            } else {
                for (int i = 1; i < nRecords; i++) {
                    try {
                        bookmarks.addElement(new Bookmark(i, store.getRecord(i)));
                    } catch (InvalidRecordIDException e) {
                        // Ids of deleted records throw here and are skipped, so ids 1..nRecords-1
                        // may have gaps.
                        continue;
                    }
                }
            }
        } catch (Exception e) {}
    }

    private void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
            } catch (Exception e) {}
        }
    }

    public static String removeHttpPrefix(String url)
    {
        return url.substring(url.indexOf(':')+3); // skip scheme and "://"
    }

    public static String getHost(String url)
    {
        int from = url.indexOf(':');
        int till = url.indexOf('/', from+3);
        if (till < 0) {
            till = url.length(); // no path: the whole URL is the host part
        }
        return url.substring(0, till);
    }

    public static String getBaseUrl(String url)
    {
        if (getHost(url).length() == url.length()) {
            return url + "/"; // no path: the host's root is the base
        }
        return url.substring(0, url.lastIndexOf('/')+1);
    }

    public void load(String url, int pos)
    {
        if (cacheSizePages > 0) {
            CacheEntry entry = (CacheEntry)cacheHash.get(url);
            if (entry != null) { // requested page is in cache
                // On a hit the entry moves to the front of the LRU ring and its canvas is shown at
                // once; pos is not used.
                entry.unlink();
                lru.link(entry);
                Display.getDisplay(this).setCurrent(entry.canvas);
                return;
            }
        }
        new ConnectForm(url, pos, this);
    }


    public void forward()
    {
        if (current != null && current.forward != null) {
            // current moves before loading, so when cache is later called with the same URL it
            // matches current.url and adds no history node.
            current = current.forward;
            load(current.url, current.pos);
        }
    }

    public void backward()
    {
        if (current != null && current.backward != null) {
            current = current.backward;
            load(current.url, current.pos);
        }
    }

    public void setCurrentPosition(int pos)
    {
        // Requires a current page; the position is also saved as a bookmark titled Locale.LAST.
        current.pos = pos;
        addBookmark(new Bookmark(pos, Locale.LAST, current.url));
    }


    public MobiBrowser() {
        if (cacheSizePages > 0) {
            lru = new CacheEntry();
            // A sentinel pointing to itself is the empty ring.
            lru.next = lru.prev = lru;
            cacheHash = new Hashtable();
        }
        openStore();
    }

    //
    // Display error alert with specified message, then show the given screen
    //
    public void error(String msg)
    {
        error(msg, menu);
    }

    public void error(String msg, Displayable nextForm)
    {
        Alert alert = new Alert(Locale.ERROR, msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, nextForm);
    }

    protected void destroyApp(boolean unconditional) {
        closeStore();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        menu = new Menu(this, null);
    }

    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    //
    // Record page in history and cache the page retrieved from specified URL
    //
    public void cache(String url, ReaderCanvas canvas)
    {
        // A new node becomes the forward link of the old current, overwriting any earlier forward
        // chain, though the history Vector still holds those nodes.
        if (current == null || !url.equals(current.url)) { // not a page moved to backward or forward
            History h = new History();
            h.url = url;
            if ((h.backward = current) != null) {
                current.forward = h;
            }
            current = h;
            history.addElement(h);
            historyHash.put(url, h);
        }
        if (cacheSizePages > 0) {
            CacheEntry entry;
            entry = (CacheEntry)cacheHash.get(url);
            if (entry == null) { // add new entry
                cacheUsedBytes += canvas.textLength;
                cacheUsedPages += 1;
                // Eviction is needed only when the ring is non-empty and a limit is exceeded. With
                // 64 KB and 2 pages, after caching 30 KB and 30 KB, a third 20 KB page makes 80 KB
                // over 3 pages; evicting the oldest gives 50 KB over 2, which ends the loop.
                if (lru.isEmpty() || (cacheUsedPages <= cacheSizePages && cacheUsedBytes <= cacheSizeBytes)) {
                    // pool of cache entries is not exhausted
                    entry = new CacheEntry();
                } else {
                    // replace some existed page
                    do {
                        // At least one entry is evicted, and the last one evicted is reused for
                        // the new page.
                        entry = lru.prev;
                        entry.unlink();
                        cacheHash.remove(entry.url);
                        cacheUsedBytes -= entry.canvas.textLength;
                        cacheUsedPages -= 1;
                        entry.canvas = null; // help GC
                    } while(!lru.isEmpty() && cacheUsedBytes > cacheSizeBytes);
                }
                entry.url = url;
                cacheHash.put(url, entry);
            } else { // remove entry from LRU list
                // The entry is unlinked here and relinked at the front below, with its canvas
                // replaced.
                entry.unlink();
            }
            entry.canvas = canvas;
            lru.link(entry);
        }
    }

    //
    // History element: node of the forward/backward navigation list
    //
    static class History {
        String   url;
        int      pos;
        History  forward;
        History  backward;
    }

    static class CacheEntry {
        CacheEntry next;
        CacheEntry prev;
        String     url;
        ReaderCanvas canvas;

        /**
         * Inserts entry directly after this node; on the sentinel that makes it most recent.
         */
        void link(CacheEntry entry) {
            entry.next = next;
            next.prev = entry;
            entry.prev = this;
            next = entry;
        }
        /**
         * The entry's own next and prev stay stale until it is linked again.
         */
        void unlink() {
            next.prev = prev;
            prev.next = next;
        }
        boolean isEmpty() {
            return next == this;
        }
    }
}
