// Starts the backend stand-in (BackendStandIn.kt) on its own, e.g. for trying the app against it.
package com.quarivel.paperkarma.backend

/** Starts the stand-in on the port given as the first argument (default: a free port), prints its base URL and blocks. */
fun main(args: Array<String>) {
    val standIn = BackendStandIn(args.firstOrNull()?.toInt() ?: 0)
    val url = standIn.start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("PaperKarma backend stand-in at $url (run the app with -Dpaperkarma.api.url=$url)")
    Thread.currentThread().join()
}
