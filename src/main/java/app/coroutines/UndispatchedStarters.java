/*
 * Runs a coroutine body directly on the calling thread instead of dispatching it. One path resumes
 * a completion with the body's value or failure. The other completes a ScopeCoroutine and returns
 * its result, or a suspended marker.
 */
package app.coroutines;

import continuation.ExecutionContext;
import continuation.Resumable;

import functions.TwoArgFunction;

import jobs.ExceptionalCompletion;
import jobs.JobStates;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import outcome.Failures;
import outcome.Outcome;

import probes.Probes;

import suspension.Suspensions;

public abstract class UndispatchedStarters {
    public static final void startCoroutineDirect(TwoArgFunction $this$startCoroutineUndispatched, Object receiver, Resumable completion) {
        // The body receives the probe-wrapped completion, so the probe sees every resume.
        Resumable probeCompletion = Probes.probeCreated(completion);
        Object i;
        try {
            ExecutionContext completion$iv$iv = completion.getContext();
            // The completion's context is installed on this thread only while the body runs; the
            // finally block restores it even if the body throws.
            Object oldValue$iv$iv = ThreadContextKt.updateThreadContext(completion$iv$iv, null);
            try {
                i = $this$startCoroutineUndispatched.invoke(receiver, probeCompletion);
            } finally {
                ThreadContextKt.restoreThreadContext(completion$iv$iv, oldValue$iv$iv);
            }
        } catch (Throwable t) {
            // A thrown body becomes a failed outcome on the completion and is not rethrown to the
            // caller.
            i = Failures.create(t);
            probeCompletion.resumeWith(Outcome.of(i));
            return;
        }
        // A suspended body resumes the completion itself later, so nothing is delivered now.
        if (i == Suspensions.suspendedMarker()) {
            return;
        }
        probeCompletion.resumeWith(Outcome.of(i));
    }

    public static final Object startCoroutineUndispatchedResult(ScopeCoroutine startCoroutineUndispatchedResult, Object receiver, TwoArgFunction block) {
        Object result$iv;
        try {
            result$iv = block.invoke(receiver, startCoroutineUndispatchedResult);
        } catch (Throwable exception$iv) {
            // A thrown exception is turned into an exceptional completion state instead of
            // propagating.
            result$iv = new ExceptionalCompletion(exception$iv, false, 2, null);
        }
        if (result$iv != Suspensions.suspendedMarker()) {
            // Completion is attempted only for a result the body returned directly, not a
            // suspended one.
            Object state = startCoroutineUndispatchedResult.makeCompletingOnce$kotlinx_coroutines_core(result$iv);
            // COMPLETING_WAITING_CHILDREN means children are still running, so the caller gets the
            // suspended marker and the result comes later.
            if (state != JobStates.COMPLETING_WAITING_CHILDREN) {
                if (state instanceof ExceptionalCompletion) {
                    // An exceptional final state is thrown to the caller.
                    throw rethrow(((ExceptionalCompletion) state).cause);
                }
                return JobStates.unboxState(state);
            }
        }
        return Suspensions.suspendedMarker();
    }

    /**
     * Throws any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
