/*
 * Pairs a Command with a Displayable in two public fields set by the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class CommandBinding {
    public Command command;
    public Displayable screen;

    public CommandBinding(Command c, Displayable d)
    {
        command = c;
        screen = d;
    }
}
