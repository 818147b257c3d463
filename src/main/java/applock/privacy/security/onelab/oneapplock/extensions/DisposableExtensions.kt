package applock.privacy.security.onelab.oneapplock.extensions

import io.reactivex.disposables.Disposable

/**
 * Does nothing: the subscription is neither disposed nor stored.
 */
fun Disposable.disposeTo() {
    // the disposable is not kept anywhere
}
