/*
 * Screen listing four premium gem packs, deprecated. The boxes are built only after both
 * GetPremiumTask's server response and BuyHelper's purchaseInventoryLoaded callback have arrived,
 * whichever comes second. Until then a progress bar replaces the boxes. Purchase results come back
 * through the BuyInterface callbacks: success closes with result 1002, and an error shows a dialog
 * with its code. onActivityResult is forwarded to the helper, and onDestroy releases the helper
 * and cancels the fetch.
 */
package com.renririx.skijumpmania3.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.server.PremiumResponse;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.tools.BuyHelper;
import com.renririx.skijumpmania3.tools.Helper;

import java.util.Locale;

@Deprecated
public class PremiumActivity extends MyActivity implements BuyHelper.BuyInterface {
	private static final int REQ_PURCHASE = 5000;
	private static final String SKU_TEST = "test_product";
	/**
	 * Server tag values that pick a translated, upper-cased label for non-bonus boxes.
	 */
	private static final String BEST_VALUE_TAG = "best_value";
	private static final String MOST_POPULAR_TAG = "most_popular";

	private GetPremiumTask mGetPremiumTask;
	private BuyHelper mBuyHelper;

	/**
	 * The two readiness conditions that showPremiums checks before building any box.
	 */
	private boolean mInventoryLoaded = false;
	private PremiumResponse mPremiumResponse;

	private ViewGroup mBoxesLayout;
	private View mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium);

		// With no login the screen closes before the task and helper exist. onDestroy tolerates
		// the null helper, and cancelTask tolerates the null task.
		if (SkijumpApplication.currentLogin == null) {
			finish();
			return;
		}

		mBoxesLayout = (ViewGroup) findViewById(R.id.boxes);
		mProgress = findViewById(R.id.progressbar);

		LoginResponse login = SkijumpApplication.currentLogin;
		if (login != null) {
			mGetPremiumTask = new GetPremiumTask();
			mGetPremiumTask.execute(login);
		}

		// The helper's purchaseInventoryLoaded callback supplies the second readiness condition.
		mBuyHelper = new BuyHelper(this, this);
	}

	/**
	 * Called from both readiness callbacks, and it builds the four boxes only when both have
	 * arrived.
	 */
	private void showPremiums() {
		if (mPremiumResponse != null && mInventoryLoaded) {
			addPremium(mPremiumResponse.premium1, R.drawable.image_premium1);
			addPremium(mPremiumResponse.premium2, R.drawable.image_premium2);
			addPremium(mPremiumResponse.premium3, R.drawable.image_premium3);
			addPremium(mPremiumResponse.premium4, R.drawable.image_premium4);
			mProgress.setVisibility(View.GONE);
			mBoxesLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the layout by percBonusTotal. For example, percBonusTotal 20 uses the bonus layout,
	 * shows the original credits and tags the box "+20% " plus the bonus string. With
	 * percBonusTotal 0 and percBonusOrder 10, the plus text reads the plus string followed by "
	 * 10%" and the tag comes from item.tag.
	 */
	private void addPremium(PremiumResponse.PremiumItem item, int imageRes) {
		final boolean hasBonus = item.percBonusTotal > 0;
		final int layoutRes = hasBonus ? R.layout.premium_box_bonus : R.layout.premium_box;
		// Inflated against the parent for its layout params but not attached, then added
		// explicitly.
		View view = LayoutInflater.from(this).inflate(layoutRes, mBoxesLayout, false);
		mBoxesLayout.addView(view);

		if (hasBonus) {
			((TextView)view.findViewById(R.id.gems_orig_text)).setText("" + item.creditsOriginal);
		}

		((TextView)view.findViewById(R.id.gems_text)).setText("" + item.credits);
		((ImageView)view.findViewById(R.id.premium_image)).setImageResource(imageRes);
		if (!hasBonus) {
			((TextView)view.findViewById(R.id.plus_text)).setText(item.percBonusOrder > 0 ? getString(R.string.plus) + " " + item.percBonusOrder + "%" : "");
		}
		((TextView)view.findViewById(R.id.price_text)).setText(item.price + item.currency);

		TextView tagText = (TextView)view.findViewById(R.id.premium_tag_text);
		if (hasBonus) {
			tagText.setText("+" + item.percBonusTotal + "% " + getString(R.string.bonus));
		} else {
			// The tag shows only when non-empty. An unknown tag value stays visible with the text
			// it was inflated with.
			tagText.setVisibility(Helper.nullOrEmpty(item.tag) ? View.INVISIBLE : View.VISIBLE);
			if (item.tag != null) {
				if (MOST_POPULAR_TAG.equals(item.tag)) {
					tagText.setText(getString(R.string.premium_tip_for_you).toUpperCase(Locale.getDefault()));
				} else if (BEST_VALUE_TAG.equals(item.tag)) {
					tagText.setText(getString(R.string.premium_best_value).toUpperCase(Locale.getDefault()));
				}
			}
		}

		getPremiumItemSku(item);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Item id 1 gives "pack01", and any other id is appended as is, so id 3 gives "pack3".
	 */
	private String getPremiumItemSku(PremiumResponse.PremiumItem item) {
		StringBuilder sku = new StringBuilder();
		sku.append("pack");
		if (item.id == 1) {
			sku.append("01");
		} else {
			sku.append(item.id);
		}
		return sku.toString();
	}
	
	@Override
	public void purchaseInventoryLoaded() {
		mInventoryLoaded = true;
		showPremiums();
	}

	/**
	 * Shows the progress dialog first; purchaseError hides it again, and purchaseSuccess closes
	 * the screen.
	 */
	private void purchase(String sku, String type) {
		showProgress();
		String userId = "" + SkijumpApplication.currentLogin.userId;
		mBuyHelper.purchase(sku, userId, null, type);
	}

	@Override
	public void purchaseSuccess() {
		setResult(1002);
		finish();
	}

	@Override
	public void purchaseError(int code) {
		hideProgress();
		showMyDialog(getString(R.string.premium_buy_failed) + " (" + code + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded before super. The null check covers a screen closed early in onCreate or
		// already destroyed.
		if (mBuyHelper != null) {
			mBuyHelper.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (mBuyHelper != null) {
			mBuyHelper.onDestroy();
			mBuyHelper = null;
		}
		cancelTask(mGetPremiumTask);
		super.onDestroy();
	}

	private class GetPremiumTask extends AsyncTask<LoginResponse, Void, PremiumResponse> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch starts.
			mBoxesLayout.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected PremiumResponse doInBackground(LoginResponse... params) {
			return loadPremium(params);
		}

		@Override
		protected void onPostExecute(PremiumResponse result) {
			handlePremiumResult(result);
		}

		protected PremiumResponse loadPremium(LoginResponse... params) {
			// Only the first login passed to execute is used.
			return Server.getPremium(params[0]);
		}

		protected void handlePremiumResult(PremiumResponse result) {
			if (result != null && result.isOk()) {
				Helper.debugToast(PremiumActivity.this, "Premium loaded!");
				mPremiumResponse = result;
				showPremiums();
			} else {
				// On failure only a toast appears, and the progress bar stays in place of the
				// boxes.
				Helper.toast(PremiumActivity.this, R.string.premium_failed);
			}
		}
	}
}
