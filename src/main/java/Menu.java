/*
 * Main menu list with eight fixed entries, plus Refresh and Search when a page is open; each entry
 * opens a screen or calls the browser. The switch in commandAction relies on this order, so
 * indexes 8 and 9 exist only when canvas is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Menu extends List implements CommandListener {
	MobiBrowser browser;
	ReaderCanvas canvas;

	static String[] items = {
		Locale.BOOKMARKS, Locale.URL, Locale.HISTORY, Locale.BACKWARD, Locale.FORWARD, 
		Locale.WEB_SEARCH, Locale.HELP, Locale.QUIT
	};

	Menu(MobiBrowser browser, ReaderCanvas canvas) { 
		super(Locale.MENU, List.IMPLICIT, items, null);
		this.browser = browser;
		this.canvas = canvas;
		// Back, Refresh and Search all need the open page, so they are added only with a canvas.
		if (canvas != null) { 
			addCommand(MobiBrowser.BACK_CMD);
			append(Locale.REFRESH, null);
			append(Locale.SEARCH, null);
		}
		setCommandListener(this);
		Display.getDisplay(browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) { 
		if (c == MobiBrowser.BACK_CMD) { 
			Display.getDisplay(browser).setCurrent(canvas);
		} else {
			switch (getSelectedIndex()) { 
			  case 0:
				new BookmarkList(this);
				return;
			  case 1:
				new UrlForm(this);
				return;
			  case 2:
				new HistoryList(this);
				return;
			  case 3:
				browser.backward();
				return;
			  case 4:
				browser.forward();
				return;
			  case 5:
				new WebSearchForm(this);
				return;
			  case 6:
				new HelpForm(this);
				return;
			  case 7:
				browser.quit();
				return;
			  case 8:
				// Refresh downloads the current URL again and reopens it at the current page
				// position.
				new ConnectForm(canvas.url, canvas.currPagePos, browser);
				return;									
			  case 9:
				new SearchForm(this);
				return;
			}
		}
	}
}
