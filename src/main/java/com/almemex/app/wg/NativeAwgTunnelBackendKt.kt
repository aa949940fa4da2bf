package com.almemex.app.wg

/** The native backend when its library is available, otherwise the unavailable stub. */
fun defaultAwgTunnelBackend(): AwgTunnelBackend =
    if (NativeAwgTunnelBackend.isAvailable) NativeAwgTunnelBackend else UnavailableAwgTunnelBackend
