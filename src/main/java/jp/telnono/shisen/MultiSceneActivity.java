/*
 * Abstract AndEngine base activity that keeps a stack of KeyListenScene objects and gives
 * subclasses helpers for alerts, progress dialogs, a web notice fragment and interstitial ads.
 * onCreateResources must run before the scene and resource helpers are used, because it creates
 * both shared objects. Subclasses push scenes through appendScene, and backScene shows the scene
 * below the top and then drops the top. Dialog helpers post their work through one Handler, so
 * callers on other threads can use them. Ads follow a fixed order: loadAd2 prepares an
 * interstitial, and viewAd2 later shows it on alternate calls, then tears down resources and calls
 * backToInitial.
 */
package jp.telnono.shisen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import org.andengine.ui.activity.SimpleLayoutGameActivity;

public abstract class MultiSceneActivity extends SimpleLayoutGameActivity {

    /**
     * A Handler made with no arguments binds to the looper of the constructing thread, which for
     * an activity is the main thread, so every runnable posted here runs on the UI thread.
     */
    private Handler handler = new Handler();

    private ResourceUtil mResourceUtil;

    /**
     * Top of the stack is the last element, and backScene returns to the element at size minus
     * two.
     */
    private ArrayList<KeyListenScene> mSceneArray;

    /**
     * Flipped at the start of each viewAd2 call. Because it starts at true, the first call turns
     * it false and shows nothing.
     */
    private boolean flgAd = true;
    private AlertDialog ad;

    @Override
    protected void onCreateResources() {
        // Both fields stay null until the engine calls onCreateResources, so the two getters
        // return null before then.
        this.mResourceUtil = ResourceUtil.getInstance(this);
        this.mSceneArray = new ArrayList<>();
    }

    public ResourceUtil getResourceUtil() {
        return this.mResourceUtil;
    }

    public ArrayList<KeyListenScene> getSceneArray() {
        return this.mSceneArray;
    }

    public abstract void appendScene(KeyListenScene s);

    public abstract void refreshRunningScene(KeyListenScene s);

