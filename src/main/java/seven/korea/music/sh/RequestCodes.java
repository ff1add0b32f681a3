package seven.korea.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one each time. */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() { }

    public static int nextRequestCode() {
        return next.getAndIncrement();
    }
}
