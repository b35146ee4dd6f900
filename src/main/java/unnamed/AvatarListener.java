package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Told when an avatar image has been loaded.
 */
public interface AvatarListener
{
    void onImageLoaded(Image photo);
}
