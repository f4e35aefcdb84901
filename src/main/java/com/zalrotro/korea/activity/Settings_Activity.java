/*
 * Builds the settings screen. initViews binds every view and loads each setting from GamePrefs;
 * onCreate then attaches click handlers that cycle a setting, show it and save it back at once.
 * The language label depends on the game type, so changing the game type re-reads the stored
 * language through updateLanguageText. A busy flag makes most setting buttons ignore clicks while
 * an overlay is shown; the board button raises it, and onResume or the overlay button clears it.
 * Nickname entry is limited by an input filter and saved on Enter or the confirm button.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.utils.DictionaryUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class Settings_Activity extends Activity {

    private ImageButton ruleButton;
    private TextView balloonText;
    private ImageButton balloonButton;
    private ImageButton languageButton;
    private TextView languageText;
    private TextView korengText;
    private ImageButton helpButton;
    private ImageButton wifiButton;
    private ImageButton engkorButton;
    private TextView wifiText;
    private EditText nicknameInput;
    private ImageButton nicknameOkButton;
    private ImageView jmiroprImage;
    private ImageView jmiroprButton;

    private Button inviteButton;
    private Button boardButton;

    // While set, most setting buttons ignore clicks
    private boolean busy = false;

    /**
     * Index into balloonTexts, cycled 0, 1, 2, 0 by the balloon button and stored through
     * GamePrefs.
     */
    private int balloonIndex;
    private String[] balloonTexts = { "A", "B", "C"};

    /**
     * Replaced by a resource array in initViews and updateLanguageText before any click reads it,
     * so its starting length of 8 never reaches the modulo in the language handler.
     */
    private String[] languageNames = new String[8];

    private int languageIndex;
    private String[] korengNames = new String[2];
    /**
     * Game type, 0 or 1. Index 0 selects the explain_lang labels for the language text, and any
     * other value selects the language_list labels.
     */
    private int korengIndex;
    /**
     * Mirrors the stored wifi setting as 1 for on and 0 for off. initViews sets it and the wifi
     * button flips it.
     */
    private int wifiState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sync manager has to exist before onResume and onPause call getInstance on it.
        CookieSyncManager.createInstance(this);

        setContentView(R.layout.settings_activity);

        // Runs before the listeners below, since they are attached to the fields it fills.
        initViews();

		/*
		 * 규칙설명
		 */
        ruleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                Intent intent = new Intent(Settings_Activity.this, Select_Rule_Activity.class);
                startActivity(intent);
            }
        });

		/*
		 * 말풍선 표시
		 */
        balloonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                // 0 becomes 1, 1 becomes 2, and 2 wraps back to 0.
                balloonIndex++;
                balloonIndex %= 3;

                balloonText.setText(balloonTexts[balloonIndex]);

                GamePrefs.setRelayBalloon(balloonIndex);
            }
        });

		/*
		 * 사용언어 설정
		 */
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                // Wraps by the length of whichever label list updateLanguageText loaded last; with
                // a three-entry list, index 2 goes to 0, and that wrapped value is what gets
                // stored.
                languageIndex++;
                languageIndex %= languageNames.length;

                languageText.setText(languageNames[languageIndex]);

                // 선택된 언어설정을 세팅해 놓는다
                GamePrefs.setUseLanguage(languageIndex);
            }
        });

		/*
		 * 한/영 자동 변환
		 */
        engkorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                // Toggles between 0 and 1. updateLanguageText then swaps in the matching label
                // list and re-reads the stored language index, wrapping it to the new list's
                // length.
                korengIndex++;
                korengIndex %= 2;

                korengText.setText(korengNames[korengIndex]);
                GamePrefs.setGameType(korengIndex);

                updateLanguageText();
            }
        });

		/*
		 * 시작도움말 보기
		 */
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                Intent intent = new Intent(Settings_Activity.this, Guide_Activity.class);
                startActivity(intent);
            }
        });

		/*
		 * 와이파이 끄고 켜기
		 */
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the other setting buttons, this one is not checked against busy, so it
                // still flips while the overlay is shown.
                String state;
                if (wifiState == 0) {
                    state = "YES";
                    wifiState = 1;
                    GamePrefs.setWifiSetting(true);
                } else {
                    state = "NO";
                    wifiState = 0;
                    GamePrefs.setWifiSetting(false);
                }
                wifiText.setText(state);
            }
        });

		/*
		 * 풍선표시
		 */
        balloonButton.setOnClickListener(new View.OnClickListener() {
            // Setting a second listener on balloonButton replaces the one set above, so this one
            // is what runs, with the same 0, 1, 2 cycle.
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                balloonIndex++;
                balloonIndex %= 3;

                balloonText.setText(balloonTexts[balloonIndex]);

                GamePrefs.setRelayBalloon(balloonIndex);
            }
        });

        jmiroprButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for the package in the URI through the market scheme. busy
                // is cleared here, but the overlay stays visible until onResume hides it on
                // return.
                startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("market://details?id=com.zalrotro.korea.phone.total.ia")));

                busy = false;
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                // With no network, only a toast is shown and no share starts.
                boolean bNetwork = DictionaryUtils.isNetworkAvailable();

                if (!bNetwork) {
                    DictionaryUtils
                            .createToast(getResources().getString(R.string.network_off),
                                    Toast.LENGTH_SHORT).show();
                } else {

                    boolean isInstalled = true;
                    // getPackageInfo throws NameNotFoundException when the named package is not
                    // installed, which is how installation is detected here.
                    try {
                        getPackageManager().getPackageInfo("com.kakao.talk", PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException e) {
                        isInstalled = false;
                    }

                    // The direct route needs both a Korean default locale and the messaging
                    // package installed; any other case uses the generic share below.
                    boolean isOk = (Locale.getDefault().equals(Locale.KOREA)) && (isInstalled);
                    try {
                        if (isOk) {
                            String message = getResources().getString(R.string.invite_msg); // 제목
                            String text = "https://play.google.com/store/apps/details?id=" + Settings_Activity.this.getPackageName(); // 내용

                            Intent targetIntent = new Intent(Intent.ACTION_SEND);
                            // setPackage limits the share to that one package, so the chooser
                            // lists only its targets.
                            targetIntent.setPackage("com.kakao.talk");
                            targetIntent.putExtra(Intent.EXTRA_SUBJECT, message);
                            targetIntent.putExtra(Intent.EXTRA_TEXT, text);
                            targetIntent.setType("text/plain");

                            Intent sender = Intent.createChooser(targetIntent, "Invite");

                            Settings_Activity.this.startActivity(sender);


                        } else {
                            String message = getResources().getString(R.string.invite_msg); // 제목
                            String text = "https://play.google.com/store/apps/details?id=" + Settings_Activity.this.getPackageName(); // 내용

                            // No package is set here, so the chooser offers every app that accepts
                            // plain-text sends.
                            Intent targetIntent = new Intent(Intent.ACTION_SEND);
                            targetIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            targetIntent.putExtra(Intent.EXTRA_SUBJECT, message);
                            targetIntent.putExtra(Intent.EXTRA_TEXT, text);
                            targetIntent.setType("text/plain");

                            Intent sender = Intent.createChooser(targetIntent, "Invite");

                            Settings_Activity.this.startActivity(sender);

                        }

                    } catch (Exception e) {
                        // Any exception from reading resources or starting the chooser becomes a
                        // retry toast instead of ending the screen.
                        DictionaryUtils
                                .createToast(getResources().getString(R.string.retry_msg),
                                        Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        boardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the overlay and blocks the guarded buttons. onResume hides the overlay
                // and clears busy again.
                busy = true;
                jmiroprImage.setVisibility(View.VISIBLE);
                jmiroprButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Binds views and loads stored values, and the order matters: languageText and korengIndex
     * must be set before updateLanguageText, and nicknameInput before refreshSettings moves its
     * caret.
     */
    private void initViews() {
        ruleButton = (ImageButton) findViewById(R.id.img_rule);
        balloonText = (TextView) findViewById(R.id.main_ballon);
        balloonButton = (ImageButton) findViewById(R.id.img_ballon);
        languageButton = (ImageButton) findViewById(R.id.img_language);
        languageText = (TextView) findViewById(R.id.main_language);
        korengText = (TextView) findViewById(R.id.main_koreng);
        helpButton = (ImageButton) findViewById(R.id.img_help);
        wifiButton = (ImageButton) findViewById(R.id.img_wifi);
        engkorButton = (ImageButton) findViewById(R.id.img_engkor);
        wifiText = (TextView) findViewById(R.id.wifi_back);
        String state;
        // The label and wifiState both come from the stored flag, so the first click of the wifi
        // button flips in the right direction.
        if (GamePrefs.isWifiSetting()) {
            state = "YES";
            wifiState = 1;
        } else {
            state = "NO";
            wifiState = 0;
        }
        wifiText.setText(state);

        nicknameInput = (EditText) findViewById(R.id.et_settings_input_nickname);
        nicknameOkButton = (ImageButton) findViewById(R.id.ib_settings_nickname_ok);

        korengIndex = GamePrefs.getGameType();

        languageNames = getResources().getStringArray(R.array.explain_lang);
        languageIndex = GamePrefs.getUseLanguage();
        // Wraps a stored index that is past the end of the list; with five labels, a stored 7
        // shows label 2.
        languageIndex = languageIndex % languageNames.length;

        languageText.setText(languageNames[languageIndex]);

        korengNames = getResources().getStringArray(R.array.game_sort);
        korengIndex = GamePrefs.getGameType();
        korengText.setText(korengNames[korengIndex]);

        // Replaces the label just set when the game type calls for the other list.
        updateLanguageText();

        ImageButton exitButton = (ImageButton) findViewById(R.id.g_ib_title_exit);

		/* 닉네임입력 */
        nicknameInput.setText(GamePrefs.getNickName());
        // The filter is added after setText, so the stored nickname is loaded as is and only later
        // typing is filtered.
        nicknameInput.setFilters(new InputFilter[] { nicknameFilter });
        nicknameInput.setOnKeyListener(enterKeyListener);

        nicknameOkButton.setOnClickListener(nicknameOkListener);

        jmiroprImage = (ImageView) findViewById(R.id.jmiropr_img);
        jmiroprButton = (ImageView) findViewById(R.id.jmiropr_btn);

		/* 닫기 */
        exitButton.setOnClickListener(exitListener);

		/* settings 갱신 */
        refreshSettings();
        inviteButton = (Button) findViewById(R.id.bt_invite);
        boardButton = (Button) findViewById(R.id.bt_board);
    }

    /**
     * Picks the label list for the current game type, then wraps the stored language index to that
     * list's length, so switching to a shorter list cannot index past its end. The stored value
     * itself is left unchanged, and the second modulo at the lookup repeats the first and changes
     * nothing.
     */
    private void updateLanguageText()
    {
        if (korengIndex == 0)
        {
            languageNames = getResources().getStringArray(R.array.explain_lang);
            languageIndex = GamePrefs.getUseLanguage();
            languageIndex = languageIndex % languageNames.length;

            languageText.setText(languageNames
                    [languageIndex% languageNames.length]);
        } else {
            languageNames = getResources().getStringArray(R.array.language_list);
            languageIndex = GamePrefs.getUseLanguage();
            languageIndex = languageIndex % languageNames.length;

            languageText.setText(languageNames
                    [languageIndex% languageNames.length]);
        }
    }

    private void refreshSettings()
    {
		/* 닉네임입력 */
        // Puts the caret after the last character.
        nicknameInput.setSelection(nicknameInput.length());

		/* 말풍선개수 */
        balloonIndex = GamePrefs.getRelayBalloon();
        balloonText.setText(balloonTexts[balloonIndex]);
    }

    /**
     * Saves the nickname and hides the keyboard when Enter arrives. There is no check on the event
     * action, so both the down and the up event for Enter do this. Returning false leaves the key
     * to the field's default handling.
     */
    EditText.OnKeyListener enterKeyListener = new EditText.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                GamePrefs.setNickName(nicknameInput.getText().toString());

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
            }
            return false;
        }
    };

    /**
     * Does the same save and keyboard hide as the Enter key, for a tap on the confirm button.
     */
    View.OnClickListener nicknameOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            GamePrefs.setNickName(nicknameInput.getText().toString());

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
        }
    };

    View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            // Called after finish so that closing uses these slide animations instead of the
            // default transition.
            overridePendingTransition(R.anim.normal_activity, R.anim.rightout_activity);
        }
    };

    /**
     * Accepts an insertion only when the whole source consists of ASCII letters, digits and the
     * listed character ranges and symbols, then trims it to the length limit.
     */
    InputFilter nicknameFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9\uac00-\ud7a3\u3131-\u314e\u314f-\u3163\u318d\u119e\u11a2\u2022\u2025a\u00b7\ufe55]+$");
            // An empty source, as from a deletion, fails the + in the pattern and returns an empty
            // replacement, which still lets the deletion go through.
            if (!ps.matcher(source).matches()) {
                return "";
            }
            // The field keeps at most 10 characters, counting the part that the insertion
            // replaces; an insertion that does not fit is cut to what fits.
            int keep = 10 - (dest.length() - (dend - dstart));
            // With 10 characters already in the field and nothing selected, keep is 0 and the
            // insertion is dropped.
            if (keep <= 0) {
                return "";
            }
            // Returning null tells the field to accept the source unchanged.
            if (keep >= end - start) {
                return null;
            }

            // With 8 characters, nothing selected and 5 typed, keep is 2 and only the first 2 are
            // inserted.
            return source.subSequence(start, start + keep);
        }
    };

    @Override
    public void onBackPressed() {
        // Same close and animation as the exit button.
        finish();
        overridePendingTransition(R.anim.normal_activity, R.anim.rightout_activity);

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sync stops while the screen is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();

        // The overlay starts hidden every time the screen returns, for example after coming back
        // from the store, and the setting buttons it blocked answer again.
        busy = false;
        jmiroprImage.setVisibility(View.GONE);
        jmiroprButton.setVisibility(View.GONE);
    }
}
