/*
 * Runs the start screen of a relay word game. It shows a swipeable carousel of couple pictures, a
 * colour theme that changes on a title tap, and the coin balance, and it opens the relay, solo
 * relay, partner setup and settings screens. Coins live in RelayPrefs, and the `coins` field is a
 * working copy: it is reloaded on resume and in ensureMinimumCoins, and written back after each
 * consumed purchase, ad reward or app-install credit. Purchases flow from initBilling through
 * queryInventoryListener or purchaseFinishedListener into purchaseListener, which credits coins.
 * onActivityResult sorts every returning screen by request code.
 */
package com.zalrotro.korea.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.i;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.zalrotro.korea.Alphabet;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.billing.BillingHelper;
import com.zalrotro.korea.billing.BillingResult;
import com.zalrotro.korea.billing.Inventory;
import com.zalrotro.korea.billing.Purchase;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.dialog.BuyInfoDialog;
import com.zalrotro.korea.dialog.BuyListDialog;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.prefs.RelayPrefs;
import com.zalrotro.korea.utils.DictionaryUtils;

import java.util.List;
import java.util.Locale;

public class Start_Activity extends Activity {

    /**
     * Obtained in initViews; onResume switches Wi-Fi on or off to match GamePrefs.isWifiCurrent().
     */
    WifiManager wifiManager;

    /**
     * Front layout for the current couple picture; the back layout below briefly holds the
     * outgoing picture while a swipe animates.
     */
    private RelativeLayout stageImageLayout = null;
    private RelativeLayout stageImageBackLayout = null;
    private LinearLayout backgroundLayout = null;
    /**
     * Set twice: initViews stores AppContext.getContext() and loads the point animation with it,
     * then onCreate replaces it with this activity.
     */
    protected Context context;
    private ImageView basicImage;
    private ImageView basicImageBack;
    private RelativeLayout titleLayout;
    private TextView stageTitle;
    private ImageView missionHelpImage;

    /**
     * Loaded once in onCreate and reused by every swipe and by the help image tap.
     */
    private Animation slideLeftAnim;
    private Animation slideLeftOutAnim;
    private Animation slideRightAnim;
    private Animation slideRightOutAnim;

    /**
     * Recorded on ACTION_DOWN and compared with the ACTION_UP position to detect a swipe.
     */
    float touchStartX = 0;
    float touchStartY = 0;

    /**
     * Theme index into stageBackgrounds and stageColors, persisted with GamePrefs.setStartColor.
     */
    private int stageIndex;

    /**
     * Parallel to stageColors: the same index picks a gradient for startBody and a colour for
     * backgroundLayout, so both arrays must keep the same length.
     */
    private int[] stageBackgrounds = {R.drawable.gradient0,
            R.drawable.gradient4, R.drawable.gradient5};
    private int[] stageColors = {R.color.button0, R.color.button4,
            R.color.button5};

    /**
     * Couple picture shown now, kept in 0..6 by the swipe handler; savedStage keeps the loaded
     * value so the preference is written only when it changed.
     */
    private int currentStage = 0;
    private int savedStage = 0;

    private RelativeLayout startBody;

    private Button pointButton;

    private ImageView backImage;
    private LinearLayout freePointLayout;

    private RewardedVideoAd rewardAd;
    /**
     * 0 buys coin_100, 1 buys coin_500, and 2 opens the free coin panel, as read by
     * dialogConfirmListener and purchaseCoinItem.
     */
    private int purchaseIndex = 0;

    private BillingHelper billingHelper;

    /**
     * In-memory balance; freeCoins is the floor that ensureMinimumCoins and the -1005 purchase
     * response raise it to.
     */
    private int coins = 0;
    private int freeCoins = 3;

    /**
     * 0 selects the Korean game activities and title; any other value selects the English ones.
     */
    private int languageMode;

    private Button freeCoinButton;

    private ImageButton soundButton;

    /**
     * Filled from Build.VERSION.SDK_INT and passed only to the Korean relay screen as the
     * "version" extra.
     */
    private int sdkVersion = 0;

    private boolean soundOn = false;

    /**
     * Ten slots, but initViews looks up only indices 0 to 3; slot 0 is the reward video tile and
     * slots 1 to appCount-1 are app offers.
     */
    private ImageView[] appIcons = new ImageView[10];

