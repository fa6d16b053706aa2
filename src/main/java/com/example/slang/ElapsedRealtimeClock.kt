/*
 * Exposes the monotonic elapsed-since-boot clock, in milliseconds, as a plain function.
 */
package com.example.slang

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long { override fun invoke(): Long = SystemClock.elapsedRealtime() }
