// Stand-in for the Fyber SDK's IntegrationAnalyzer. The stand-in starts no mediation bundles, so
// the analysis succeeds (on the main Looper) with an empty report.
package com.fyber.utils.testsuite;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class IntegrationAnalyzer {
	private IntegrationAnalyzer() {
	}

	/** Why an analysis failed; the stand-in's never does. */
	public static final class FailReason {
		private final String message;

		FailReason(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	public static void analyze(final IntegrationAnalysisListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAnalysisSucceeded(new IntegrationReport(Collections.<MediationBundleInfo>emptyList()));
			}
		});
	}
}
