/*
 * Form for saving the page shown in a ReaderCanvas as a named bookmark. The name field starts as
 * the page URL without its http prefix. Add stores the current URL and page position through the
 * browser, appends the name to the BookmarkList that opened the form, and returns to that list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class AddBookmarkForm extends Form implements CommandListener { 
	ReaderCanvas canvas;
	BookmarkList list;
	TextField name;

	final static int MAX_BOOKMARK_LENGTH = 64;

	AddBookmarkForm(ReaderCanvas canvas, BookmarkList list) {
		super(Locale.NEW_BOOKMARK);
		this.canvas = canvas;			
		this.list = list;			
		addCommand(MobiBrowser.ADD_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		name = new TextField(Locale.NAME, MobiBrowser.removeHttpPrefix(canvas.url), MAX_BOOKMARK_LENGTH, TextField.ANY);
		append(name);
		setCommandListener(this);
		Display.getDisplay(canvas.browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == MobiBrowser.ADD_CMD) { 
			String s = name.getString().trim();
			// A blank or all-space name shows the error and keeps this form open, and nothing is
			// stored.
			if (s.length() == 0) { 
				canvas.browser.error(Locale.EMPTY_NAME, this);
				return;
			}
			// The position comes from canvas.currPagePos, so loading the bookmark later reopens
			// the same page.
			canvas.browser.addBookmark(new Bookmark(canvas.currPagePos, s, canvas.url));
			list.append(s, null);
		}
		Display.getDisplay(canvas.browser).setCurrent(list);
	}
}
