package unnamed;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.core.UrlBuilder;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

/**
 * Accepts at most `remaining` packets whose resolved URL equals key and which the session's ready
 * filter rejects. Only an accept lowers the count, and once it reaches 0 no URL is resolved.
 */
final class CountLimitedFilter implements RecordFilter
{
    private String key;
    private UrlBuilder extractor;
    private int remaining;
    private final ConnectionManager session;

    public CountLimitedFilter(ConnectionManager session, int remaining, UrlBuilder extractor, String key)
    {
        this.session = session;
        this.key = key;
        this.extractor = extractor;
        this.remaining = remaining;
    }

    public final boolean matches(MitrObject object)
    {
        Packet packet = (Packet)object;
        if (remaining > 0 && extractor.resolveUrl(packet).equals(key) && !ConnectionManager.getReadyFilter(session).matches(packet))
        {
            --remaining;
            return true;
        }
        return false;
    }
}
