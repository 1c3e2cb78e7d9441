// Stand-in for the Fyber SDK's MediationBundleInfo: one mediation bundle (ad network) of a report.
package com.fyber.utils.testsuite;

public final class MediationBundleInfo {
	private final String networkName;

	MediationBundleInfo(String networkName) {
		this.networkName = networkName;
	}

	public String getNetworkName() {
		return networkName;
	}
}
