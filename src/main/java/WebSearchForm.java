/*
 * Shows a search form with a query field and an exclusive scope choice, and on the search command
 * builds a Google search URL from the trimmed, percent-encoded query and passes it to a new
 * ConnectForm. Any other command returns to the menu. The static query text carries the last
 * search into the next form.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class WebSearchForm extends Form implements CommandListener {
    Menu menu;
    TextField query;
    ChoiceGroup scope;
    /**
     * Static, so the last submitted query prefills every later form.
     */
    static String queryText;

    /**
     * 128 characters.
     */
    static final int MAX_QUERY_LENGTH = 8*16;

    static String URL = "www.google.com/search?";
    
    WebSearchForm(Menu menu) {
        super(Locale.WEB_SEARCH);
        this.menu = menu;
        addCommand(MobiBrowser.SEARCH_CMD);
        addCommand(MobiBrowser.BACK_CMD);
        query = new TextField(null, queryText, MAX_QUERY_LENGTH, TextField.ANY);
        append(query);
        scope = new ChoiceGroup(Locale.SEARCH_IN, ChoiceGroup.EXCLUSIVE, 
            new String[]{Locale.INTERNET, Locale.LANGUAGE}, null);
        append(scope);
        setCommandListener(this);
        // Constructing the form also displays it.
        Display.getDisplay(menu.browser).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == MobiBrowser.SEARCH_CMD) { 
            queryText = query.getString().trim();
            // A blank query does nothing and leaves the form on screen.
            if (queryText.length() == 0) {
                return;
            }
            StringBuffer buf =  new StringBuffer();
            buf.append(URL);
            buf.append("hl=");
            buf.append(Locale.LANGUAGE_CODE);
            buf.append("&q=");
            byte[] bytes;
            try {
                // Falls back to the platform default encoding if UTF-8 is unavailable.
                bytes = queryText.getBytes("UTF-8");
            } catch (UnsupportedEncodingException x) {
                bytes = queryText.getBytes();
            }
            // Percent-encode non-ASCII bytes, spaces and URL delimiters
            for (int i = 0; i < bytes.length; i++) { 
                byte b = bytes[i];
                // Negative bytes are 0x80 and above, so masking gives two hex digits, e.g. "é" as
                // UTF-8 C3 A9 becomes "%c3%a9".
                if (b < 0) { 
                    buf.append('%');
                    buf.append(Integer.toHexString(b & 255));
                } else if (b == ' ') { 
                    buf.append("%20");
                } else if ("&+#%=?".indexOf(b) >= 0) {
                    buf.append('%');
                    buf.append(Integer.toHexString(b));
                } else { 
                    buf.append((char)b);
                }
            }
            buf.append("&lr=");
            // Index 0 is the Internet choice and leaves lr empty.
            if (scope.getSelectedIndex() != 0) { 
                buf.append("lang_");
                buf.append(Locale.LANGUAGE_CODE);
            }
            new ConnectForm(buf.toString(), 0, menu.browser);
        } else { 
            Display.getDisplay(menu.browser).setCurrent(menu);
        }
    }
}
