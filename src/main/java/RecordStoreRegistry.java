/**
 * Keeps one media Player per numbered slot, built from in-memory bytes, plus a per-slot token that
 * open compares to decide whether to rebuild. Player and Manager calls happen only when
 * MID.midp2Enabled is set; otherwise methods return early, null or false. Indexes must lie within
 * the arrays set by init, which closes existing players first. open rewinds a slot whose player
 * carries the same token; otherwise it closes the old player, creates and prefetches a new one,
 * and leaves the slot empty if creation fails. stop rewinds to time zero while pause keeps the
 * position. Player errors are caught and ignored.
 */
public final class RecordStoreRegistry
{
    private static Object[] players = new Object[2];
    private static int[] tokens = new int[2];

    public static void init(int size)
    {
        closeAll();
        players = new Object[size];
        tokens = IoUtil.resizeIntArrayFill(null, size, -1);
    }

    public static void open(int index, int token, byte[] data, String type)
    {
        if (!MID.midp2Enabled)
            return;
        if (isActive(index) && tokens[index] == token)
        {
            stop(index);
            return;
        }
        close(index);
        java.io.ByteArrayInputStream stream;
        stream = new java.io.ByteArrayInputStream(data);
        try
        {
            try
            {
                players[index] = javax.microedition.media.Manager.createPlayer(stream, type);
                tokens[index] = token;
            }
            catch (Throwable ex)
            {
            }
            ((javax.microedition.media.Player)players[index]).prefetch();
        }
        catch (Throwable ex)
        {
        }
        try
        {
            stream.close();
            System.gc();
            return;
        }
        catch (Throwable ex)
        {
            return;
        }
    }

    public static void closeAll()
    {
        for (int index = 0; index < players.length; index++)
            close(index);
    }

    public static void close(int index)
    {
        if (!MID.midp2Enabled)
            return;
        stop(index);
        if (isActive(index))
        {
            try
            {
                ((javax.microedition.media.Player)players[index]).close();
            }
            catch (Throwable ex)
            {
            }
            players[index] = null;
            System.gc();
        }
    }

    public static void play(int index, int loopCount)
    {
        if (!MID.midp2Enabled)
            return;
        if (isActive(index))
        {
            try
            {
                System.gc();
                ((javax.microedition.media.Player)players[index]).setLoopCount(loopCount);
                ((javax.microedition.media.Player)players[index]).start();
                return;
            }
            catch (Throwable ex)
            {
                return;
            }
        }
    }

    public static void stopAll()
    {
        for (int index = 0; index < players.length; index++)
            stop(index);
    }

    public static void stop(int index)
    {
        if (!MID.midp2Enabled)
            return;
        if (isActive(index))
        {
            try
            {
                ((javax.microedition.media.Player)players[index]).stop();
                ((javax.microedition.media.Player)players[index]).setMediaTime(0L);
                System.gc();
                return;
            }
            catch (Throwable ex)
            {
                return;
            }
        }
    }

    public static void pause(int index)
    {
        if (!MID.midp2Enabled)
            return;
        if (isActive(index))
        {
            try
            {
                ((javax.microedition.media.Player)players[index]).stop();
                System.gc();
                return;
            }
            catch (Throwable ex)
            {
                return;
            }
        }
    }

    private static boolean isActive(int index)
    {
        if (!MID.midp2Enabled)
            return false;
        if (players[index] != null)
            return true;
        return false;
    }

    public static String[] getContentTypes(String protocol)
    {
        if (!MID.midp2Enabled)
            return null;
        try
        {
            return javax.microedition.media.Manager.getSupportedContentTypes(protocol);
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    public static String[] getProtocols(String contentType)
    {
        if (!MID.midp2Enabled)
            return null;
        try
        {
            return javax.microedition.media.Manager.getSupportedProtocols(contentType);
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    public static boolean showVideo(int index)
    {
        if (!MID.midp2Enabled)
            return false;
        if (!isActive(index))
            return false;
        try
        {
            javax.microedition.media.control.VideoControl control;
            if ((control = (javax.microedition.media.control.VideoControl)((javax.microedition.media.Player)players[index]).getControl("javax.microedition.media.control.VideoControl")) == null)
                return false;
            control.initDisplayMode(1, MainCanvas.instance);
            control.setVisible(true);
            control.setDisplayFullScreen(true);
            ((javax.microedition.media.Player)players[index]).prefetch();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }
}
