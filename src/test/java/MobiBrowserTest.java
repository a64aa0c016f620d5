/*
 * JUnit tests that start the browser MIDlet in the emulator and drive it from its first menu
 * through loading, reading, links, bookmarks, history, cache, search and local files. A static
 * loopback HTTP server starts once before every test, serves resources under /web and records each
 * request URI. Each test calls start, then moves through screens with select, command and key,
 * which all end in settle so the host has handled the input before the asserts run. next waits for
 * a new screen of a given type. paint replays a ReaderCanvas onto a recording Graphics so drawn
 * lines and link colours can be checked.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

// The MIDlet runs in MicroEmulator's Headless host, loaded by the JVM's class loader; its screens
// are driven through their commands and keys, its pages served by a loopback server or jar://.
public class MobiBrowserTest {
    static String site;
    /**
     * Shared by all tests and never cleared, so tests count loads as the difference from a size
     * taken part way through.
     */
    static Vector requests = new Vector(); // every request URI the server has had

    MobiBrowser browser;
    Display display;
    DisplayAccess access;
    /**
     * The screen the last call to next returned; next waits for a current screen that is a
     * different object from this one.
     */
    Displayable shown;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build site; the
        // backlog of 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The URI is recorded with its query before any delay, so a test can see that /slow
            // has arrived while its answer is still held back.
            requests.addElement(x.getRequestURI().toString());
            if (path.equals("/slow")) {
                // Holding /slow back for a second gives a test time to stop the load before the
                // answer comes.
                try { Thread.sleep(1000); } catch (InterruptedException e) {}
            }
            InputStream in = MobiBrowserTest.class.getResourceAsStream("/web" + path);
            if (in == null || path.endsWith("/")) { // the search's answer too
                in = MobiBrowserTest.class.getResourceAsStream("/web/index.html");
            }
            // One read into a 64 KiB buffer, and its count n is used both as the declared length
            // and as the number of bytes written, so header and body agree.
            byte[] body = new byte[64 * 1024];
            int n = in.read(body);
            x.sendResponseHeaders(200, n);
            x.getResponseBody().write(body, 0, n);
            x.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void start(String rms) throws Exception {
        // The system class loader puts the MIDlet's classes in the same loader as the test's, so
        // the cast below and direct reads of fields such as canvas.text work. "file" keeps record
        // stores on disk so they outlive a restart; "memory" is used where that does not matter.
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", rms, "MobiBrowser"});
        browser = (MobiBrowser) MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(browser).getDisplayAccess();
        display = Display.getDisplay(browser);
        next(Menu.class);
    }

    // waits for a screen of that type other than the one seen last
    Displayable next(Class type) throws Exception {
        // Polls at most 100 times at 50 ms, about five seconds. If it times out while the same
        // screen is still current, the type check below still passes.
        for (int i = 0; i < 100 && !(type.isInstance(display.getCurrent()) && display.getCurrent() != shown); i++) {
            Thread.sleep(50);
        }
        assertTrue("showing " + display.getCurrent(), type.isInstance(display.getCurrent()));
        return shown = display.getCurrent();
    }

    // waits until the host has handled the events before this call, and the repaints they asked for
    void settle() throws Exception {
        // The first callSerially runs after the events queued before it; repaints those events
        // request may be queued after it, so a second round waits for those too. Each round gives
        // up after 100 waits of 20 ms.
        for (int round = 0; round < 2; round++) {
            // A one-element array lets the lambda set the flag, since a captured local must be
            // effectively final.
            final boolean[] done = {false};
            display.callSerially(() -> done[0] = true);
            for (int i = 0; i < 100 && !done[0]; i++) {
                Thread.sleep(20);
            }
        }
    }

    void command(Command c) throws Exception {
        // Passes the command to the current screen's listener, as a soft key on the device would.
        access.commandAction(c, display.getCurrent());
        settle();
    }

    void select(int item) throws Exception {
        ((List) display.getCurrent()).setSelectedIndex(item, true);
        command(List.SELECT_COMMAND);
    }

    void key(int code) throws Exception {
        // Press and release are both sent so handlers acting on either one run.
        access.keyPressed(code);
        access.keyReleased(code);
        settle();
    }

    // key 0 opens the page's menu; then an item of it is chosen
    void pageMenu(int item) throws Exception {
        key(Canvas.KEY_NUM0);
        select(item);
    }

    int gameKey(int action) {
        // Key codes for game actions depend on the device, so they are asked of the current canvas
        // rather than written as constants.
        return ((Canvas) display.getCurrent()).getKeyCode(action);
    }

    ReaderCanvas open(String url) throws Exception {
        browser.load(url, 0);
        ReaderCanvas canvas = (ReaderCanvas) next(ReaderCanvas.class);
        // The extra settle lets the new canvas finish the work its first display asks for before a
        // test reads it.
        settle();
        return canvas;
    }

    static String text(ReaderCanvas canvas) {
        // Only the first textLength chars of the buffer hold the page's text.
        return new String(canvas.text, 0, canvas.textLength);
    }

    static String items(List list) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            // Joins the entries with commas and no leading comma, e.g. "Bookmarks,Address".
            buf.append(i == 0 ? "" : ",").append(list.getString(i));
        }
        return buf.toString();
    }

    static int timerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its unnamed threads "Timer-" plus a number, so this counts the
            // live timers.
            n += t.getName().startsWith("Timer-") ? 1 : 0;
        }
        return n;
    }

    static Painted paint(ReaderCanvas canvas) {
        Painted g = new Painted();
        // Painting straight onto the recorder bypasses the host's screen, so the result does not
        // depend on repaint timing.
        canvas.paint(g);
        return g;
    }

    // A Graphics that keeps the lines drawn, and the colour each link is drawn in
    static class Painted extends Graphics {
        /**
         * lines gets one entry per drawString call; links maps each substring drawn to the colour
         * set at the time, and a later draw of the same text replaces it.
         */
        Vector lines = new Vector();
        Hashtable links = new Hashtable();
        int colour;
        boolean slider;

        public void setColor(int rgb) { colour = rgb; }
        public void setFont(Font font) {}
        public void fillRect(int x, int y, int width, int height) {}
        /**
         * Records whether any line was drawn while the slider's colour was set.
         */
        public void drawLine(int x1, int y1, int x2, int y2) { slider |= colour == ReaderCanvas.SLIDER_POS_COLOR; }
        public void drawString(String s, int x, int y, int anchor) { lines.addElement(s); }
        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            links.put(s.substring(offset, offset + len), new Integer(colour));
        }
        /**
         * A fixed clip of the whole 240 by 320 area makes the canvas paint all of it.
         */
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 240; }
        public int getClipHeight() { return 320; }
    }

    @Test
    public void startStoresBookmarksAndQuitKeepsThem() throws Exception {
        // Deleting the stored records first makes start("file") begin with the default bookmarks;
        // listFiles gives null when the folder is absent, which the loop condition allows for.
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        File[] stores = suite.listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        start("file");
        // The positions here are the indexes later calls to select and pageMenu use, e.g. 0 for
        // Bookmarks and 7 for Quit.
        assertEquals("Bookmarks,Address,History,Backward,Forward,Web search,Help,Quit", items((List) shown));
        select(0);
        BookmarkList list = (BookmarkList) next(BookmarkList.class);
        assertEquals("CNN,Gutenberg,Virginia e-books", items(list));
        // The first RENAME_CMD opens the form for the selected bookmark, which is the first one;
        // the second, sent from the form, saves the name. The accented name checks that text
        // survives the store.
        command(MobiBrowser.RENAME_CMD);
        ((EditBookmarkForm) next(EditBookmarkForm.class)).name.setString("Zprávy ČTK");
        command(MobiBrowser.RENAME_CMD);
        assertEquals("Zprávy ČTK,Gutenberg,Virginia e-books", items((List) next(BookmarkList.class)));
        command(MobiBrowser.BACK_CMD);
        next(Menu.class);
        select(7);
        // After Quit the store is released and the Launcher becomes the current MIDlet, so the
        // next start runs a new instance that must read the name back from disk.
        assertNull(browser.store);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);

        start("file");
        select(0);
        assertEquals("Zprávy ČTK,Gutenberg,Virginia e-books", items((List) next(BookmarkList.class)));
    }

    @Test
    public void openAddress() throws Exception {
        start("memory");
        select(1);
        UrlForm form = (UrlForm) next(UrlForm.class);
        // A blank address is refused, and the form stays current.
        form.url.setString(" ");
        command(MobiBrowser.GOTO_CMD);
        assertSame(form, display.getCurrent());

        form.url.setString(site.substring(7) + "page2.html");
        command(MobiBrowser.GOTO_CMD);
        ReaderCanvas canvas = (ReaderCanvas) next(ReaderCanvas.class);
        assertEquals(site + "page2.html", canvas.url);
        assertTrue(text(canvas).startsWith("Second page\n  \nA short page"));

        pageMenu(1);
        ((UrlForm) next(UrlForm.class)).url.setString("http://127.0.0.1:1/");
        command(MobiBrowser.GOTO_CMD);
        assertEquals(Locale.CONNECTION_FAILURE, ((Alert) next(Alert.class)).getString());
    }

    @Test
    public void stopEndsALoad() throws Exception {
        start("memory");
        browser.load(site + "slow", 0);
        ConnectForm form = (ConnectForm) next(ConnectForm.class);
        assertTrue(form.getTicker().getString().endsWith("/slow"));
        // Waits until the server has the request, so the stop hits a load that is in flight.
        for (int i = 0; i < 100 && !requests.contains("/slow"); i++) {
            Thread.sleep(10);
        }
        command(MobiBrowser.STOP_CMD);
        next(Menu.class);
        // Sleeping past the server's one-second delay lets the late answer arrive; the menu must
        // still be current, so an answer to a stopped load shows no page.
        Thread.sleep(1500);
        settle();
        assertSame(browser.menu, display.getCurrent());
    }

    @Test
    public void readerShowsWrappedTextAndKeysMove() throws Exception {
        start("memory");
        ReaderCanvas canvas = open(site + "index.html");
        Painted screen = paint(canvas);
        // One drawString per line on the screen.
        assertEquals(canvas.screenLines, screen.lines.size());
        assertTrue(screen.slider);
        String lines = screen.lines.toString();
        // Vector.toString joins entries with ", ", so "-," finds a line that ends in a hyphen.
        assertTrue(lines, lines.indexOf("-,") > 0); // a word split with a hyphen
        assertTrue(lines, lines.indexOf("Alice was beginning to get  very") > 0); // justified

        // The entry at screenLines is where the first line below the screen starts, so DOWN is
        // expected to scroll by one full screen.
        int end = canvas.linePos[canvas.screenLines];
        key(gameKey(Canvas.DOWN));
        assertEquals(end, canvas.currPagePos);
        key(gameKey(Canvas.UP));
        assertEquals(0, canvas.currPagePos);
        int third = canvas.linePos[3];
        key(Canvas.KEY_NUM3);
        assertEquals(third, canvas.currPagePos);

        String first = canvas.currTag.url;
        key(gameKey(Canvas.RIGHT));
        assertEquals("/ebooks/ebooklist.html", canvas.currTag.url);
        key(gameKey(Canvas.LEFT));
        assertEquals(first, canvas.currTag.url);

        key(Canvas.KEY_NUM0);
        // On a page the menu gains Refresh and Search, at indexes 8 and 9.
        assertEquals("Bookmarks,Address,History,Backward,Forward,Web search,Help,Quit,Refresh,Search", items((List) next(Menu.class)));
        command(MobiBrowser.BACK_CMD);
        assertSame(canvas, next(ReaderCanvas.class));
    }

    @Test
    public void followLinks() throws Exception {
        start("memory");
        // The server answers "/" with index.html, whose first link is the relative page2.html, so
        // it resolves against site.
        open(site.substring(0, site.length() - 1)); // an address with no path
        key(gameKey(Canvas.FIRE)); // relative
        assertEquals(site + "page2.html", ((ReaderCanvas) next(ReaderCanvas.class)).url);
        settle();
        key(gameKey(Canvas.FIRE));
        ReaderCanvas index = (ReaderCanvas) next(ReaderCanvas.class);
        assertEquals(site + "index.html", index.url);
        settle();

        key(gameKey(Canvas.RIGHT));
        // The first RIGHT reaches the link to page2, already visited, so it must be painted in the
        // visited colour.
        assertEquals(ReaderCanvas.VISITED_LINK_COLOR, ((Integer) paint(index).links.get("Second page")).intValue());
        key(gameKey(Canvas.RIGHT)); // #chapter, inside the page
        key(gameKey(Canvas.FIRE));
        // A link to #chapter scrolls the same canvas, so the text at its position must begin with
        // the chapter.
        assertTrue(text(index).startsWith("Chapter I. Down", index.currPagePos));

        key(gameKey(Canvas.LEFT)); // from the host's root
        key(gameKey(Canvas.FIRE));
        ReaderCanvas list = (ReaderCanvas) next(ReaderCanvas.class);
        assertEquals(site + "ebooks/ebooklist.html", list.url);
        key(gameKey(Canvas.FIRE)); // an address with #name opens at that anchor
        ReaderCanvas chapter = (ReaderCanvas) next(ReaderCanvas.class);
        // The fragment is not part of the loaded url; the page opens at the anchor instead.
        assertEquals(site, chapter.url);
        assertTrue(text(chapter).startsWith("Chapter I. Down", chapter.currPagePos));
    }

    @Test
    public void bookmarks() throws Exception {
        start("memory");
        ReaderCanvas canvas = open(site + "index.html");
        key(gameKey(Canvas.DOWN));
        int pos = canvas.currPagePos;
        // Scrolling updates a final bookmark named Locale.LAST that holds the page's url and
        // current position.
        Bookmark last = (Bookmark) browser.bookmarks.lastElement();
        assertEquals(Locale.LAST + " " + pos + " " + canvas.url, last.name + " " + last.pos + " " + last.url);

        pageMenu(0);
        next(BookmarkList.class);
        command(MobiBrowser.ADD_CMD);
        AddBookmarkForm form = (AddBookmarkForm) next(AddBookmarkForm.class);
        form.name.setString(" ");
        command(MobiBrowser.ADD_CMD);
        assertEquals(Locale.EMPTY_NAME, ((Alert) next(Alert.class)).getString());
        // Dismissing the empty-name alert returns to the same form with its input.
        command(Alert.DISMISS_COMMAND);
        assertSame(form, next(AddBookmarkForm.class));
        form.name.setString("Alice");
        command(MobiBrowser.ADD_CMD);
        BookmarkList list = (BookmarkList) next(BookmarkList.class);
        assertTrue(items(list).endsWith(",Gutenberg,Virginia e-books,Last,Alice"));
        list.setSelectedIndex(1, true);
        command(MobiBrowser.REMOVE_CMD);
        assertTrue(items(list).endsWith(",Virginia e-books,Last,Alice"));
        // Removing Gutenberg leaves four entries: CNN, Virginia e-books, Last and Alice.
        assertEquals(4, browser.bookmarks.size());

        open(site + "page2.html");
        open(site + "ebooks/ebooklist.html"); // the first page leaves the cache
        pageMenu(0);
        next(BookmarkList.class);
        // Index 3 is Alice, added while index.html was scrolled; index.html is out of the cache by
        // now, so this reload must restore the saved position.
        select(3);
        canvas = (ReaderCanvas) next(ReaderCanvas.class);
        assertEquals(site + "index.html", canvas.url);
        assertEquals(pos, canvas.currPagePos);
    }

    @Test
    public void historyListsNewestFirst() throws Exception {
        start("memory");
        open(site + "index.html");
        open(site + "page2.html");
        pageMenu(2);
        List list = (List) next(HistoryList.class);
        // Newest first, shown without the scheme.
        assertEquals(site.substring(7) + "page2.html," + site.substring(7) + "index.html", items(list));
        list.setSelectedIndex(1, true);
        command(MobiBrowser.GOTO_CMD);
        assertEquals(site + "index.html", ((ReaderCanvas) next(ReaderCanvas.class)).url);
    }

    @Test
    public void backwardAndForward() throws Exception {
        start("memory");
        open(site + "index.html");
        ReaderCanvas second = open(site + "page2.html");
        open(site + "ebooks/ebooklist.html"); // the first page leaves the cache
        key(Canvas.KEY_STAR);
        // Key * goes back to page2, which is still cached, so the same canvas object returns.
        assertSame(second, next(ReaderCanvas.class));
        pageMenu(3); // Backward
        // index.html has left the cache, so Backward loads a new canvas and only its url is
        // compared.
        assertEquals(site + "index.html", ((ReaderCanvas) next(ReaderCanvas.class)).url);
        key(Canvas.KEY_POUND);
        assertSame(second, next(ReaderCanvas.class));
        pageMenu(4); // Forward
        assertEquals(site + "ebooks/ebooklist.html", ((ReaderCanvas) next(ReaderCanvas.class)).url);
    }

    @Test
    public void cacheKeepsTheTwoPagesUsedLast() throws Exception {
        start("memory");
        ReaderCanvas first = open(site + "index.html");
        int timers = timerThreads();
        open(site + "page2.html");
        // Loads are counted once index.html and page2.html are both cached.
        int loads = requests.size();
        assertSame(first, open(site + "index.html"));
        open(site + "ebooks/ebooklist.html"); // the second page, used least recently, leaves
        assertSame(first, open(site + "index.html"));
        // Only ebooklist.html was fetched; both returns to index.html came from the cache.
        assertEquals(loads + 1, requests.size());
        open(site + "page2.html");
        // page2.html was evicted by ebooklist.html, so it is fetched again.
        assertEquals(loads + 2, requests.size());
        assertEquals(timers, timerThreads()); // the pages share one key-repeat timer
    }

    @Test
    public void webSearch() throws Exception {
        // The search address is pointed at the test server before start, without a scheme like the
        // others.
        WebSearchForm.URL = site.substring(7) + "search?";
        start("memory");
        select(5);
        WebSearchForm form = (WebSearchForm) next(WebSearchForm.class);
        form.query.setString(" ");
        command(MobiBrowser.SEARCH_CMD);
        assertSame(form, display.getCurrent());

        form.query.setString("Alice & café=1+1?");
        form.scope.setSelectedIndex(1, true);
        command(MobiBrowser.SEARCH_CMD);
        next(ReaderCanvas.class);
        // The query is sent as percent-encoded UTF-8 with lowercase hex and %20 for spaces, e.g.
        // "é" becomes %c3%a9. Scope 1 adds lr=lang_en.
        assertEquals("/search?hl=en&q=Alice%20%26%20caf%c3%a9%3d1%2b1%3f&lr=lang_en", requests.lastElement());

        pageMenu(5);
        form = (WebSearchForm) next(WebSearchForm.class);
        form.scope.setSelectedIndex(0, true);
        command(MobiBrowser.SEARCH_CMD);
        next(ReaderCanvas.class);
        // Scope 0 leaves lr empty.
        assertTrue(((String) requests.lastElement()).endsWith("&lr="));
    }

    @Test
    public void searchInPage() throws Exception {
        start("memory");
        ReaderCanvas canvas = open(site + "index.html");
        pageMenu(9);
        SearchForm form = (SearchForm) next(SearchForm.class);
        form.pattern.setString(" ");
        command(MobiBrowser.SEARCH_CMD);
        assertSame(form, display.getCurrent());

        // Upper-case RABBIT finds "Rabbit", so the match ignores case.
        form.pattern.setString("RABBIT");
        command(MobiBrowser.SEARCH_CMD);
        assertSame(canvas, next(ReaderCanvas.class));
        assertTrue(text(canvas).startsWith("Rabbit-Hole", canvas.currPagePos));
        pageMenu(9);
        next(SearchForm.class);
        // The form keeps the last pattern, and searching again moves to the match after the
        // current one.
        command(MobiBrowser.SEARCH_CMD); // the next match
        next(ReaderCanvas.class);
        assertTrue(text(canvas).startsWith("Rabbit with pink", canvas.currPagePos));

        pageMenu(9);
        ((SearchForm) next(SearchForm.class)).pattern.setString("zebra");
        command(MobiBrowser.SEARCH_CMD);
        assertEquals(Locale.NOT_FOUND, ((Alert) next(Alert.class)).getString());
    }

    @Test
    public void refreshLoadsAgainAtThePosition() throws Exception {
        start("memory");
        ReaderCanvas canvas = open(site + "index.html");
        key(gameKey(Canvas.DOWN));
        int loads = requests.size();
        pageMenu(8);
        ReaderCanvas again = (ReaderCanvas) next(ReaderCanvas.class);
        assertEquals(loads + 1, requests.size());
        // Refresh fetches the page again into a new canvas at the old position.
        assertNotSame(canvas, again);
        assertEquals(canvas.currPagePos, again.currPagePos);
    }

    @Test
    public void helpShowsTheKeys() throws Exception {
        start("memory");
        select(6);
        HelpForm help = (HelpForm) next(HelpForm.class);
        assertEquals(Locale.HELP_TEXT, ((StringItem) help.get(0)).getText());
        command(MobiBrowser.BACK_CMD);
        next(Menu.class);
    }

    @Test
    public void localPages() throws Exception {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/web");
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, "local.html"));
        out.write("<p>A page on the phone".getBytes());
        out.close();
        start("memory");
        // The leading "<p>" gives the paragraph break "  \n" before the text.
        assertEquals("  \nA page on the phone", text(open("file:///web/local.html")));
        assertTrue(text(open("jar:///web/page2.html")).startsWith("Second page"));
        // Reset in the finally block so the later tests see the flag as true again.
        ConnectForm.hasFileConnection = false; // a phone without JSR-75 reads file:// from the suite
        try {
            assertTrue(text(open("file:///web/page2.html")).startsWith("Second page"));
        } finally {
            ConnectForm.hasFileConnection = true;
        }
    }

    @Test
    public void htmlToText() throws Exception {
        start("memory");
        byte[] html = ("<html><head><style>p { }</style><script>if (a<b) x();</script></head>\n"
            + "<body><!-- not <b>shown</b> -->One&nbsp;&amp; &lt;two&gt; &quot;3&#39; &bogus; &\n"
            + "<form><input value=\"no\"></form><pre>  a\n  b</pre><br><br><p>see <a href=\"x.html\">x</a>"
            + "<a name=\"y\">y</a> <a href=\"#\">none</a></body>").getBytes();
        ReaderCanvas canvas = new ReaderCanvas("http://h/p.html", 0, null, html, html.length, browser);
        // Style, script, comment and form content vanish; known entities are decoded, &bogus; is
        // dropped and a lone & kept; runs of whitespace collapse to one space; pre keeps its
        // spaces and writes its line break as \r; the two br and the p give "\n  \n".
        assertEquals("One & <two> \"3' &   a\r  b\n  \nsee xy none", text(canvas));
        assertEquals("x.html", canvas.tags.next.url);
        // The link list is circular with canvas.tags as its head, and x.html is its only link: the
        // "#" link and the named anchor are not in it.
        assertSame(canvas.tags, canvas.tags.next.next);
        // index maps an anchor's name to its offset in the text.
        assertEquals(new Integer(text(canvas).indexOf("y")), canvas.index.get("y"));
    }
}
