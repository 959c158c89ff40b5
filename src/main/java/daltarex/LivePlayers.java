package daltarex;

import com.pf.exoplayer2.Logger2;

public abstract class LivePlayers extends Logger2
{
    /**
     * Both methods are static synchronized, so they share the class lock and never run at the same
     * time.
     */
    public synchronized static Logger2 getPlayer()
    {
        DaltaRexPrefs.isDeveloperDumpLivePlayerLog();
        return createDefault();
    }

    /**
     * Get the cached Exoplayer. may be null
     *
     * @return the retained player or null
     */
    public synchronized static Logger2 getCachedPlayer()
    {
        DaltaRexPrefs.isDeveloperDumpLivePlayerLog();
        return getInstance();
    }
}
