/*
 * Sends one request to the item's receipt URI from a worker thread.
 */
package com.lorrazo.push;

import com.lorrazo.push.http.HttpDataService;

/**
 * Tells the push server that a message was shown, by requesting its receipt_uri.
 */
final class ReceiptRunnable implements Runnable {
	private final PushItem item;
	ReceiptRunnable(PushItem item) {
		this.item = item;
	}
	@Override
	public void run() {
		try {
			// The answer body is ignored; a failure is logged and not retried.
			HttpDataService.request(this.item.receiptUri);
		}
		catch(Throwable error) {
			PushItem.logger.error("PushItem.receipt error: ", error);
		}
	}
}