    public abstract void backToInitial();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // svHktgDt is the only value carried across recreation; the scene stack and dialogs are
        // not saved.
        outState.putLong("svHktgDt", svHktgDt);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getLong yields 0 when the key is absent from the bundle.
        this.svHktgDt = savedInstanceState.getLong("svHktgDt");
    }

    public long svHktgDt;

    public void backScene() {
        Util.log("MultiSceneActivity#backScene", "len=" + getSceneArray().size());

        // Needs at least two scenes: with one scene, get(-1) throws before anything is removed.
        // The engine switches first and the top is removed afterwards, so the list ends matching
        // the shown scene.
        getEngine().setScene(getSceneArray().get(getSceneArray().size() - 2));
        int len = getSceneArray().size();
        getSceneArray().remove(len - 1);
    }

    public void finishAct() {

        getResourceUtil().resetAllTexture2();
        getResourceUtil().releaseBgms();
        getResourceUtil().releaseSes();

        // The check keeps finish from being called again while the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void startAlert(final DialogInterface.OnClickListener plusListener,
                           final DialogInterface.OnClickListener minusListener, String title, String message,
                           String txtPlus, String txtMinus, final DialogInterface.OnDismissListener closeListener) {

        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setPositiveButton(txtPlus, plusListener);
        // A null txtMinus gives a one-button dialog, and minusListener is then never attached.
        if (txtMinus != null) {
            adb.setNegativeButton(txtMinus, minusListener);
        }

        // Back and outside touches cannot dismiss it, so only a button closes it and closeListener
        // runs after a button press.
        adb.setCancelable(false);

        handler.post(new Runnable() {
            public void run() {
                // Each call overwrites the ad field, so it only refers to the most recent alert.
                ad = adb.create();
                ad.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                if (ad != null && !ad.isShowing()) {
                    if (closeListener != null) {
                        ad.setOnDismissListener(closeListener);
                    }
                    ad.show();
                }
            }
        });
    }

    /**
     * At most one progress dialog is shown through these methods, because showDlgProg hides the
     * previous one before creating a new one.
     */
    private ProgressDialog dlgProg;

    public void startDlgProg(final String title, final String msg) {
        final Context con = this;
        handler.post(new Runnable() {
            public void run() {
                showDlgProg(con, title, msg);
            }
        });
    }

    /**
     * Must run on the UI thread; startDlgProg is the posting wrapper. A null title or message
     * leaves that part unset.
     */
    public void showDlgProg(final Context context, final String title, final String message) {
        hideDlgProg();
        dlgProg = new ProgressDialog(context);
        dlgProg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (title != null) {
            dlgProg.setTitle(title);
        }
        if (message != null) {
            dlgProg.setMessage(message);
        }
        dlgProg.setIndeterminate(false);
        dlgProg.setCancelable(false);
        dlgProg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlgProg.show();
    }

    /**
     * Does nothing when no dialog was created yet or it is already hidden.
     */
    public void hideDlgProg() {
        if (isDlgProg()) {
            dlgProg.dismiss();
        }
    }

    public void stopDlgProg() {
        handler.post(new Runnable() {
            public void run() {
                hideDlgProg();
            }
        });
    }

    public boolean isDlgProg() {

        return (dlgProg != null && dlgProg.isShowing());
    }

    public void startAlertWeb(String url, String posts) {
        // The fragment receives url and posts through its arguments bundle and is shown under the
        // tag "webv".
        DlgCustomeFragment dlg = new DlgCustomeFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("posts", posts);
        dlg.setArguments(b);
        dlg.show(getFragmentManager(), "webv");
    }

    public void startOpinion(final MultiSceneActivity act) {
        // The lang query comes from the R.string.lang resource, for example "ja" gives URL_OPINION
        // followed by "?lang=ja".
        Uri uri = Uri.parse(MainActivity.URL_OPINION + "?lang=" + act.getResources().getString(R.string.lang));
        act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void viewNotice() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String lang = "&lang=" + getResources().getString(R.string.lang);
                // The posts string begins with "&", for example "&lang=en&opt=1", and is passed to
                // the fragment unchanged.
                String option = lang + "&opt=1";
                startAlertWeb(MainActivity.URL_NOTICE, option);
            }
        });
    }

    private static final String ID_TEST_DEVICE0 = "9686C5108F87394D6A83EA4EC3DC1B55", ID_TEST_DEVICE1 = "3EBB801B780A7A448762D0E288A8F01F"
            , ID_TEST_DEVICE2 = "41FBA1A27AA2ACED32635E5216D3720B"
            , ID_TEST_DEVICE3 = "7E467F9A9431D5BD610328C675E88FF6"
            , ID_TEST_DEVICE4 = "B7D0CE6E50903DBD646AAEFBA1B5B146"
            , ID_TEST_DEVICE5 = "018894230B2C7551A995AFEA41A7BB6F"
            , ID_TEST_DEVICE6 = "139FD664E8B400D8511C9CD567DC3BF0"
            , ID_TEST_DEVICE7 = "3E9BC4CCC00F9D280AF3BD819A8CBDD5";

    public static final String ID_TEST_DEVICE8 = "BC2E17107544A8FDE807559BEBCEC215";

    public static AdRequest getAdRequest() {

        // Debug builds register the listed test devices so that only test ads are served to them;
        // release builds send a plain request.
        return Util.isDebug()
                ? new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice(ID_TEST_DEVICE0)
                .addTestDevice(ID_TEST_DEVICE1)
                .addTestDevice(ID_TEST_DEVICE2)
                .addTestDevice(ID_TEST_DEVICE3)
                .addTestDevice(ID_TEST_DEVICE4)
                .addTestDevice(ID_TEST_DEVICE5)
                .addTestDevice(ID_TEST_DEVICE6)
                .addTestDevice(ID_TEST_DEVICE7)
                .addTestDevice(ID_TEST_DEVICE8)

                .build()

                : new AdRequest.Builder().build();
    }

    public static void setAdVolume(Context c) {

        float sv;

        // Worked values: sound off gives 0.1; sound on with an SE volume of 0.6 gives 0.6; sound
        // on with 0 gives 0.1 through the guard below, so the app volume is never set to 0.
        if (!SPUtil.getInstance(c).isSound()) {
            sv = 0.1f;
        } else {
            sv = SPUtil.getInstance(c).getVolSe();
        }

        try {
            float val = sv <= 0 ? 0.1f : sv;
            // Any exception is printed and ignored, and the earlier app volume stays in effect.
            MobileAds.setAppVolume(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private InterstitialAd interstitial;

    public void loadAd2(final String id) {

        Util.log("MultiSceneActivity#loadAd2", "id=" + id);

        // Each call replaces the previous interstitial. Loading is asynchronous, so isLoaded can
        // still be false when viewAd2 runs soon after.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(id);

        final AdRequest adRequest = getAdRequest();

        Util.log("MultiSceneActivity#loadAd2", "adRequest=" + adRequest);

        try {

            MainActivity.setAdVolume(this);

            interstitial.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
            Util.log("MultiSceneActivity#loadAd2", "error " + e.getMessage());

            // A null interstitial sends viewAd2 down its no-ad branch.
            interstitial = null;

        }
    }

    public boolean viewAd2() {

        Util.log("MultiSceneActivity#viewAd2", "interstitial=" + interstitial);

        // the ad is attempted only on every other call
        flgAd = !flgAd;

        Util.log("MultiSceneActivity#viewAd2", "flgAd=" + flgAd);

        // Trace: call 1 sets false and returns false, call 2 sets true and continues, and call 3
        // sets false again.
        if (!flgAd) {
            return false;
        }

        // Ads are skipped until the opened stage reaches the stgAd threshold stored in
        // preferences.
        if (MainScene.getOpenNowStg(this) < SPUtil.getInstance(this).getStgAd()) {
            return false;
        }

        // Returning true tells the caller that teardown and backToInitial are scheduled; false
        // means nothing was scheduled.
        handler.post(new Runnable() {

            public void run() {

                try {

                    // Both branches end in the same teardown and backToInitial, so the game
                    // returns to its initial scene whether or not an ad is shown.
                    if (interstitial == null || !interstitial.isLoaded()) {

                        getResourceUtil().resetAllTexture();
                        getResourceUtil().releaseBgms();
                        getResourceUtil().releaseSes();
                        backToInitial();
                    } else {

                        interstitial.show();

                        // The teardown is posted as a separate message, so it runs on a later loop
                        // pass after show() has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                getResourceUtil().resetAllTexture();
                                getResourceUtil().releaseBgms();
                                getResourceUtil().releaseSes();
                                backToInitial();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any exception is only printed; if it is thrown before the teardown,
                    // backToInitial does not run.
                    e.printStackTrace();
                }
            }
        });

        return true;
    }

    protected void showDlgBanner() {
        // Unlike the other helpers, this uses runOnUiThread, which runs at once when the caller is
        // already on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                ImageView v = new ImageView(MultiSceneActivity.this);
                v.setImageDrawable(getResources().getDrawable(
                        R.drawable.promo2));
                AlertDialog ad = new AlertDialog.Builder(
                        MultiSceneActivity.this)
                        .setView(v)

                        .setPositiveButton(getString(R.string.ssn2_install),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {

                                        // The install button opens a store page through
                                        // Util.openUrl and then closes the dialog.
                                        Util.openUrl(MultiSceneActivity.this,
                                                "market://details?id=jp.yyy.shisen2");

                                        dialog.dismiss();
                                    }
                                })

                        .setNegativeButton(getString(R.string.ssn2_close),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create();
                // Uses the same non-focusable window flag as the other dialogs here.
                ad.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                ad.show();
            }
        });
    }
}
