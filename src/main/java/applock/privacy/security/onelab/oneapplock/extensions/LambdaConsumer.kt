package a.b.h

import io.reactivex.functions.Consumer

/**
 * Wraps a Kotlin lambda as an RxJava Consumer; whatever the lambda returns is dropped.
 */
internal class c(private val mapper: (Any?) -> Any): Consumer<Any?> {
    override fun accept(t: Any?) {
        mapper(t)
    }
}
