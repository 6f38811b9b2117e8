// Start command for the stand-in servers used by the app and its tests: runs XtreamStub (the IPTV
// server) and SupabaseStub (the CMS back end) on 127.0.0.1 until the process is killed.
// Arguments: [xtreamPort=18080] [supabasePort=18081] [dataDir=stubs/data]
package com.talsaro.iptvapp.stubs

import java.io.File

fun main(args: Array<String>) {
    val dataDir = File(args.getOrNull(2) ?: "stubs/data")
    val xtream = XtreamStub(dataDir, args.getOrNull(0)?.toInt() ?: 18080)
    val supabase = SupabaseStub(dataDir, port = args.getOrNull(1)?.toInt() ?: 18081)
    xtream.start()
    supabase.start()
    Runtime.getRuntime().addShutdownHook(Thread { xtream.stop(); supabase.stop() })
    println("XtreamStub   ${xtream.url}")
    println("SupabaseStub ${supabase.url}")
    Thread.currentThread().join()
}
