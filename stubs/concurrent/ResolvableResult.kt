// Stand-in for the concurrent library's resolvable future.
package concurrent

import java.util.concurrent.CompletableFuture

class ResolvableResult<V> : CompletableFuture<V>() {
    fun set(value: V) = complete(value)
}
