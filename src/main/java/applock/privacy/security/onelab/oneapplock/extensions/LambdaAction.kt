/*
 * Wraps a Kotlin lambda as an RxJava Action and discards the lambda's result.
 */
package applock.privacy.security.onelab.oneapplock.extensions

import io.reactivex.functions.Action

internal class LambdaAction(private val action: () -> Any): Action {
    override fun run() {
        action()
    }
}
