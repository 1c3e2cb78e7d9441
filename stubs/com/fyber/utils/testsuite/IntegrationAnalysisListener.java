// Stand-in for the Fyber SDK's IntegrationAnalysisListener: the outcome of an integration analysis.
package com.fyber.utils.testsuite;

public interface IntegrationAnalysisListener {
	void onAnalysisSucceeded(IntegrationReport report);

	void onAnalysisFailed(IntegrationAnalyzer.FailReason reason);
}