    /**
     * Indexed by panel slot; the offer loop in showFreePointPanel starts at 1, and slot 0 gets a
     * locale-based image instead.
     */
    public final int[] adImages = new int[]{
            R.drawable.ad_kor_normalcouple,
            R.drawable.ad_normal1,
            R.drawable.ad_normal2};
    /**
     * 1 marks an app slot as installed or already credited. All seven entries are joined into a
     * digit string for GamePrefs.setInstallApp, e.g. {1,0,0,0,1,1,1} becomes "1000111", and
     * showFreePointPanel reads the digits back by position.
     */
    private int[] installedFlags = new int[]{1, 0, 0, 0, 1, 1, 1};
    /**
     * -1 means no offer was tapped; an offer click sets it before opening the store so the 9999
     * result knows which app to check.
     */
    private int selectedAppIndex = -1;
    /**
     * Number of panel slots in use: the reward tile plus offers 1 and 2. It bounds both the flag
     * reads and the icon loop.
     */
    private int appCount = 3;
    /**
     * True while the free coin panel is open; the first back press closes the panel instead of
     * leaving.
     */
    private boolean panelShown = false;

    /**
     * bluetoothWasEnabled records whether the adapter was already on at start; onDestroy turns the
     * adapter off only when it was not.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean bluetoothWasEnabled = false;


    // 권한 요청하는 메서드
    private void requestLocationPermission() {
        // Runtime permission checks exist only from API 23; on older versions the permission is
        // granted at install, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Both branches send the same request with code 100; only the toast wording
                // differs, chosen by whether the system says a rationale should be shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(getApplicationContext(), "위치 접근을 허용하셔야 다른 단말기 블루투스를 검색할 수 있습니다 !", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                } else {
                    Toast.makeText(getApplicationContext(), "위치 접근을 승인하시면 다른 단말기 블루투스를 검색할 수 있습니다 !", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        // Code 100 matches requestLocationPermission. An empty grantResults array counts as a
        // denial.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "위치 권한 동의", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "위치 권한 거부로 다른 단말기 블루투스를 검색할 수 없습니다 !", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the text as SPANNABLE so the cast below works, then colours the last occurrence of
     * highlightValue yellow. Example: "Min  Jun" with "Jun" gives start 5 and a span over 5..8.
     * The last occurrence is used because the partner name ends fullName, even when the nickname
     * contains it too.
     */
    private void highlightText(TextView textView, String value, String highlightValue) {
        textView.setText(value, TextView.BufferType.SPANNABLE);

        Spannable spannable = (Spannable) textView.getText();

        // A null highlight becomes "", whose lastIndexOf is value.length(), giving an empty span
        // and no visible colour.
        if (highlightValue == null) {
            highlightValue = "";
        }

        int start = value.lastIndexOf(highlightValue);
        if (start > -1) {
            spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), start, start + highlightValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Reads the developer payload, which purchaseCoinItem sets equal to the SKU, and accepts only
     * the two coin packs.
     */
    private boolean isCoinPurchase(Purchase purchase) {
        String productId = purchase.getDeveloperPayload();
        if (productId.equals("coin_500")) {
            return true;
        }
        if (productId.equals("coin_100")) {
            return true;
        }
        return false;
    }

    private void initBluetooth() {
        // getDefaultAdapter returns null on devices without Bluetooth; the flag then stays false
        // and onDestroy skips the adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothWasEnabled = true;
        }
    }

