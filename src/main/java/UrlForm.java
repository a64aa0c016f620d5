/*
 * Form for typing an address and loading it through the browser from the top of the page, or going
 * back to the menu. The last address entered is remembered for the next time the form opens, and a
 * scheme is added when the user types none.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class UrlForm extends Form implements CommandListener {
    Menu menu;
    TextField url;
    /**
     * Static prefill shared across forms and replaced by each non-empty address entered.
     */
    static String prevUrl = "www.";

    final static int MAX_URL_LENGTH = 64;

    UrlForm(Menu menu) {
        super(Locale.GOTO);
        this.menu = menu;

        addCommand(MobiBrowser.GOTO_CMD);
        addCommand(MobiBrowser.BACK_CMD);

        url = new TextField(Locale.URL, prevUrl, MAX_URL_LENGTH, TextField.URL);
        append(url);

        setCommandListener(this);
        Display.getDisplay(menu.browser).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == MobiBrowser.GOTO_CMD) {
            String addr = url.getString().trim();
            if (addr.length() == 0) {
                return;
            }
            prevUrl = addr;
            // An address without a scheme is loaded as http.
            if (addr.indexOf("://") < 0) {
                addr = "http://" + addr;
            }
            menu.browser.load(addr, 0);
        } else {
            Display.getDisplay(menu.browser).setCurrent(menu);
        }
    }
}
