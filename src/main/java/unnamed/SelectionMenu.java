package unnamed;

import TordeZa.Rally;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SelectionMenu extends List implements CommandListener {

    public Rally rally;
    public int menuNumber;

    public SelectionMenu(Rally midlet, String title, int listType, int menuNumber) {
        super(title, listType);
        rally = midlet;
        setCommandListener(this);
        this.menuNumber = menuNumber;
    }

    public final void commandAction(Command c, Displayable d) {
        // Only the list's select command is handled, and all other commands are ignored.
        // menuNumber tells menuCommand which menu sent it.
        if (c == List.SELECT_COMMAND) {
            rally.menuCommand(menuNumber);
        }
    }
}
