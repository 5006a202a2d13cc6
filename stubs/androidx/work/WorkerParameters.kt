// Stand-in for WorkManager's WorkerParameters, which the host hands to each worker; nothing here reads it.
package androidx.work

class WorkerParameters