    /**
     * Runs once after a successful billing setup. Every owned coin_100 or coin_500 item is
     * consumed here, and purchaseListener credits its coins.
     */
    BillingHelper.QueryInventoryFinishedListener queryInventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            // On a failed query nothing is consumed or credited.
            if (result.isFailure()) {
                return;
            } else {
                List<String> skuList = inv.getAllOwnedSkus("inapp");
                if (skuList.size() != 0) {
                    for (String sku : skuList) {
                        Purchase purchase = inv.getPurchase(sku);
                        if (purchase.getSku().equals("coin_100")
                                || purchase.getSku().equals("coin_500")) {
                            billingHelper.consumeAsync(purchase, purchaseListener);
                        }
                    }
                }
                return;
            }
        }
    };

    /**
     * Called after each consumption. A successful coin_100 adds 100 and coin_500 adds 500 (e.g. 3
     * becomes 503), and the new balance is saved at once before the button text is refreshed.
     */
    BillingHelper.ConsumeFinishedListener purchaseListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            // onDestroy nulls billingHelper, so a consumption that finishes after disposal changes
            // nothing.
            if (billingHelper == null)
                return;
            if (result.isFailure()) {
                return;
            } else {
                if (purchase.getSku().equals("coin_100")) {
                    coins += 100;
                    RelayPrefs.setRelayPoint(coins);
                } else if (purchase.getSku().equals("coin_500")) {
                    coins += 500;
                    RelayPrefs.setRelayPoint(coins);
                }
            }
            updateCoinText();
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseFinishedListener =
            new BillingHelper.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    // For response -1005 nothing is consumed: coins is only raised to freeCoins in
                    // memory, without saving, and the method returns before the null check.
                    if (result.getResponse() == -1005) {
                        if (coins < freeCoins)
                            coins = freeCoins;
                        return;
                    }
                    if (billingHelper == null) return;
                    // Other results go to consumption whenever the payload names a coin pack; the
                    // credit itself is added later in purchaseListener.
                    if (isCoinPurchase(purchase)) {
                        buyCoinPurchase(purchase);
                    }
                }
            };

    /**
     * Consumption must finish before coins are added, so this only starts it.
     */
    private void buyCoinPurchase(Purchase purchase) {
        billingHelper.consumeAsync(purchase, purchaseListener);
    }

    private void updateStageBackground() {
        // The modulo keeps a stored index in range, e.g. 4 becomes 1 and picks gradient4 and
        // button4. The reduced index is what gets saved back.
        int index = stageIndex % stageBackgrounds.length;
        int backgroundId = stageBackgrounds[index];
        startBody.setBackgroundResource(backgroundId);

        startBody.setBackgroundResource(backgroundId);
        int colorId = stageColors[index];
        backgroundLayout.setBackgroundResource(colorId);

        GamePrefs.setStartColor(index);
    }

    /**
     * One listener shared by three buttons, dispatched by view id. Request codes 2345 and 3333
     * match no explicit branch in onActivityResult, so they reach the billing helper branch.
     */
    Button.OnClickListener menuClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.g_dic_buy:
                    showConfirmDialog();
                    break;
                case R.id.tb_settings_relay_alone:
                    Intent intent = null;
                    if (languageMode == 0)
                        intent = new Intent(Start_Activity.this, RelayAloneKor_Activity.class);
                    else
                        intent = new Intent(Start_Activity.this, RelayAloneEng_Activity.class);
                    startActivityForResult(intent, 2345);
                    break;
                case R.id.tb_settings_game_mode:
                    Intent partnerIntent = new Intent(Start_Activity.this, SetPartner_Activity.class);
                    startActivityForResult(partnerIntent, 3333);
                    break;
            }
        }
    };

    /**
     * A new dialog is built on every call; the field must point at it because dialogCancelListener
     * and dialogConfirmListener cancel confirmDialog.
     */
    private void showConfirmDialog() {
        confirmDialog = new BuyListDialog(this, dialogCancelListener, dialogConfirmListener);
        confirmDialog.show();
    }

    /**
     * Same pattern for the info dialog, whose two buttons use pointDialog.
     */
    private void showPointDialog() {
        pointDialog = new BuyInfoDialog(this, dismissListener, pointConfirmListener);
        pointDialog.show();
    }

    /**
     * Chains the info dialog into the buy list: it closes the info dialog and opens BuyListDialog.
     */
    Button.OnClickListener pointConfirmListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            pointDialog.dismiss();
            showConfirmDialog();
        }
    };

    Button.OnClickListener dismissListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            pointDialog.dismiss();
        }
    };

    /**
     * Checks connectivity first; with no network it shows the internet_off toast and no browser is
     * started.
     */
    Button.OnClickListener cafeClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isOnline = isNetworkAvailable();
            String message = getResources().getString(R.string.internet_off);
            if (!isOnline) {
                DictionaryUtils.createToast(message, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafe.naver.com/examplecafe"));
            startActivity(browse);
        }
    };

    /**
     * Request code 1234 makes onActivityResult reload languageMode and the title when settings
     * closes.
     */
    Button.OnClickListener settingsClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Start_Activity.this, Settings_Activity.class);
            startActivityForResult(intent, 1234);
            overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
        }
    };

    Button.OnClickListener relayClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a partner device, Exit_Activity opens with request code 12345, and its
            // result decides between partner setup and the relay. Only the Korean relay gets the
            // version and freecoins extras.
            if (!GamePrefs.isPartnerDevice()) {
                openExitDialog();
            } else {
                Intent intent;
                if (languageMode == 0) {
                    intent = new Intent(Start_Activity.this, RelayKorean_Activity.class);
                    intent.putExtra("version", sdkVersion);
                    intent.putExtra("freecoins", freeCoins);
                } else
                    intent = new Intent(Start_Activity.this, RelayEnglish_Activity.class);
                startActivityForResult(intent, 1024);
                overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
            }
        }
    };

    /**
     * Flips soundOn, sets the matching button image as initViews does, and saves the choice.
     */
    Button.OnClickListener soundClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!soundOn) {
                soundOn = true;
                soundButton.setBackgroundResource(R.drawable.n_sound_on);
            } else {
                soundOn = false;
                soundButton.setBackgroundResource(R.drawable.n_sound_off);
            }
            GamePrefs.setUseSound(soundOn);
        }
    };

    /**
     * These always hold the most recently created dialogs, which the click listeners close.
     */
    private BuyListDialog confirmDialog;
    private BuyInfoDialog pointDialog;

    Button.OnClickListener dialogCancelListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDialog.cancel();
        }
    };

    Button.OnClickListener dialogConfirmListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDialog.cancel();
            // Indices other than 2 go to purchaseCoinItem, which acts only on 0 and 1, so any
            // other value does nothing.
            if (purchaseIndex != 2) {
                purchaseCoinItem();
            } else if (DictionaryUtils.checkUpdateTime(1) || coins < 30) {
                // backImage is shown behind the panel while it slides in; showFreePointPanel then
                // fills the tiles and sets panelShown.
                backImage.setVisibility(View.VISIBLE);
                freePointLayout.setVisibility(View.VISIBLE);
                Animation animSlideDown =
                        AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.slide_in_down);
                freePointLayout.startAnimation(animSlideDown);
                showFreePointPanel();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.visitover), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The index set here decides what dialogConfirmListener does on confirm.
     */
    public void setPurchaseIndex(int index) {
        purchaseIndex = index;
    }

    private void purchaseCoinItem() {
        // Request codes 1000 and 1001 tell the two packs apart; onActivityResult sets the premium
        // flag for a handled OK result on 1001. The payload equals the SKU so isCoinPurchase can
        // recognise it.
        switch (purchaseIndex) {
            case 0:
                billingHelper.launchPurchaseFlow(this, "coin_100", 1000,
                        purchaseFinishedListener, "coin_100");
                break;
            case 1:
                billingHelper.launchPurchaseFlow(this, "coin_500", 1001,
                        purchaseFinishedListener, "coin_500");
                break;
        }
    }

    private void updateCoinText() {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so the button can be
        // updated from any caller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pointButton.setText(String.valueOf(coins));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are sorted by request code: 1234 for settings, 9999 for a store visit, 12345 for
        // the exit dialog, and every other code goes to the billing helper.
        if (requestCode == 1234) {
            languageMode = GamePrefs.getGameType();
            updateTitleAndNickname();
        } else if (requestCode == 9999) {
            // The range check stops a stale or unset selectedAppIndex from indexing the arrays.
            // The install counts only if a launch intent now exists for that package. The credit
            // is 10 coins, e.g. 40 becomes 50.
            if (selectedAppIndex > -1 && selectedAppIndex < appCount) {
                if (getPackageManager().getLaunchIntentForPackage(Alphabet.appIds[selectedAppIndex]) != null) {
                    installedFlags[selectedAppIndex] = 1;
                    coins += 10;
                    RelayPrefs.setRelayPoint(coins);
                    pointButton.setText(String.valueOf(coins));

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.getcoin10), Toast.LENGTH_SHORT).show();

                    // All seven flags are written so that digit positions match the substring
                    // reads in showFreePointPanel, e.g. setting slot 1 in {1,0,0,0,1,1,1} stores
                    // "1100111".
                    String appdata = "";
                    for (int k = 0; k < installedFlags.length; k++) {
                        appdata += String.valueOf(installedFlags[k]).trim();
                    }
                    GamePrefs.setInstallApp(appdata);
                }
                // The panel closes after any in-range store visit, whether or not the app was
                // installed.
                panelShown = false;
                backImage.setVisibility(View.GONE);
                freePointLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // Once onDestroy has disposed billing, the exit dialog result and the billing results
            // are ignored.
            if (billingHelper == null)
                return;

            if (requestCode == 12345) {
                // An OK result opens partner setup; any other result starts the relay directly,
                // the same way relayClickListener does.
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(this, SetPartner_Activity.class);
                    startActivityForResult(intent, 2345);
                } else {
                    Intent intent = null;
                    if (languageMode == 0) {
                        intent = new Intent(Start_Activity.this, RelayKorean_Activity.class);
                        intent.putExtra("version", sdkVersion);
                        intent.putExtra("freecoins", freeCoins);
                    } else
                        intent = new Intent(Start_Activity.this, RelayEnglish_Activity.class);
                    startActivityForResult(intent, 1024);
                    overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
                }
            } else {
                if (billingHelper == null) return;

                // Pass on the activity result to the helper for handling
                if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves
                    super.onActivityResult(requestCode, resultCode, data);
                    // Used only when the helper did not take the result: a cancelled screen that
                    // returns point_dialog=true opens the coin info dialog.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        if (data != null && data.getBooleanExtra("point_dialog", false)) {
                            showPointDialog();
                        }
                    }
                } else if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
                    // Set only when the helper took the result and request 1001, the coin_500
                    // flow, came back OK.
                    RelayPrefs.setPremiumUser(true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Billing is disposed and nulled first, so billing callbacks that arrive later return
        // early on their null checks.
        if (rewardAd != null)
            rewardAd.c(this);

        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        // The picture index is written only when a swipe changed it since launch.
        if (savedStage != currentStage) {
            GamePrefs.setCurrentImg(currentStage);
        }

        // Bluetooth is turned off only if it was off when the screen started.
        if (!bluetoothWasEnabled && bluetoothAdapter != null)
            bluetoothAdapter.disable();

        if (bluetoothAdapter != null)
            bluetoothAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the free coin panel; a later one leaves the screen.
        if (panelShown) {
            panelShown = false;
            backImage.setVisibility(View.GONE);
            freePointLayout.setVisibility(View.INVISIBLE);
            Animation animSlideDown =
                    AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_out_up);
            freePointLayout.startAnimation(animSlideDown);
        } else {
            // Reloads the stored balance and floors it before leaving, e.g. a stored 1 becomes 3
            // and is saved.
            ensureMinimumCoins();

            if (savedStage != currentStage) {
                GamePrefs.setCurrentImg(currentStage);
            }

            this.finish();
            super.onBackPressed();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window is built with it.
        setTheme(R.style.Theme_MainA);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        // initViews must run first: updateStageBackground, the listeners and the code below all
        // use the views it finds.
        initViews();

        // For a stored data version under 100, DictionaryUtils.checkUpdateTime(0) is called, the
        // same call onRewarded makes.
        long current = GamePrefs.getDataVersion();
        if (current < 100)
            DictionaryUtils.checkUpdateTime(0);

        initRewardAd();

        context = this;

        slideLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.translate_left);
        slideLeftOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.translate_disleftm);
        slideRightAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.translate_right);
        slideRightOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.translate_disrightm);

        // Billing setup runs asynchronously; the permission request and the Bluetooth state
        // capture follow without waiting for it.
        initBilling();
        requestLocationPermission();
        initBluetooth();

        freeCoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same condition and panel opening as dialogConfirmListener uses for index 2.
                if (DictionaryUtils.checkUpdateTime(1) || coins < 30) {
                    backImage.setVisibility(View.VISIBLE);
                    freePointLayout.setVisibility(View.VISIBLE);
                    Animation animSlideDown =
                            AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.slide_in_down);
                    freePointLayout.startAnimation(animSlideDown);
                    showFreePointPanel();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.visitover), Toast.LENGTH_SHORT).show();
                }
            }
        });

        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the theme with wraparound, e.g. with three backgrounds, 2 goes to 0.
                stageIndex = (stageIndex + 1) % stageBackgrounds.length;
                updateStageBackground();
            }
        });

        missionHelpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help image hides on tap, and onResume hides it again on every resume.
                missionHelpImage.startAnimation(slideLeftOutAnim);
                missionHelpImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void initBilling() {
        // Setup completes asynchronously. The inventory query starts only after a successful
        // setup; a failed setup shows inapp_init_failed and stops there.
        billingHelper = new BillingHelper(this, Alphabet.publicKey);
        billingHelper.enableDebugLogging(true);
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    DictionaryUtils.createToast(getString(R.string.inapp_init_failed), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 2000);
                    return;
                }
                billingHelper.queryInventoryAsync(queryInventoryListener);
            }
        });
    }

    private void initViews() {
        // Runs inside onCreate before listeners are wired. It restores the saved theme, sound
        // state, balance and picture, and finds the panel views and the first four app icons.
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        stageImageLayout = (RelativeLayout) findViewById(R.id.g_rl_stage_image);
        stageImageBackLayout = (RelativeLayout) findViewById(R.id.g_rl_stage_image_back);
        backgroundLayout = (LinearLayout) findViewById(R.id.tb_settings_start_background);

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        context = AppContext.getContext();

        basicImage = (ImageView) findViewById(R.id.g_rl_basic_image);
        basicImageBack = (ImageView) findViewById(R.id.g_rl_basic_image_back);

        startBody = (RelativeLayout) findViewById(R.id.start_body);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        stageTitle = (TextView) findViewById(R.id.ib_main_stage);

        // The saved theme is applied here, before the buttons are bound.
        stageIndex = GamePrefs.getStartColor();
        updateStageBackground();

        ImageButton cafeButton = (ImageButton) findViewById(R.id.g_dic_search);
        ImageButton settingsButton = (ImageButton) findViewById(R.id.ib_main_setting);
        Button relayButton = (Button) findViewById(R.id.ib_main_relay);
        soundButton = (ImageButton) findViewById(R.id.g_dic_sound);

        freeCoinButton = (Button) findViewById(R.id.g_free_coin);
        pointButton = (Button) findViewById(R.id.hint_point);

        cafeButton.setOnClickListener(cafeClickListener);
        settingsButton.setOnClickListener(settingsClickListener);
        relayButton.setOnClickListener(relayClickListener);

        soundButton.setOnClickListener(soundClickListener);

        soundOn = GamePrefs.isUseSound();
        if (!soundOn)
            soundButton.setBackgroundResource(R.drawable.n_sound_off);
        else
            soundButton.setBackgroundResource(R.drawable.n_sound_on);

        missionHelpImage = (ImageView)findViewById(R.id.g_rl_mission_help);

        Button coinButton = (Button) findViewById(R.id.g_dic_buy);
        Button gameModeButton = (Button) findViewById(R.id.tb_settings_game_mode);
        Button relayAloneButton = (Button) findViewById(R.id.tb_settings_relay_alone);
        relayAloneButton.setOnClickListener(menuClickListener);
        coinButton.setOnClickListener(menuClickListener);
        gameModeButton.setOnClickListener(menuClickListener);

        // The balance is floored before it is first shown, so a new install starts at freeCoins.
        coins = RelayPrefs.getRelayPoint();
        ensureMinimumCoins();

        pointButton.setText(String.valueOf(coins));
        languageMode = GamePrefs.getGameType();

        updateTitleAndNickname();

        Animation pointAnim = AnimationUtils.loadAnimation(context, R.anim.appcommend);
        pointButton.startAnimation(pointAnim);

        // Both fields start from the same stored value; onDestroy and onBackPressed compare them
        // to decide whether to save.
        currentStage = GamePrefs.getCurrentImg();
        savedStage = currentStage;

        setBasicBackground(currentStage);

        freePointLayout = (LinearLayout) findViewById(R.id.ll_freepoint);

        backImage = (ImageView) findViewById(R.id.back_image);

        // Only four icons are looked up, so appIcons[4] to [9] stay null; the panel uses indices 0
        // to appCount-1.
        appIcons[0] = (ImageView) findViewById(R.id.file0);
        appIcons[1] = (ImageView) findViewById(R.id.file1);
        appIcons[2] = (ImageView) findViewById(R.id.file2);
        appIcons[3] = (ImageView) findViewById(R.id.file3);
    }

    /**
     * Called from initViews, onResume and after settings returns. The title follows languageMode,
     * and the two names are joined by two spaces with the partner name highlighted.
     */
    private void updateTitleAndNickname() {
        int resId = languageMode == 0 ? R.string.gametitle0 : R.string.gametitle1;
        String title = getString(resId);
        stageTitle.setText(title);

        String nickName = GamePrefs.getNickName();
        String partner = GamePrefs.getYourName();

        String fullName = nickName + "  " + partner;
        TextView nickNameText = (TextView) findViewById(R.id.ib_main_nickname);
        nickNameText.setText(fullName);
        highlightText(nickNameText, fullName, partner);
    }

    /**
     * Always replaces the in-memory value with the stored one, then raises it to freeCoins and
     * saves only when below, e.g. 0 becomes 3.
     */
    private void ensureMinimumCoins() {
        coins = RelayPrefs.getRelayPoint();
        if (coins < freeCoins) {
            coins = freeCoins;
            RelayPrefs.setRelayPoint(coins);
        }
    }

    private void setBasicBackground(int imgLevel) {
        // The drawable is resolved by name, e.g. level 4 gives "couple4". getIdentifier returns 0
        // for an unknown name, and a resource id of 0 clears the background.
        String imageData = "couple" + imgLevel;
        int res = getResources().getIdentifier(imageData, "drawable", getPackageName());
        basicImage.setBackgroundResource(res);
    }

    private void setBasicBackImage(int imgLevel) {

        // Same lookup for the back view, which shows the outgoing picture during a swipe.
        String imageData = "couple" + imgLevel;
        int res = getResources().getIdentifier(imageData, "drawable", getPackageName());
        basicImageBack.setBackgroundResource(res);
    }

    // A horizontal swipe switches to the previous or next couple image
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            touchStartX = x;
            touchStartY = y;

            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {

            float x = event.getX();
            float y = event.getY();

            float distanceX = Math.abs(touchStartX - x);
            float distanceY = Math.abs(touchStartY - y);

            // Horizontal movement under 25 pixels is ignored, e.g. from 100 to 120 gives 20 and no
            // change.
            if (25 > distanceX)
                return false;

            // The horizontal distance must exceed the vertical one, e.g. dx 80 and dy 30 counts as
            // a swipe. Moving right shows the previous picture (0 wraps to 6); moving left shows
            // the next one ((6+1)%7 = 0).
            if (distanceX > distanceY) {
                if (x > touchStartX) {
                    // The back view takes the current picture before currentStage changes, so the
                    // outgoing image can animate out.
                    setBasicBackImage(currentStage);
                    stageImageBackLayout.setVisibility(View.VISIBLE);
                    stageImageBackLayout.startAnimation(slideRightOutAnim);
                    currentStage--;
                    if (currentStage < 0)
                        currentStage = 6;
                    setBasicBackground(currentStage);
                    stageImageBackLayout.setVisibility(View.VISIBLE);
                    stageImageLayout.startAnimation(slideRightAnim);
                } else {
                    setBasicBackImage(currentStage);
                    stageImageBackLayout.setVisibility(View.VISIBLE);

                    stageImageBackLayout.startAnimation(slideRightOutAnim);
                    currentStage = (currentStage + 1) % 7;
                    setBasicBackground(currentStage);

                    stageImageBackLayout.startAnimation(slideLeftOutAnim);
                    stageImageLayout.startAnimation(slideLeftAnim);
                }

                // The back layout is hidden right after the animations start.
                stageImageBackLayout.setVisibility(View.INVISIBLE);

                // Each swipe re-applies the theme with an unchanged stageIndex, so the colours
                // stay the same.
                updateStageBackground();
            }
        }
        return false;
    }

    private void openExitDialog() {
        // The dialog type extra and the request code are both 12345, and onActivityResult branches
        // on that code.
        try {
            Intent intent = new Intent();
            intent.setClass(AppContext.getContext(), Exit_Activity.class);
            intent.putExtra("extras_dialog_type", 12345);
            startActivityForResult(intent, 12345);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports online when either Wi-Fi or mobile is both available and connected or connecting.
     */
    private Boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isMobileAvailable = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable();
            boolean isMobileConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            boolean isWifiAvailable = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
            boolean isWifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            if ((isWifiAvailable && isWifiConnected) || (isMobileAvailable && isMobileConnected)) {
                return true;
            } else
                return false;
        } catch (Exception e) {
        }
        // A type the device lacks has no network info: Wi-Fi alone then decides.
        return DictionaryUtils.isNetworkAvailable();
    }

    @Override
    public void onPause() {
        if (rewardAd != null)
            rewardAd.a(this);
        super.onPause();
    }

    private void initRewardAd() {
        // Creates the reward ad object, attaches the listener, and requests the first ad.
        rewardAd = i.a(this);
        rewardAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Failure code 2 shows a network toast, code 3 hides the reward tile, and other
                // codes are ignored.
                switch (errorCode) {
                    case 2:
                        Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        appIcons[0].setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void b() {

            }

            @Override
            public void c() {

            }

            // This callback requests a new ad.
            @Override
            public void d() {
                loadRewardAd();
            }

            @Override
            public void e() {
                Toast.makeText(getApplicationContext(), "VideoAdLeftApplication", Toast.LENGTH_SHORT).show();
            }

            // This callback shows the getcoin30 toast and closes the panel, hiding the reward
            // tile.
            @Override
            public void f() {
                Toast.makeText(getApplicationContext(), getString(R.string.getcoin30), Toast.LENGTH_SHORT).show();
                panelShown = false;
                backImage.setVisibility(View.GONE);
                appIcons[0].setVisibility(View.GONE);
                freePointLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The reward adds 30 coins and saves them at once, e.g. 5 becomes 35.
                coins += 30;
                RelayPrefs.setRelayPoint(coins);
                pointButton.setText(String.valueOf(coins));

                DictionaryUtils.checkUpdateTime(0);
            }

            @Override
            public void a() {

            }
        });
        loadRewardAd();
    }

    private void loadRewardAd() {
        // The ad unit id comes from the admob_reward_id string resource.
        rewardAd.loadAd(getString(R.string.admob_reward_id), new AdRequest.Builder().a());
    }

    @Override
    protected void onResume() {
        if (rewardAd != null)
            rewardAd.b(this);
        // Wi-Fi is forced to the saved preference on every resume.
        boolean isActive = GamePrefs.isWifiCurrent();
        if (isActive)
            wifiManager.setWifiEnabled(true);
        else
            wifiManager.setWifiEnabled(false);
        missionHelpImage.setVisibility(View.INVISIBLE);

        // The balance and title are reloaded from preferences on each resume, so values saved by
        // other screens appear here.
        coins = RelayPrefs.getRelayPoint();
        pointButton.setText(String.valueOf(coins));

        updateTitleAndNickname();
        super.onResume();
    }

    private void showFreePointPanel() {
        // When rewardAd.a() returns false, a new ad is requested before the panel is filled.
        panelShown = true;
        if (!rewardAd.a())
            loadRewardAd();

        // The stored string is read one digit per slot, for slots 1 to appCount-1, e.g. "1010111"
        // gives slot 1 = 0 and slot 2 = 1. A short or non-digit string throws, leaving the
        // remaining flags as they were and skipping the install check.
        String appdata = GamePrefs.getInstallApp();
        try {
            for (int k = 1; k < appCount; k++) {
                String flag = appdata.substring(k, k + 1);
                installedFlags[k] = Integer.parseInt(flag);
            }
            // Apps found installed now are marked so their offer is hidden, even without a credit.
            // This is not saved here.
            for (int k = 1; k < appCount; k++) {
                if (getPackageManager().getLaunchIntentForPackage(Alphabet.appIds[k]) != null) {
                    installedFlags[k] = 1;
                }
            }
        } catch (Exception e) {
        }

        // The tile image depends on the exact default locale: only ko_KR gets the Korean image.
        if (Locale.getDefault().equals(Locale.KOREA)) {
            appIcons[0].setBackgroundResource(R.drawable.ad_kor_normalcouple);
        } else {
            appIcons[0].setBackgroundResource(R.drawable.ad_eng_normalcouple);
        }
        appIcons[0].setVisibility(View.VISIBLE);

        // An offer tile is shown only while its flag is 0, e.g. a flag of 1 in slot 2 hides tile
        // 2.
        for (int i = 1; i < appCount; i++) {
            if (installedFlags[i] == 0) {
                appIcons[i].setBackgroundResource(adImages[i]);
                appIcons[i].setVisibility(View.VISIBLE);
            } else
                appIcons[i].setVisibility(View.GONE);
        }

        ImageButton okButton = (ImageButton) findViewById(R.id.ib_ok);
        // Listeners are set again each time the panel opens; setOnClickListener replaces the
        // previous one, so handlers do not stack.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelShown = false;
                backImage.setVisibility(View.GONE);
                freePointLayout.setVisibility(View.INVISIBLE);
                Animation animSlideDown =
                        AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.slide_out_up);
                freePointLayout.startAnimation(animSlideDown);
            }
        });

        appIcons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rewardAd.b() is called only when rewardAd.a() is true; the panel views stay
                // until callback f hides them.
                if (rewardAd.a()) {
                    rewardAd.b();
                    panelShown = false;
                }
            }
        });

        appIcons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot is recorded before the store opens so the 9999 result can check this
                // package. The market scheme is tried first, and the web store page is the
                // fallback when no app handles it.
                selectedAppIndex = 1;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Alphabet.appIds[selectedAppIndex]));
                    startActivityForResult(intent, 9999);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Alphabet.appIds[selectedAppIndex]));
                    startActivityForResult(intent, 9999);
                }
            }
        });

        appIcons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as slot 1, for the second offered app.
                selectedAppIndex = 2;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Alphabet.appIds[selectedAppIndex]));
                    startActivityForResult(intent, 9999);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Alphabet.appIds[selectedAppIndex]));
                    startActivityForResult(intent, 9999);
                }
            }
        });
    }
}
