/*
 * Shows the fixed key help text from Locale in a form whose only command, Back, returns to the
 * Menu that opened it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener { 
	Menu menu;

	HelpForm(Menu menu) { 
		super(Locale.HELP);
		this.menu = menu;
		addCommand(MobiBrowser.BACK_CMD);
		append(Locale.HELP_TEXT);
		setCommandListener(this);
		Display.getDisplay(menu.browser).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) { 
		Display.getDisplay(menu.browser).setCurrent(menu);
	}
}
