// Stand-in for Google Mobile Ads' AdRequest: a request built with its test devices; no ad network is reached.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
	private final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	public static final class Builder {
		private final List<String> testDevices = new ArrayList<String>();

		public Builder() {
		}

		public Builder addTestDevice(String id) {
			testDevices.add(id);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(testDevices));
		}
	}
}
