package unnamed;

import alnomex.AlnoMexMobile;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Shows a received postcard's image; Close goes back.
 */
public final class PostcardScreen extends Form {
    private PostcardScreen(Image image) {
        super("Postcard");
        append(image);
        addCommand(AlnoMexMobile.instance.closeCommand);
        setCommandListener(AlnoMexMobile.instance.commandHandler);
    }

    /**
     * Data that is no image throws IllegalArgumentException.
     */
    public static PostcardScreen create(byte[] data) {
        return new PostcardScreen(Image.createImage(data, 0, data.length));
    }
}
