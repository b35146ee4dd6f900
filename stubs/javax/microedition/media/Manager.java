package javax.microedition.media;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for the device's media manager (JSR 135), in place of MicroEmulator's, which lists no
 * content types at all: only the members the client calls. The content types the device plays are
 * read from a text file, stubs/media.txt (or the file the system property media.types names), one
 * type a line; tones are handed on to MicroEmulator's tone generator.
 */
public final class Manager
{
    private static PCTone tone;

    public static String[] getSupportedContentTypes(String protocol)
    {
        Vector types = new Vector();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(System.getProperty("media.types", "stubs/media.txt")), "UTF-8"));
            for (String line; (line = in.readLine()) != null;)
            {
                if (line.trim().length() > 0 && !line.startsWith("#"))
                {
                    types.addElement(line.trim());
                }
            }
            in.close();
        }
        catch (java.io.IOException e)
        {
            // no file: the device plays nothing
        }
        String[] result = new String[types.size()];
        types.copyInto(result);
        return result;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException
    {
        if (tone == null)
        {
            tone = new PCTone();
        }
        tone.play(note, duration, volume);
    }
}
