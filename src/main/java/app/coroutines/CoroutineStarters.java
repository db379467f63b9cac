/*
 * Starts a coroutine by intercepting its continuation and resuming it with an empty outcome
 * through the cancellable dispatch path. If starting throws, the completion is resumed with a
 * failed outcome and the same throwable is then rethrown to the caller. One overload resumes an
 * existing continuation; another first builds one from a two-argument function, a receiver and the
 * completion. The six-argument form applies a default for onCancellation when bit 4 of the mask is
 * set.
 */
package app.coroutines;

import continuation.Resumable;

import functions.OneArgFunction;
import functions.TwoArgFunction;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import outcome.Empty;
import outcome.Failures;
import outcome.Outcome;

import suspension.Suspensions;

public abstract class CoroutineStarters {
    /**
     * Resumes the completion with the failure, then rethrows it.
     */
    private static final void resumeWithException(Resumable resumeWithException, Throwable th) {
        resumeWithException.resumeWith(Outcome.of(Failures.create(th)));
        // rethrow always throws, so the outer throw is only there so the compiler sees the method
        // end.
        throw rethrow(th);
    }

    public static final void startCoroutine(Resumable startCoroutine, Resumable completion) {
        try {
            DispatchedContinuationKt.resumeCancellableWith$default(Suspensions.intercepted(startCoroutine), Outcome.of(Empty.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static final void startCoroutineCancellable(TwoArgFunction receiver, Object receiver2, Resumable completion, OneArgFunction onCancellation) {
        try {
            DispatchedContinuationKt.resumeCancellableWith(Suspensions.intercepted(Suspensions.createUnintercepted(receiver, receiver2, completion)), Outcome.of(Empty.INSTANCE), onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    /**
     * Bit 4 of i marks onCancellation as omitted, so it becomes null; obj is not read.
     */
    public static void startCoroutineCancellable(TwoArgFunction function, Object r, Resumable completion, OneArgFunction onCancellation, int i, Object obj) {
        if ((i & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(function, r, completion, onCancellation);
    }

    /**
     * Throws any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions pass through without being
        // declared.
        throw (T) thrown;
    }
}
