package com.renririx.skijumpmania3.server;

/** The four premium packs offered to the player. */
public class PremiumResponse extends Response {
	public PremiumItem premium1;
	public PremiumItem premium2;
	public PremiumItem premium3;
	public PremiumItem premium4;

	public static class PremiumItem {
		public int id;
		public int credits;
		public int creditsOriginal;
		public int percBonusOrder;
		public int percBonusTotal;
		public String price;
		public String currency;
		/** "most_popular", "best_value" or null. */
		public String tag;
	}
}
