/*
 * Form for entering a search pattern and running it on the canvas owned by the menu it was opened
 * from. A non-empty pattern is searched forward from the current page, returning to the canvas on
 * success or showing an error on failure; the back command returns to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SearchForm extends Form implements CommandListener {
    Menu menu;
    TextField pattern;
    /**
     * Static, so the last pattern is shown again the next time the form opens.
     */
    static String searchPattern;

    final static int MAX_SEARCH_PATTERN_LENGTH = 64;

    SearchForm(Menu menu) {
        super(Locale.SEARCH);
        this.menu = menu;

        addCommand(MobiBrowser.SEARCH_CMD);
        addCommand(MobiBrowser.BACK_CMD);

        pattern = new TextField(Locale.SEARCH, searchPattern, MAX_SEARCH_PATTERN_LENGTH, TextField.ANY);
        append(pattern);

        setCommandListener(this);
        Display.getDisplay(menu.browser).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == MobiBrowser.SEARCH_CMD) {
            searchPattern = pattern.getString().trim();
            // An empty pattern is ignored and the form stays on screen.
            if (searchPattern.length() == 0) {
                return;
            }
            // A failed search reports the error with this form as the screen to return to, so the
            // pattern can be edited.
            if (!menu.canvas.search(searchPattern)) {
                menu.browser.error(Locale.NOT_FOUND, this);
                return;
            }
            Display.getDisplay(menu.browser).setCurrent(menu.canvas);
        } else {
            Display.getDisplay(menu.browser).setCurrent(menu);
        }
    }
}
