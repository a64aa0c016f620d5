/*
 * List screen over the browser's bookmark collection, with one row per bookmark in collection
 * order, so a selected row index is also the collection index used for rename, delete and go to.
 * Add is offered only when a page is open, since the add form reads the current canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BookmarkList extends List implements CommandListener { 
	Menu menu;
	
	BookmarkList(Menu menu) { 
		super(Locale.BOOKMARKS, List.IMPLICIT);
		this.menu = menu;
		if (menu.canvas != null) { 
			addCommand(MobiBrowser.ADD_CMD);
		}
		addCommand(MobiBrowser.RENAME_CMD);
		addCommand(MobiBrowser.REMOVE_CMD);
		addCommand(MobiBrowser.GOTO_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		Vector bookmarks = menu.browser.bookmarks;
		int n = bookmarks.size();
		for (int i = 0; i < n; i++) { 
			append(((Bookmark)bookmarks.elementAt(i)).name, null);
		}
		setCommandListener(this);
		Display.getDisplay(menu.browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		int bmNo = getSelectedIndex();
		if (c == MobiBrowser.BACK_CMD) { 
			Display.getDisplay(menu.browser).setCurrent(menu);
		} else if (c == MobiBrowser.ADD_CMD) { 
			new AddBookmarkForm(menu.canvas, this);
		} else if (c == MobiBrowser.RENAME_CMD) { 
			if (bmNo >= 0) { 
				new EditBookmarkForm(menu.browser, this, bmNo);
			}
		} else if (c == MobiBrowser.REMOVE_CMD) { 
			if (bmNo >= 0) { 
				menu.browser.removeBookmark(bmNo);
				// Deleting the row as well as the stored bookmark keeps rows and collection
				// indexes aligned.
				delete(bmNo);
			}
		} else { // goto
			if (bmNo >= 0) { 
				Bookmark bm = (Bookmark)menu.browser.bookmarks.elementAt(bmNo);
				menu.browser.load(bm.url, bm.pos);
			}
		}
	}
}
