/*
 * Shows an HTML page as wrapped, justified plain text on a full-screen canvas, with selectable
 * links and a scrollbar. The constructor first runs convertText, which compacts the raw bytes in
 * place into display text and records links as a circular list of Tag nodes plus a map of anchor
 * offsets; only then is the canvas cached and shown. paint lays the page out again from
 * currPagePos on every call, filling linePos and currPageEnd, which moveForward and link
 * navigation read later, so they depend on a prior paint. Keys act on release, and a shared static
 * Timer repeats the action while a key is held.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ReaderCanvas extends FullCanvas {
    MobiBrowser browser;
    int screenWidth;
    int screenHeight;
    int fontHeight;
    int screenLines;
    /**
     * Number of lines laid out by the last paint; it equals screenLines only when the text filled
     * the whole screen.
     */
    int nLines;
    /**
     * Text offsets where each painted line starts, plus one extra slot holding the offset just
     * after the last painted line.
     */
    int[] linePos;
    /**
     * Set by moveBackward to '\n' or ' ', according to whether the last line it counted ended at a
     * newline or at the screen width.
     */
    char prevPageChar;
    Font font;
    Font linkFont;
    int spaceWidth;
    int hyphenWidth;
    /**
     * Shared by every canvas and created by the first constructor; it runs the key-repeat tasks.
     */
    static Timer repeatTimer;
    RepeatTask repeatTask;

    /**
     * Raw page bytes; convertText overwrites them in place, after which only the first textLength
     * bytes are meaningful.
     */
    byte[] text;
    int textLength;

    /**
     * Selected link; it may be the sentinel tags when no link has been selected yet.
     */
    Tag currTag;
    /**
     * Sentinel of the circular link list, with beg and end both -1; links are kept in text order.
     */
    Tag tags;

    /**
     * Offset of the first character shown on screen; currPageEnd is the offset just after the last
     * one painted.
     */
    int currPagePos;
    int currPageEnd;

    /**
     * Maps anchor names to offsets in the converted text, for in-page links starting with '#'.
     */
    Hashtable index;

    String url;
    String label;

    /**
     * Colours are 0xRRGGBB values.
     */
    final static int BACKGROUND_COLOR              = 0xFFFFFF;
    final static int FOREGROUND_COLOR              = 0x000000;
    final static int SLIDER_COLOR                  = 0x8080FF;
    final static int SLIDER_POS_COLOR              = 0xFF0000;
    final static int VISITED_LINK_COLOR            = 0x800040;
    final static int LINK_COLOR                    = 0x0000FF;
    final static int CURRENT_LINK_BACKGROUND_COLOR = 0x000000;
    final static int CURRENT_LINK_FOREGROUND_COLOR = 0xFFFFFF;

    final static int MIN_SLIDER_LENGTH = 3;
    /**
     * A held key starts repeating after 1000 ms and then repeats every 100 ms.
     */
    final static int REPEAT_DELAY = 1000;
    final static int REPEAT_PERIOD = 100;

    final static int OVERLAP = 1;
    final static int INDENTATION = 2;

    /**
     * Tags that end the current line; the matching in convertText accepts the bare name or the
     * name followed by a space and attributes.
     */
    final static String breakTags[] = { "li", "br", "tr", "p", "h1", "h2", "h3", "hr", "/p", "/h1", "/h2", "/h3" };
    /**
     * Everything between an opening skip tag and its closing tag is dropped, and nested skip tags
     * are counted.
     */
    final static String skipTags[] = { "form", "script", "style" };

    ReaderCanvas(String url, int position, String label, byte[] text, int textLength, MobiBrowser browser) {
        this.url = url;
        this.text = text;
        this.label = label;
        this.textLength = textLength;
        this.browser = browser;
        // One pixel column is kept free for the scrollbar, which is drawn at x = screenWidth.
        screenWidth = getWidth()-1;
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        linkFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        // Lines are packed one pixel tighter than the font height; for example, a font height of
        // 15 on a 240-pixel screen gives fontHeight 14 and screenLines 17.
        fontHeight = font.getHeight()-1;
        screenLines = screenHeight / fontHeight;
        spaceWidth = font.charWidth(' ');
        hyphenWidth = font.charWidth(Locale.HYPHEN);
        linePos = new int[screenLines+1];
        prevPageChar = '\n';
        index = new Hashtable();
        tags = new Tag();
        // convertText must run before the canvas is cached or currTag is set, because it builds
        // the link list and may set currPagePos from an anchor that matches label.
        convertText();
        currTag = tags;
        browser.cache(url, this);
        // When label matched an anchor at a nonzero offset, that offset wins and the position
        // argument is ignored.
        if (currPagePos == 0) {
            setPosition(position);
        }
        if (repeatTimer == null) {
            repeatTimer = new Timer();
        }
        Display.getDisplay(browser).setCurrent(this);
    }

    void convertText()
    {
        byte[] text = this.text;
        int limit = textLength;
        int pre = 0;
        int skip = 0;
        int dst = 0;
        for (int i = 0; i < limit; i++) {
            byte c = text[i];
            if (c == '<') {
                int start = i;
                // An SGML comment is skipped up to its closing "-->", leaving i on the final '>'.
                if (start+3 < limit && text[start+1] == '!' && text[start+2] == '-' && text[start+3] == '-') {
                    // SGML comment
                    start += 3;
                    while (++start + 3 < limit && (text[start] != '-' || text[start+1] != '-' || text[start+2] != '>'));
                    i = start + 2;
                    continue;
                }
                // Scans to '>'. A '<' found on the way restarts the tag, so "<<b>" is read as "b";
                // with no '>', the tag runs to the end of the input.
                while (++i < limit && text[i] != '>') {
                    if (text[i] == '<') start = i;
                }
                // tag keeps its original case so that URLs are extracted unchanged; s is
                // lower-cased for matching names.
                String tag = new String(text, start+1, i-start-1);
                String s = tag.toLowerCase();
                // Check for tags to skip
                for (int j = 0; j < skipTags.length; j++) {
                    String t = skipTags[j];
                    // A match needs the exact name or the name followed by a space, so "formx"
                    // does not count as "form".
                    if (s.equals(t) || s.startsWith(t) && s.charAt(t.length()) == ' ') {
                        skip++;
                        break;
                    }
                }
                // A closing tag decrements the skip depth only while inside a skipped region.
                if (skip > 0 && s.startsWith("/")) {
                    String name = s.substring(1);
                    for (int j = 0; j < skipTags.length; j++) {
                        if (name.equals(skipTags[j])) {
                            skip -= 1;
                            break;
                        }
                    }
                }
                if (skip > 0) {
                    continue; // ignore tag inside tags to skip
                }
                // While pre is positive, whitespace is kept instead of collapsed.
                if (s.startsWith("pre")) {
                    pre++;
                    continue;
                }
                if (s.startsWith("/pre")) {
                    pre--;
                    continue;
                }
                // The link starts at the current output offset with end -1 until its "</a>"; an
                // empty href or a lone "#" creates no link.
                if (s.startsWith("a href")) {
                    String urlTarget = getUrl(tag);
                    if (urlTarget.length() > 0 && !urlTarget.equals("#")) {
                        tags.link(new Tag(urlTarget, dst));
                    }
                    continue;
                }
                // The name compared with label comes from the lower-cased tag, but the index key
                // comes from getUrl on the original text, so its case is kept.
                if (s.startsWith("a name")) {
                    int open = s.indexOf('"');
                    int close = s.lastIndexOf('"');
                    if (open >= 0 && close > open) {
                        String anchorName = s.substring(open+1, close);
                        if (anchorName.equals(label)) {
                            currPagePos = dst;
                        }
                    }
                    index.put(getUrl(tag), new Integer(dst));
                    continue;
                }
                // Only the most recent link is closed, and only while it is still open (end < 0).
                // A link that encloses no text is unlinked, so navigation never selects something
                // invisible.
                if (s.equals("/a")) {
                    // close the current link
                    if (tags.prev != tags && tags.prev.end < 0) {
                        if (tags.prev.beg == dst) { // Empty anchor
                            tags.prev.unlink(); // unlink current tag
                        } else {
                            tags.prev.end = dst;
                        }
                    }
                    continue;
                }
                // Writing in place never overtakes the read position, because every tag consumes
                // at least as many bytes as it emits; "<p>" is three bytes and emits three.
                for (int j = 0; j < breakTags.length; j++) {
                    String t = breakTags[j];
                    if (s.equals(t) || s.startsWith(t) && s.charAt(t.length()) == ' ') {
                        // A paragraph always emits two spaces and a newline. Other break tags emit
                        // a newline only when output is not empty and does not already end in one,
                        // so repeated breaks don't stack blank lines.
                        if (t.equals("p")) { // paragraph break: two spaces and new line
                            text[dst++] = ' ';
                            text[dst++] = ' ';
                        } else if (dst == 0 || text[dst-1] == '\n') {
                            continue; // avoid empty lines
                        }
                        text[dst++] = '\n';
                        break;
                    }
                }
            } else if (skip == 0) {
                if (c == '&') {
                    // An entity must end with ';' within the next seven bytes. For example,
                    // "&amp;" ends at i+4 and becomes '&', while an '&' with no nearby ';' is kept
                    // as a literal character.
                    int limit2 = i+8 < limit ? i+8 : limit;
                    int j = i;
                    while (++j < limit2 && text[j] != ';');
                    if (j < limit2 && text[j] == ';') {
                        String s = new String(text, i+1, j-i-1).toLowerCase();
                        i = j;
                        if (s.equals("amp")) {
                            c = '&';
                        } else if (s.equals("quot")) {
                            c = '"';
                        } else if (s.equals("lt")) {
                            c = '<';
                        } else if (s.equals("gt")) {
                            c = '>';
                        } else if (s.equals("nbsp")) {
                            c = ' ';
                        } else if (s.startsWith("#")) {
                            try {
                                // The numeric value is cast to a byte, so values above 255 keep
                                // only their low 8 bits; a malformed number drops the whole
                                // entity.
                                c = (byte)Integer.parseInt(s.substring(1));
                            } catch (NumberFormatException x) {
                                continue;
                            }
                        } else {
                            // Unknown named entities are dropped entirely.
                            continue;
                        }
                    } else {
                        c = '&';
                    }
                    text[dst++] = c;
                } else if (c == '\n' || c == ' ' || c == '\t') {
                    // Outside pre, any run of whitespace becomes a single space, and none is
                    // written at the start of the output or right after a newline.
                    if (pre == 0) {
                        if (dst != 0 && text[dst-1] != ' ' && text[dst-1] != '\n') {
                            text[dst++] = ' ';
                        }
                    } else {
                        // Inside pre, a newline becomes '\r', the marker paint treats as a
                        // preformatted line break, and a space or tab becomes one space.
                        text[dst++] = c == '\n' ? (byte)'\r' : (byte)' ';
                    }
                } else if (c != '\r') {
                    text[dst++] = c;
                }
            }
        }
        // The text only shrinks; bytes past the new length are leftovers.
        textLength = dst;
    }

    public boolean search(String searchPattern) {
        // Forward search from the current page position
        char[] pattern = searchPattern.toLowerCase().toCharArray();
        int patLen = pattern.length;
        char[] search = new char[patLen];
        char ch = 0;
        int j = 0;
        L:
        for (int i = currPagePos+1; i < textLength; i++) {
            char prevCh = ch;
            ch = Locale.getChar(text[i]);
            if (ch != ' ' || prevCh != ' ') {
                // j wraps around, so after patLen characters search[j] holds the oldest character;
                // the two loops below compare from there to the end of the buffer and then from
                // its start.
                if (j == patLen) {
                    j = 0;
                }
                search[j++] = Character.toLowerCase(ch);
                int p = 0;
                int s;
                for (s = j; s < patLen; s++, p++) {
                    if (pattern[p] != search[s]) {
                        continue L;
                    }
                }
                for (s = 0; p < patLen; p++, s++) {
                    if (pattern[p] != search[s]) {
                        continue L;
                    }
                }
                // The page is positioned at the first character of the match.
                setPosition(i-patLen+1);
                return true;
            }
        }
        return false;
    }

    /**
     * Widens the gaps between words to justify a line, going from the end of the line backward.
     * For "ab cd ef" with nSpaces 5, the gaps give n = 2 and r = 1, so the gap before "ef" gets
     * three extra spaces and the gap before "cd" gets two. Leading indentation spaces are skipped
     * by the first loop and never widened.
     */
    static void insertSpaces(StringBuffer buf, int nSpaces)
    {
        if (nSpaces > 0) {
            int spaces = 0;
            int length = buf.length();
            int j = 0;
            while (buf.charAt(j) == ' ') j++;
            while (++j < length) {
                if (buf.charAt(j) == ' ') {
                    spaces += 1;
                }
            }
            if (spaces != 0) {
                int n = nSpaces / spaces;
                int r = nSpaces % spaces;
                do {
                    if (buf.charAt(--j) == ' ') {
                        for (int i = 0; i < n; i++) {
                            buf.insert(j, ' ');
                        }
                        if (r != 0) {
                            buf.insert(j, ' ');
                            r -= 1;
                        }
                        --spaces;
                    }
                } while (spaces != 0);
            }
        }
    }

    /**
     * Characters after which paint and splitWord may break a line without adding a hyphen.
     */
    private static boolean isSeparator(char ch) {
        return ch == ' '
            || ch == '!'
            || ch == '.'
            || ch == ','
            || ch == ';'
            || ch == '?'
            || ch == '-'
            || ch == '+'
            || ch == '='
            || ch == ')'
            || ch == '}'
            || ch == ']'
            || ch == '\\'
            || ch == '/'
            || ch == ':'
            || ch == '>';
    }

    /**
     * Past the end of the text it returns '\0', which paint treats as end of text.
     */
    final char getChar(int pos) {
        if (pos >= textLength) {
            return '\0';
        } else {
            return Locale.getChar(text[pos]);
        }
    }

    /**
     * Called by paint when the character at pos-1 overflowed the line width; buf may also hold the
     * rest of that word beyond pos. It cuts buf down to what fits, optionally justifies it, and
     * returns how many characters paint must step pos back, so they start the next line.
     */
    int splitWord(StringBuffer buf, int pos, int width, boolean fillLine) {
        int newWidth;
        char prevCh = buf.charAt(pos-1);
        char prevPrevCh = buf.charAt(pos-2);

        // When the overflowing character follows a separator, the line simply breaks before it,
        // dropping a space separator, and only that one character is given back.
        if (isSeparator(prevPrevCh)) {
            if (prevPrevCh == ' ') {
                buf.delete(pos-2, buf.length());
                newWidth = width - (spaceWidth + font.charWidth(prevCh));
            } else {
                buf.delete(pos-1, buf.length());
                newWidth = width - font.charWidth(prevCh);
            }
            if (fillLine) {
                insertSpaces(buf, (screenWidth - newWidth) / spaceWidth);
            }
            return 1;
        }
        // Locale.split chooses a hyphenation point. When it returns nothing usable, the break
        // falls two characters before pos; for example, with pos 10 it falls at 8, giving back 2
        // characters and ending the line with a hyphen.
        int wrap = Locale.split(buf, pos);
        if (wrap <= 0) {
            wrap = pos-2;
        }
        int shift = pos - wrap;
        boolean addHyphen = true;
        // A separator just before the break point ends the line without a hyphen, and a trailing
        // space is dropped.
        if (wrap >= 1 && isSeparator(buf.charAt(wrap-1))) {
            if (buf.charAt(wrap-1) == ' ') {
                wrap--;
            }
            addHyphen = false;
        } else if (wrap >= 2 && isSeparator(buf.charAt(wrap-2))) {
            wrap -= buf.charAt(wrap-2) == ' ' ? 2 : 1;
            shift += 1;
            addHyphen = false;
        }
        // Only characters before pos were counted in width; the rest of the word appended beyond
        // pos never was.
        for (int i = wrap; i < pos; i++) {
            width -= font.charWidth(buf.charAt(i));
        }
        buf.delete(wrap, buf.length());
        if (addHyphen) { // add hyphen
            buf.insert(wrap, Locale.HYPHEN);
            width += hyphenWidth;
        }
        if (fillLine) {
            insertSpaces(buf, (screenWidth - width) / spaceWidth);
        }
        return shift;
    }

    /**
     * Takes the value after the first '=' in the tag, either up to its closing quote or, when
     * unquoted, up to the first space.
     */
    private static String getUrl(String tag) {
        String url = tag.substring(tag.indexOf('=') + 1).trim();
        if (url.startsWith("\"")) {
            int close = url.indexOf('"', 1);
            url = close > 0 ? url.substring(1, close) : url.substring(1);
        } else {
            int end = url.indexOf(' ');
            if (end >= 0) {
                url = url.substring(0, end);
            }
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            String queryUrl = url.substring(query+1);
            if (queryUrl.startsWith("http://")) {
                url = queryUrl;
            }
        }
        return url;
    }

    protected void paint(Graphics g) {
        Tag start;
        int x0 = 0;
        int y0 = 0;
        int len = 0;
        int drawLen = 0;
        int lastLine = 0;
        int line = 0;
        int pos = 0;
        int width = 0;
        Tag tag;
        Tag tg;
        Tag lastTg;
        char c = 0;
        StringBuffer buf;

        g.setColor(BACKGROUND_COLOR);
        // Only the clip area is cleared before the full layout is drawn over it.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        boolean correctPos = false;
        // The layout runs once, or twice when the selected link turns out not to be on screen; the
        // second pass selects the first link on the page and redraws.
        while (true) {
            pos = currPagePos;
            lastLine = 0;
            // start walks the link list in step with pos, so each link is visited once per pass.
            start = tags.next;
            tag = null;
            nLines = 0;
            for (line = 0; lastLine == 0 && line < screenLines; line++) {
                linePos[line] = pos;
                nLines += 1;
                width = 0;
                buf = new StringBuffer();
                tg = null;     // first link in this line
                lastTg = null; // last link starting in this line
                do {
                    c = getChar(pos);
                    // Skips links that end at or before pos; the sentinel stops the walk because
                    // it is where the list ends.
                    while (start != tags && start.end <= pos) {
                        start = start.next;
                    }
                    // tg.pos is the link's column in this line, and it is negative when the link
                    // began on an earlier line. For example, a link starting at offset 95 on a
                    // line that begins at 100 gets pos -5, and the drawing code trims the same 5
                    // characters.
                    if (pos >= start.beg && pos < start.end) { // current position is inside link
                        if (tg == null) {
                            // The sentinel's end is -1, so an unset selection, like one that lies
                            // above the page, moves to the first link met on this page.
                            if (currTag.end <= currPagePos) {
                                currTag = start;
                            }
                            lastTg = tg = start;
                            start.pos = buf.length() - pos + start.beg;
                        } else if (start.beg == pos) {
                            lastTg = start;
                            start.pos = buf.length();
                        }
                    }
                    pos = pos+1;
                    if (c == ' ') {
                        // i finds the last non-space before this space. Up to two leading spaces
                        // are kept at the start of the text or after a preformatted break;
                        // otherwise a space that follows another space is skipped.
                        int i = pos-1;
                        while (--i >= 0 && text[i] == ' '); // skip space chars
                        if ((i < 0 || text[i] == '\r') && pos-i-1 <= 2) {
                            // keep up to two leading spaces of a line
                            buf.append(c);
                            width += spaceWidth;
                            continue;
                        }
                        if (i+2 < pos) { // repeated space: skip it
                            continue;
                        }
                    } else if (c == '\r') { // preformatted line break
                        c = '\n';
                        // A preformatted break ends the line only when it is followed by a space
                        // or another break; otherwise it is shown as a space and the text flows
                        // on. c is set to '\n' first so the overflow check below treats the break
                        // as a line end.
                        if (pos < textLength && (text[pos] == ' ' || text[pos] == '\r')) {
                            break;
                        }
                        c = ' ';
                    } else if (c == 0) {
                        lastLine = 1;
                        break;
                    } else if (c == '\n') {
                        break;
                    }
                    buf.append(c);
                    width += font.charWidth(c);
                } while (width <= screenWidth);

                // The loop ended because the last appended character overflowed. A word character
                // triggers splitWord, after the rest of the word is appended; an overflowing space
                // is just removed. Lines containing links are never justified, because inserted
                // spaces would shift the link columns held in tg.pos.
                if (width > screenWidth) { // no place for word at the boundary of the screen
                    if (c != ' ' && c != '\n') {
                        int bufLen = buf.length();
                        if (lastLine == 0) {
                            // append the rest of the word so that it can be split
                            int p = pos;
                            while ((c = getChar(p++)) > ' ') {
                                buf.append(c);
                            }
                        }
                        pos -= splitWord(buf, bufLen, width, tg == null);
                    } else {
                        buf.deleteCharAt(buf.length()-1);
                        width -= spaceWidth;
                        if (tg == null) { // no links in this line
                            insertSpaces(buf, (screenWidth - width) / spaceWidth);
                        }
                    }
                }
                String str = buf.toString();
                len = str.length();

                y0 = line*fontHeight;
                g.setColor(FOREGROUND_COLOR);
                g.setFont(font);
                g.drawString(str, x0, y0, Graphics.LEFT|Graphics.TOP);

                // Links are drawn over the plain text, from the first link touching this line
                // through the last one starting on it, each cut to the line's length. The selected
                // link is drawn in inverse, and fragment links or links found in the browser
                // history use the visited colour.
                if (tg != null) { // link in this line
                    if (tag == null) {
                        tag = tg;
                    }
                    g.setFont(linkFont);
                    Tag last = lastTg.next;
                    do {
                        drawLen = tg.end - tg.beg;
                        int tagPos = tg.pos;
                        if (tagPos < 0) {
                            drawLen += tagPos;
                            tagPos = 0;
                        }
                        if (tagPos < len) {
                            if (tagPos + drawLen > len) {
                                drawLen = len - tagPos;
                            }
                            if (tg == currTag) {
                                g.setColor(CURRENT_LINK_BACKGROUND_COLOR);
                                g.fillRect(x0 + font.substringWidth(str, 0, tagPos), y0, font.substringWidth(str, tagPos, drawLen), fontHeight);
                                g.setColor(CURRENT_LINK_FOREGROUND_COLOR);
                                // Marks that the selected link was visible, so no second layout
                                // pass is needed.
                                correctPos = true;
                            } else {
                                g.setColor(tg.url.startsWith("#")
                                           || browser.historyHash.get(getAbsoluteUrl(tg.url)) != null
                                           ? VISITED_LINK_COLOR
                                           : LINK_COLOR);
                            }
                            g.drawSubstring(str, tagPos, drawLen, x0+font.substringWidth(str, 0, tagPos), y0, Graphics.LEFT|Graphics.TOP);
                        }
                    } while ((tg = tg.next) != last);
                }
            }
            // These values are read later by moveForward and by the RIGHT key handler.
            currPageEnd = pos;
            linePos[nLines] = pos;
            if (correctPos || tag == null) {
                break;
            }
            correctPos = true; // this is repeated only once
            currTag = tag;     // current link is not visible: select first link on the page
        }
        // draw scrollbar at the right side of screen
        if (textLength != 0) {
            // The slider spans the visible share of the text. For example, with textLength 10000,
            // 500 characters on screen and screenHeight 320, it is 16 pixels long, and at
            // currPagePos 5000 it starts at y = 160.
            int sliderLength = (currPageEnd - currPagePos)*screenHeight/textLength;
            if (sliderLength < MIN_SLIDER_LENGTH) {
                sliderLength = MIN_SLIDER_LENGTH;
            }
            int sliderPos = currPagePos*screenHeight/textLength;
            g.setColor(SLIDER_COLOR);
            g.drawLine(screenWidth, 0, screenWidth, screenHeight);
            g.setColor(SLIDER_POS_COLOR);
            g.drawLine(screenWidth, sliderPos, screenWidth, sliderPos + sliderLength);
        }
    }

    /**
     * Steps back through the text, counting a line at each newline or whenever the summed
     * character widths exceed the screen width; it has no word wrapping, unlike paint. If the
     * start of the text is reached, pos ends at -1 and the position becomes 0.
     */
    void moveBackward(int nLines) {
        int pos = currPagePos;
        int width = 0;
        prevPageChar = '\n';
        while (--pos >= 0 && nLines > 0) {
            char ch = getChar(pos);
            if (ch == '\n') {
                width = 0;
                nLines -= 1;
                prevPageChar = '\n';
            } else {
                width += font.charWidth(ch);
                if (width > screenWidth) {
                    width = 0;
                    nLines -= 1;
                    prevPageChar = ' ';
                }
            }
        }
        setPosition(pos+1);
    }

    /**
     * Uses linePos from the last paint to start the page at line nLines of the current screen. It
     * does nothing when the last paint did not fill the screen, which means the end of the text is
     * already visible.
     */
    void moveForward(int nLines) {
        if (this.nLines == screenLines) {
            if (nLines > screenLines) {
                nLines = screenLines;
            }
            setPosition(linePos[nLines]);
        }
    }

    public void setPosition(int pos) {
        currPagePos = pos;
        browser.setCurrentPosition(pos);
    }

    /**
     * A press only schedules the repeat task; the action itself runs on release, so it always
     * happens at least once after any repeats.
     */
    public void keyPressed(int code) {
        if (repeatTask != null) {
            repeatTask.cancel();
        }
        repeatTask = new RepeatTask(this, code);
        repeatTimer.schedule(repeatTask, REPEAT_DELAY, REPEAT_PERIOD);
    }

    public void keyReleased(int code) {
        keyAction(code);
        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    private void keyAction(int code) {
        switch (code) {
          case Canvas.KEY_STAR:
               browser.backward();
               break;
          case Canvas.KEY_POUND:
               browser.forward();
               break;
          case Canvas.KEY_NUM0:
               new Menu(browser, this);
               break;
          case Canvas.KEY_NUM1:
          case Canvas.KEY_NUM2:
          case Canvas.KEY_NUM3:
          case Canvas.KEY_NUM4:
          case Canvas.KEY_NUM5:
          case Canvas.KEY_NUM6:
          case Canvas.KEY_NUM7:
          case Canvas.KEY_NUM8:
          case Canvas.KEY_NUM9:
              // The number-key codes are the character codes of the digits '0' to '9', so
              // subtracting '0' scrolls by 1 to 9 lines.
              moveForward(code -'0');
              repaint();
              break;
          default:
              switch (getGameAction(code)) {
                case LEFT:
                    // LEFT and RIGHT move the selection along the link list and scroll when the
                    // new link lies outside the painted page; at either end of the list they
                    // scroll by one line instead.
                    if (currTag.prev != tags) {
                        currTag = currTag.prev;
                        if (currTag.beg < currPagePos) {
                            setPosition(currTag.beg);
                        }
                        repaint();
                    } else {
                        moveBackward(1);
                        repaint();
                    }
                    break;
                case RIGHT:
                    if (currTag.next != tags) {
                        currTag = currTag.next;
                        if (currTag.beg >= currPageEnd) {
                            setPosition(currTag.beg);
                        }
                        repaint();
                    } else {
                        moveForward(1);
                        repaint();
                    }
                    break;
                case DOWN:
                    moveForward(screenLines);
                    repaint();
                    break;
                case UP:
                    moveBackward(screenLines);
                    repaint();
                    break;
                case FIRE:
                    if (currTag != tags) {
                        String target = currTag.url;
                        if (target.startsWith("#")) {
                            // In-page links are resolved through the anchor index built by
                            // convertText; an unknown name does nothing.
                            Integer ref = (Integer)index.get(target.substring(1));
                            if (ref != null) {
                                setPosition(ref.intValue());
                                repaint();
                            }
                        } else {
                            browser.load(getAbsoluteUrl(target), 0);
                        }
                    }
                    break;
                }
         }
    }

    String getAbsoluteUrl(String target) {
        // Addresses without a scheme are completed from the current page's address: those starting
        // with '/' use its host, and the rest use its base path.
        if (target.indexOf("://") < 0) { // no host name: we get URL from element only
            if (target.startsWith("/")) {
                target = MobiBrowser.getHost(url) + target;
            } else { // relative URL: add path of current URL
                target = MobiBrowser.getBaseUrl(url) + target;
            }
        }
        return target;
    }

    /**
     * Timer task that repeats a held key's action on the timer thread.
     */
    static
    class RepeatTask extends TimerTask
    {
        int keyCode;
        private final ReaderCanvas canvas;

        RepeatTask(ReaderCanvas canvas,  int keyCode) {
            this.canvas = canvas;
            this.keyCode = keyCode;
        }

        public void run() {
            canvas.keyAction(keyCode);
        }
    }

    /**
     * Link node in a circular doubly linked list. beg and end are offsets in the converted text,
     * end is -1 while the link is open, and pos is the link's column in the line paint is drawing.
     */
    static
    class Tag {
        Tag next;
        Tag prev;
        String url;
        int beg;
        int end;
        int pos;

        /**
         * Inserts tag just before this node; called on the sentinel, it appends to the end of the
         * list.
         */
        void link(Tag tag) {
            this.prev.next = tag;
            tag.next = this;
            tag.prev = this.prev;
            this.prev = tag;
        }

        /**
         * Leaves this node's own next and prev unchanged.
         */
        void unlink() {
            this.next.prev = this.prev;
            this.prev.next = this.next;
        }

        Tag(String url, int beg) {
            this.url = url;
            this.beg = beg;
            this.end = -1;
        }

        /**
         * A sentinel linked to itself forms an empty list.
         */
        Tag() {
            this.prev = this;
            this.next = this;
            this.beg = this.end = -1;
        }
    }
}
