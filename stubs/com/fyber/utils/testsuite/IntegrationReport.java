// Stand-in for the Fyber SDK's IntegrationReport: the mediation bundles the SDK started.
package com.fyber.utils.testsuite;

import java.util.List;

public final class IntegrationReport {
	private final List<MediationBundleInfo> startedBundles;

	IntegrationReport(List<MediationBundleInfo> startedBundles) {
		this.startedBundles = startedBundles;
	}

	public List<MediationBundleInfo> getStartedBundles() {
		return startedBundles;
	}
}
