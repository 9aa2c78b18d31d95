package unnamed;

import TordeZa.Rally;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SelectionMenu extends List implements CommandListener {

    public Rally rally;
    public int commandIndex;

    public SelectionMenu(Rally midlet, String title, int listType, int commandIndex) {
        super(title, listType);
        rally = midlet;
        setCommandListener(this);
        this.commandIndex = commandIndex;
    }

    public final void commandAction(Command c, Displayable d) {
        // Only the list's select command is handled, and all other commands are ignored.
        // commandIndex tells inGameCommand which menu sent it.
        if (c == List.SELECT_COMMAND) {
            rally.inGameCommand(commandIndex);
        }
    }
}
