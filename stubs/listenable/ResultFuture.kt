// Stand-in for the listenable future of a work's result that a worker's start returns.
package listenable

import java.util.concurrent.Future
import work.WorkResult

typealias ResultFuture = Future<WorkResult>
