/*
 * Gives out Logger2 loggers through two synchronized static methods: getPlayerLogger returns
 * Logger2's createDefault result, and getCachedPlayerLogger returns its getInstance result.
 */
package daltarex;

import com.pf.exoplayer2.Logger2;

public abstract class LivePlayers extends Logger2
{
    public synchronized static Logger2 getPlayerLogger()
    {
        DaltaRexPrefs.isDeveloperDumpLivePlayerLog();
        return createDefault();
    }

    /**
     * Get the cached player logger.
     *
     * @return the retained logger
     */
    public synchronized static Logger2 getCachedPlayerLogger()
    {
        DaltaRexPrefs.isDeveloperDumpLivePlayerLog();
        return getInstance();
    }
}
