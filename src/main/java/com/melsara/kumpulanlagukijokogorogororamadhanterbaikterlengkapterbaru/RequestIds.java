package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so that no PendingIntent replaces another.
 */
public final class RequestIds
{
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
