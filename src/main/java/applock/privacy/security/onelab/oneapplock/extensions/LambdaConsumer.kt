/*
 * Wraps a Kotlin lambda as an RxJava Consumer, passing each item in and discarding the result.
 */
package applock.privacy.security.onelab.oneapplock.extensions

import io.reactivex.functions.Consumer

internal class LambdaConsumer(private val mapper: (Any?) -> Any): Consumer<Any?> {
    override fun accept(t: Any?) {
        mapper(t)
    }
}
