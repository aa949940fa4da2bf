/*
 * Declares an empty class that has no members and no behavior.
 */
package com.almemex.app.wg

class AwgVpnServiceExternalSyntheticBackportWithForwarding0
