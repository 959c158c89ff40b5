package rashi.face.beauty.makeup.camera.onetapmakeover;

import io.reactivex.disposables.Disposable;

/**
 * A screen (activity or panel) that keeps the subscriptions its work starts and disposes of
 * them when it goes away.
 */
public interface DisposableRegistry {
    void addDisposable(Disposable disposable);

    void removeDisposable(Disposable disposable);
}
