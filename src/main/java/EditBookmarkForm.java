/*
 * Form that renames the bookmark at a given index of the browser's collection and shows its URL
 * read-only. Rename changes the shared Bookmark object's name in place, passes it to
 * browser.updateBookmark and relabels the same row of the BookmarkList, so the list and the
 * collection stay in step. Back returns to the list unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class EditBookmarkForm extends Form implements CommandListener { 
	MobiBrowser browser;
	BookmarkList list;
	int index;
	TextField name;
	Bookmark bm;

	EditBookmarkForm(MobiBrowser browser, BookmarkList list, int index) { 
		super(Locale.EDIT_BOOKMARK);
		this.browser = browser;			
		this.list = list;
		this.index = index;
		addCommand(MobiBrowser.RENAME_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		bm = (Bookmark)browser.bookmarks.elementAt(index);
		name = new TextField(Locale.NAME, bm.name, AddBookmarkForm.MAX_BOOKMARK_LENGTH, TextField.ANY);
		append(name);
		append(new StringItem(Locale.URL, MobiBrowser.removeHttpPrefix(bm.url)));
		setCommandListener(this);
		Display.getDisplay(browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) { 
		if (c == MobiBrowser.RENAME_CMD) { 
			String s = name.getString().trim();
			// A blank name is refused with an error and the form stays open, and the bookmark is
			// not touched.
			if (s.length() == 0) { 
				browser.error(Locale.EMPTY_NAME, this);
				return;
			}
			bm.name = s;
			browser.updateBookmark(bm);
			list.set(index, s, null);
		}
		Display.getDisplay(browser).setCurrent(list);
	}
}
