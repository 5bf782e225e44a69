package okhttp3;

import java.util.Deque;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The Dispatcher's queue of waiting calls, kept in download order: a preemptive call (tag Boolean
 * true) before the rest, then higher file priority (tag Short) first, and first come first among
 * equals. It lives in okhttp3 because the calls it holds (RealCall.AsyncCall) are package-private.
 */
public final class Ob3ArrayDeque extends LinkedList<RealCall.AsyncCall> {

    public static Deque<RealCall.AsyncCall> newAsyncCallInstance() {
        return new Ob3ArrayDeque();
    }

    private Ob3ArrayDeque() {
    }

    @Override
    public boolean add(RealCall.AsyncCall call) {
        int rank = rank(call);
        ListIterator<RealCall.AsyncCall> it = listIterator();
        while (it.hasNext()) {
            if (rank(it.next()) < rank) {
                it.previous();
                break;
            }
        }
        it.add(call);
        return true;
    }

    private static int rank(RealCall.AsyncCall call) {
        Request request = call.request();
        Short priority = request.tag(Short.class);
        int rank = priority == null ? 5 : priority;
        if (Boolean.TRUE.equals(request.tag(Boolean.class))) {
            rank += 1000;
        }
        return rank;
    }
}
