/*
 * Tracks one session through calls in lifecycle order: appBegin, pause and resume pairs, then
 * appEnd.
 */
package com.lorrazo.stat;

/**
 * Times the app's time in the foreground. A pause longer than SESSION_GAP ends the session at the
 * pause, and the resume begins a new one. Each ended session goes to the uploader, which then
 * sends what it holds.
 */
final class StatSession {
	/**
	 * 30 × 1000 ms, so 30 s.
	 */
	private static final long SESSION_GAP = 30 * 1000;
	private final StatUploader uploader;
	private long start = 0;
	private long pausedAt = 0;

	StatSession(StatUploader uploader) {
		this.uploader = uploader;
	}

	void appBegin() {
		start = System.currentTimeMillis();
		pausedAt = 0;
	}

	void appEnd() {
		// When paused, the session ends at the pause time and not at the moment of the call.
		end(pausedAt > 0 ? pausedAt : System.currentTimeMillis());
	}

	void pause() {
		pausedAt = System.currentTimeMillis();
	}

	void resume() {
		// Example: a pause at 0 s and a resume at 40 s gives 40000 > 30000, so the old session
		// ends at 0 s and a new one starts at 40 s. A resume at 20 s continues the same session,
		// and the paused time is counted in it.
		if (pausedAt > 0 && start > 0 && System.currentTimeMillis() - pausedAt > SESSION_GAP) {
			end(pausedAt);
			start = System.currentTimeMillis();
		}
		pausedAt = 0;
	}

	private void end(long stop) {
		// start 0 means no open session, so a second appEnd, or a resume after appEnd, reports
		// nothing.
		if (start > 0) {
			uploader.reportSession(start, stop);
			uploader.start();
		}
		start = 0;
	}
}
