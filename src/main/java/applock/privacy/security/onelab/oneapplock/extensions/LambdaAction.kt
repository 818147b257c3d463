package a.b.h

import io.reactivex.functions.Action

/**
 * Wraps a Kotlin lambda as an RxJava Action; the lambda's return value is discarded.
 */
internal class b_2(private val action: () -> Any): Action {
    override fun run() {
        action()
    }
}
