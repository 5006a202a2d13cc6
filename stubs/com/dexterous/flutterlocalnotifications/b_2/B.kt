// Stand-in for a class of the local notifications plugin, which SyncWorker only constructs.
package com.dexterous.flutterlocalnotifications.b_2

class B
