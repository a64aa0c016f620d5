/*
 * List of visited URLs, newest first; selecting one reloads that URL at its saved page position.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class HistoryList extends List implements CommandListener { 
	Menu menu;

	HistoryList(Menu menu) { 
		super(Locale.HISTORY, List.IMPLICIT);
		this.menu = menu;
		addCommand(MobiBrowser.GOTO_CMD);
		addCommand(MobiBrowser.BACK_CMD);
		// Rows are added from the end of the history backwards, so row 0 is the latest entry.
		for (int i = menu.browser.history.size(); --i >= 0;) { 
			append(MobiBrowser.removeHttpPrefix(((MobiBrowser.History)menu.browser.history.elementAt(i)).url), null);
		}
		setCommandListener(this);
		Display.getDisplay(menu.browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == MobiBrowser.BACK_CMD) { 
			Display.getDisplay(menu.browser).setCurrent(menu);
		} else if (getSelectedIndex() >= 0) { // Go to
			// Turns the row back into a history index: with 5 entries, row 0 maps to 5 - 0 - 1 =
			// 4.
			int historyNo = menu.browser.history.size() - getSelectedIndex() - 1;
			MobiBrowser.History h = (MobiBrowser.History)menu.browser.history.elementAt(historyNo);
			menu.browser.load(h.url, h.pos);
		}
	}
}
