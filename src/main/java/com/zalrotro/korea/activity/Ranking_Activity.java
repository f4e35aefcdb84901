/*
 * Shows a dimmed end-of-game popup built entirely from the launching Intent's extras: a win, lose
 * or ranking title image, the player's score, and five ranking rows of name and score. The rate
 * button appears only for a high score that has not been rated yet. Every exit returns a result to
 * the caller. Finish and back return RESULT_CANCELED with relay_finish 0. Restart returns
 * RESULT_OK and adds point_dialog when DictionaryUtils reports no remaining uses.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.utils.DictionaryUtils;

public class Ranking_Activity extends Activity {
	private Button meritButton;
	/**
	 * Set in onCreate, so it refers to the most recently created popup.
	 */
	public static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	/**
	 * Reports a cancel with the caller's relay_finish value. Unlike back and Finish, it keeps the
	 * default closing animation.
	 */
	public void finishWithResult(int relayFinish) {
		Intent localIntent = new Intent();
		localIntent.putExtra("relay_finish", relayFinish);
		setResult(Activity.RESULT_CANCELED, localIntent);
		finish();
	}

	/**
	 * Back behaves exactly like the Finish button. Calling overridePendingTransition after
	 * finish() makes the slide apply to the closing transition.
	 */
	@Override
	public void onBackPressed() {
		Intent localIntent = new Intent();
		localIntent.putExtra("relay_finish", 0);
		setResult(Activity.RESULT_CANCELED, localIntent);
		finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before content is added, so this must stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* 회색 화면 */
		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		// These fresh LayoutParams replace the window attributes and dim whatever is behind the
		// popup to half brightness.
		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		localLayoutParams.dimAmount = 0.5f;
		getWindow().setAttributes(localLayoutParams);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ranking_activity);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

		activity = this;
		ImageView resultImageView = (ImageView) findViewById(R.id.iv_game_result);
		TextView resultMyScoreTxt = (TextView) findViewById(R.id.tv_game_score);
		meritButton = (Button) findViewById(R.id.merit);
		ImageButton finishBtn = (ImageButton) findViewById(R.id.ib_finish);
		ImageButton restartBtn = (ImageButton) findViewById(R.id.ib_restart);

		meritButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent localIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("market://details?id="
								+ Ranking_Activity.this.getPackageName()));

				Ranking_Activity.this.startActivity(localIntent);
				Ranking_Activity.this.meritButton.setVisibility(View.INVISIBLE);
				GamePrefs.setCheckRate(1);
			}
		});

		/* 게임 결과 - 승리/패배 */
		int gameResult = getIntent().getExtras().getInt("extras_game_result");

		/* My Score */
		String score = this.getIntent().getExtras()
				.getString("extras_game_myscore");

		// Maps the result extra to a title: 0 is win, 1 is lose, and any other value, for example
		// 2, shows the ranking title.
		int imageResource = 0;
		switch (gameResult) {
		case 0:
			imageResource = R.drawable.img_popup_ranking_title_win;
			break;
		case 1:
			imageResource = R.drawable.img_popup_ranking_title_lose;
			break;
		default:
			imageResource = R.drawable.img_popup_ranking_title_ranking;
			break;
		}

		resultImageView.setBackgroundResource(imageResource);
		resultMyScoreTxt.setText(String.valueOf(score));

		/* 랭킹 화면 설정 */
		String rankingLayoutId = "rl_ranking_";
		String rankingNameTextId = "tv_ranking_name_";
		String rankingScoreTextId = "tv_ranking_score_";
		// Row ids are built from prefix plus index. For i = 2 they are rl_ranking_2,
		// tv_ranking_name_2 and tv_ranking_score_2.
		int maxCount = 5;
		RelativeLayout[] rankLayouts = new RelativeLayout[maxCount];
		TextView rankNameTxts[] = new TextView[maxCount];
		TextView rankScoreTxts[] = new TextView[maxCount];

		for (int i = 0; i < maxCount; i++) {
			String layoutId = rankingLayoutId + i;
			String nameId = rankingNameTextId + i;
			String scoreId = rankingScoreTextId + i;

			int rankLayoutId = getResources().getIdentifier(layoutId, "id",
					getPackageName());
			int rankNameTxtId = getResources().getIdentifier(nameId, "id",
					getPackageName());
			int rankScoreTxtId = getResources().getIdentifier(scoreId, "id",
					getPackageName());

			rankLayouts[i] = (RelativeLayout) findViewById(rankLayoutId);
			rankLayouts[i].setVisibility(View.VISIBLE);
			rankNameTxts[i] = (TextView) findViewById(rankNameTxtId);
			rankScoreTxts[i] = (TextView) findViewById(rankScoreTxtId);
		}

		// getString returns null for a missing key, and trim() on it throws. The catch then leaves
		// that row and every later row with their layout text, and the rate-button check is
		// skipped.
		try {
			rankNameTxts[0].setText(this.getIntent().getExtras()
					.getString("rank_0_name").trim());
			rankScoreTxts[0].setText(this.getIntent().getExtras()
					.getString("rank_0_score").trim());
			rankNameTxts[1].setText(this.getIntent().getExtras()
					.getString("rank_1_name").trim());
			rankScoreTxts[1].setText(this.getIntent().getExtras()
					.getString("rank_1_score").trim());
			rankNameTxts[2].setText(this.getIntent().getExtras()
					.getString("rank_2_name").trim());
			rankScoreTxts[2].setText(this.getIntent().getExtras()
					.getString("rank_2_score").trim());
			rankNameTxts[3].setText(this.getIntent().getExtras()
					.getString("rank_3_name").trim());
			rankScoreTxts[3].setText(this.getIntent().getExtras()
					.getString("rank_3_score").trim());
			rankNameTxts[4].setText(this.getIntent().getExtras()
					.getString("rank_4_name").trim());
			rankScoreTxts[4].setText(this.getIntent().getExtras()
					.getString("rank_4_score").trim());

			/* High Score? */
			boolean isHighScore = this.getIntent().getExtras()
					.getBoolean("high_score");

			// A null score must not reach the rows below. The catch below stops the exception, so
			// the popup still opens, showing "null" and no rate button.
			if (score == null) {
				throw new IllegalStateException();
			}

			// The button shows only when the caller flags a high score and the stored rate flag is
			// still 0.
			if (isHighScore) {
				if (GamePrefs.getCheckRate() == 0) {
					meritButton.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			// Failures are only logged, so the popup stays usable with whatever was filled in.
			ex.printStackTrace();
		}

		/* Finish */
		finishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent localIntent = new Intent();
				localIntent.putExtra("relay_finish", 0);
				setResult(Activity.RESULT_CANCELED, localIntent);
				finish();
				overridePendingTransition(R.anim.slide_in_down,
						R.anim.slide_out_up);
			}
		});

		/* Restart */
		restartBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent localIntent = new Intent();
				// Restart always returns RESULT_OK. The point_dialog flag is added only when no
				// uses remain, and the caller decides what to do with it.
				if (!DictionaryUtils.hasRemainingUses()) {
					localIntent.putExtra("point_dialog", true);
				}
				setResult(Activity.RESULT_OK, localIntent);
				finish();
				overridePendingTransition(R.anim.slide_in_down,
						R.anim.slide_out_up);
			}
		});
	}
}
