package rashi.face.beauty.makeup.camera.onetapmakeover;

/**
 * The outcome of a background task: its result, its error, or its cancellation.
 *
 * @param <R> the result
 * @param <E> what an error carries
 * @param <C> what a cancellation carries
 */
public interface ResultCallback2<R, E, C> {
    void onResult(R result);

    void onError(E error);

    void onCancel(C cancel);
}
