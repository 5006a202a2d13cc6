// Stand-in for the futures library's settable future and its internal value marker.
package futures

import java.util.concurrent.CompletableFuture

class CompletableResult : CompletableFuture<Any?>() {
    val value: Any? get() = getNow(null)
}

class ValueMarker
