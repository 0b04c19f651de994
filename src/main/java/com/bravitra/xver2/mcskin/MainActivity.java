/*
 * Downloads a Minecraft skin PNG for a typed nickname into "/sdcard/MC Skins", and also runs an
 * interstitial ad, a quit prompt and a theme chooser. A button click opens a progress dialog and
 * starts a plain thread that requests the skin URL. Back on the main thread, that thread either
 * reports a missing nickname or starts DownloadFileAsync, which saves the bytes and reports the
 * result. Both stages share one progress-dialog field, so each stage must close its dialog before
 * the next one opens. The theme chooser writes to the default preferences, and onCreate reads that
 * value when the activity starts again.
 */
package com.bravitra.xver2.mcskin;

import adrt.ADRTLogCatReader;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The activity is its own button listener and its own listener for both ad types; of the ad
 * callbacks, only onReceiveInterstitialAd has a body.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CaulyAdViewListener, CaulyInterstitialAdListener {
    Button bt;
    /**
     * Used as the Context for every Dialog this class builds.
     */
    Context context = this;
    EditText et;
    CaulyInterstitialAd interstitialAd;
    /**
     * Holds only the dialog that dialog_open created last, so dialog_close dismisses that one and
     * no earlier one.
     */
    Dialog mProgressDialog;
    /**
     * The default preferences: onCreate reads key "theme" from them and the theme listeners write
     * it.
     */
    private SharedPreferences prefs;
    /**
     * Passed to CaulyAdInfoBuilder in onCreate to build the interstitial request.
     */
    String CAULY_APP_CODE = "YOUR_CAULY_APP_CODE";
    String storageState = Environment.getExternalStorageState();
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    /**
     * Finishes the activity when the dialog's positive button is pressed.
     */
    class FinishDialogCallbackA extends MaterialDialog.ButtonCallback {

        @Override  // com.afollestad.materialdialogs.MaterialDialog$ButtonCallback
        public void onPositive(MaterialDialog dialog) {
            MainActivity.this.finish();
        }
    }

    /**
     * Same behaviour as FinishDialogCallbackA: the positive button finishes the activity.
     */
    class FinishDialogCallbackB extends MaterialDialog.ButtonCallback {

        @Override  // com.afollestad.materialdialogs.MaterialDialog$ButtonCallback
        public void onPositive(MaterialDialog dialog) {
            MainActivity.this.finish();
        }
    }

    /**
     * Passed to the quit prompt in onBackPressed, so its positive button closes the activity.
     */
    class FinishDialogCallbackC extends MaterialDialog.ButtonCallback {

        @Override  // com.afollestad.materialdialogs.MaterialDialog$ButtonCallback
        public void onPositive(MaterialDialog dialog) {
            MainActivity.this.finish();
        }
    }

    /**
     * Same behaviour as FinishDialogCallbackC: the positive button finishes the activity.
     */
    class FinishDialogCallbackD extends MaterialDialog.ButtonCallback {

        @Override  // com.afollestad.materialdialogs.MaterialDialog$ButtonCallback
        public void onPositive(MaterialDialog dialog) {
            MainActivity.this.finish();
        }
    }

    @Override  // com.fsn.cauly.CaulyInterstitialAdListener
    public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
    }

    @Override  // com.fsn.cauly.CaulyInterstitialAdListener
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMessage) {
    }

    @Override  // com.fsn.cauly.CaulyInterstitialAdListener
    public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {
    }

    @Override  // com.fsn.cauly.CaulyAdViewListener
    public void onReceiveAd(CaulyAdView adView, boolean isChargeableAd) {
    }

    @Override  // com.fsn.cauly.CaulyInterstitialAdListener
    public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
        // Shows the interstitial as soon as it arrives, in answer to the request made in onCreate.
        ad.show();
    }

    @Override  // com.fsn.cauly.CaulyAdViewListener
    public void onShowLandingScreen(CaulyAdView adView) {
    }

    @Override  // com.fsn.cauly.CaulyAdViewListener
    public void onCloseLandingScreen(CaulyAdView adView) {
    }

    @Override  // com.fsn.cauly.CaulyAdViewListener
    public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMessage) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        // The preferences must be loaded before setTheme below, and setTheme must run before
        // super.onCreate and setContentView so that the layout is inflated with the chosen style.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme that the chooser saved takes effect here, at the next start.
        this.setTheme("MaterialDark".equals(this.prefs.getString("theme", null)) ? R.style.MaterialDark : R.style.MaterialLight);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        // Any toolbar menu item opens the theme dialog.
        toolbar.setOnMenuItemClickListener(new ThemeMenuItemListener());
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder(this.CAULY_APP_CODE).build();
        this.interstitialAd = new CaulyInterstitialAd();
        this.interstitialAd.setAdInfo(adInfo);
        // The listener is registered before the request so that onReceiveInterstitialAd can show
        // the ad.
        this.interstitialAd.setInterstialAdListener(this);
        this.interstitialAd.requestInterstitialAd(this);
        this.bt = (Button)this.findViewById(R.id.btn);
        this.et = (EditText)this.findViewById(R.id.et);
        this.bt.setOnClickListener(this);
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View view) {
        if(view.getId() == R.id.btn) {
            // The folder is created only when storage was "mounted" at construction time, before
            // the check starts. The check runs on its own thread behind the progress dialog.
            if(this.storageState.equals(Environment.MEDIA_MOUNTED)) {
                // The same fixed folder that DownloadFileAsync writes into and checks paths
                // against.
                File skinDir = new File("/sdcard/MC Skins");
                if(!skinDir.exists()) {
                    skinDir.mkdirs();
                }
            }
            // The dialog opens on the main thread before the thread starts; startDownload closes
            // it from its try or catch by way of runOnUiThread.
            this.dialog_open();
            new Thread(this::startDownload).start();
        }
    }

    /**
     * Needs an earlier dialog_open, because mProgressDialog stays null until that first call.
     */
    public void dialog_close() {
        this.mProgressDialog.dismiss();
    }

    public void dialog_open() {
        // A new Dialog is built on every call and replaces the reference to the previous one.
        this.mProgressDialog = new Dialog(this.context);
        // FEATURE_NO_TITLE must be requested before setContentView, or
        // Android throws.
        this.mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mProgressDialog.setContentView(R.layout.download_dialog);
        // Not cancelable, so it stays up until the check or onPostExecute closes it.
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.show();
    }

    @Override  // android.app.Activity
    public void onBackPressed() {
        // The positive answer finishes the activity through FinishDialogCallbackC. The colours are
        // ARGB ints: opaque white for the positive text, opaque grey for the negative text.
        new MaterialDialog.Builder(this).content(this.getString(R.string.quit)).cancelable(true).negativeText(this.getString(R.string.answer_no)).positiveText(this.getString(R.string.answer_yes)).btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE).positiveColor(0xFFFFFFFF).negativeColor(0xFF888888).callback(new FinishDialogCallbackC()).show();
    }

    // Checks, off the main thread, that a skin exists for the entered nickname, then closes the
    // progress dialog and downloads it on the main thread.
    private void startDownload() {
        String skinUrl = "http://skins.minecraft.net/MinecraftSkins/" + this.et.getText() + ".png";
        // Permits the blocking request below on this thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
        try {
            // Stays empty unless a 200 response has a body, and an empty buffer is read below as
            // an unknown nickname.
            StringBuffer response = new StringBuffer();
            HttpURLConnection connection = (HttpURLConnection)new URL(skinUrl).openConnection();
            if(connection != null) {
                // 20000 ms: 20 s to connect and 20 s for each read.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                // Any other code, such as 404, skips reading, which leaves response empty and
                // leads to the nonick toast.
                if(connection.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while(true) {
                        String line = reader.readLine();
                        if(line == null) {
                            break;
                        }
                        // Each line gets a "\n", so a body of even one blank line makes the buffer
                        // non-empty; only a zero-byte body leaves it empty.
                        response.append(line + "\n");
                    }
                    reader.close();
                }
                // Runs whether or not the status was 200.
                connection.disconnect();
            }
            if(response.toString().equals("")) {
                this.runOnUiThread(() -> {
                    this.dialog_close();
                    Toast.makeText(this, this.getString(R.string.nonick), Toast.LENGTH_LONG).show();
                });
                return;
            }
            this.runOnUiThread(() -> {
                // The check dialog must close first: execute() runs onPreExecute right away, and
                // that opens a new dialog into the same field, so the reverse order would dismiss
                // the new dialog and leave the old one showing.
                this.dialog_close();
                // The task requests the same URL a second time to fetch the bytes.
                new DownloadFileAsync().execute(new String[]{skinUrl});
            });
        }
        catch(Exception failed) {
            // A failed or timed-out check starts no download.
            this.runOnUiThread(() -> {
                this.dialog_close();
                Toast.makeText(this, this.getString(R.string.downfail), Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * A raw AsyncTask: the Object overrides cast their arguments and hand them to the typed String
     * overloads.
     */
    class DownloadFileAsync extends AsyncTask {

        public DownloadFileAsync() {
        }

        @Override  // android.os.AsyncTask
        protected Object doInBackground(Object[] params) {
            // The cast holds because startDownload always passes a String[].
            return this.doInBackground(((String[])params));
        }

        protected String doInBackground(String[] urls) {
            // These start as null so that the catch block can tell which resources were opened.
            File skinFile = null;
            BufferedInputStream input = null;
            OutputStream output = null;
            try {
                // The name comes from et's text, read again at this point.
                skinFile = new File("/sdcard/MC Skins/" + MainActivity.this.et.getText() + ".png");
                // A name that resolves outside the folder yields null; for example "../x" gives
                // the canonical path "/sdcard/x.png", which lacks the folder prefix.
                if(!this.isInsideSkinDir(skinFile)) {
                    return null;
                }
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                // The same connection gives the length and the bytes, with 20 s for each read.
                connection.setReadTimeout(20000);
                connection.connect();
                // The total length taken from the response headers, used as the divisor for the
                // percentage.
                int contentLength = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(skinFile);
                // Each pass reads at most 1024 bytes.
                byte[] buffer = new byte[1024];
                long total = 0L;
                while(true) {
                    int count = input.read(buffer);
                    if(count == -1) {
                        break;
                    }
                    total += (long)count;
                    // Long arithmetic keeps total*100 from overflowing on large files; for
                    // example, 512 bytes of 2048 gives 51200/2048 = 25.
                    this.publishProgress(new String[]{"" + (int)(total * 100L / contentLength)});
                    output.write(buffer, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            }
            catch(Exception ignored) {
                // Any failure ends here with null. The streams are closed and a partly written
                // file is deleted.
                try {
                    if(output != null) {
                        output.close();
                        // skinFile is always set whenever output is set, because output is opened
                        // only after skinFile is assigned.
                        skinFile.delete();
                    }
                    if(input != null) {
                        input.close();
                    }
                }
                catch(IOException closeFailed) {
                }
                return null;
            }
            // On success this returns a path such as "/sdcard/MC Skins/Steve.png".
            return skinFile.getPath();
        }

        private boolean isInsideSkinDir(File file) throws IOException {
            // The trailing separator stops a sibling such as "/sdcard/MC Skins2" from matching.
            // getCanonicalPath may throw IOException, which the caller's catch turns into null.
            String base = new File("/sdcard/MC Skins").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        @Override  // android.os.AsyncTask
        protected void onPostExecute(Object result) {
            this.onPostExecute(((String)result));
        }

        protected void onPostExecute(String result) {
            // result is null after a failure or a rejected path, and then nothing was saved.
            MainActivity.this.dialog_close();
            if(result == null) {
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.downfail), Toast.LENGTH_LONG).show();
                return;
            }
            // The toast text is the downcomplete string followed by the nickname and ".png)".
            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.downcomplete) + MainActivity.this.et.getText() + ".png)", Toast.LENGTH_LONG).show();
        }

        @Override  // android.os.AsyncTask
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the thread that calls execute, here the main thread, so the
            // dialog is built there.
            MainActivity.this.dialog_open();
        }

        @Override  // android.os.AsyncTask
        protected void onProgressUpdate(Object[] values) {
            this.onProgressUpdate(((String[])values));
        }

        /**
         * The percentages that doInBackground publishes arrive here and are not shown.
         */
        protected void onProgressUpdate(String[] values) {
        }
    }

    class ThemeMenuItemListener implements Toolbar.OnMenuItemClickListener {

        @Override  // android.support.v7.widget.Toolbar$OnMenuItemClickListener
        public boolean onMenuItemClick(MenuItem item) {
            // A new dialog is built on each menu click.
            Dialog dialog = new Dialog(MainActivity.this.context);
            dialog.setContentView(R.layout.theme_dialog);
            dialog.setTitle(MainActivity.this.getString(R.string.theme_title));
            dialog.setCancelable(true);
            ((Button)dialog.findViewById(R.id.btn)).setOnClickListener(new ThemeButtonClickListener(dialog));
            dialog.show();
            return true;
        }

        class ThemeButtonClickListener implements View.OnClickListener {
            private final Dialog dialog;

            ThemeButtonClickListener(Dialog dialog) {
                this.dialog = dialog;
            }

            @Override  // android.view.View$OnClickListener
            public void onClick(View view) {
                RadioButton darkButton = (RadioButton)this.dialog.findViewById(R.id.MaterialDark);
                RadioButton lightButton = (RadioButton)this.dialog.findViewById(R.id.MaterialLight);
                // Dark is tested first, so it wins if both buttons report checked.
                if(darkButton.isChecked()) {
                    // finish() does not return early, so the preference writes below still run,
                    // and the new theme applies when onCreate runs again.
                    MainActivity.this.finish();
                    Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.theme_saved), Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = MainActivity.this.prefs.edit();
                    editor.putString("theme", "MaterialDark");
                    // commit() writes synchronously, so the value is stored before any later
                    // onCreate reads it.
                    editor.commit();
                    this.dialog.dismiss();
                    // Also stores themeselect=false in the private "setting" preferences file,
                    // which is a different file from the default one read in onCreate.
                    MainActivity.this.getSharedPreferences("setting", 0).edit().putBoolean("themeselect", false).commit();
                    return;
                }
                if(lightButton.isChecked()) {
                    MainActivity.this.finish();
                    Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.theme_saved), Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = MainActivity.this.prefs.edit();
                    editor.putString("theme", "MaterialLight");
                    editor.commit();
                    this.dialog.dismiss();
                    MainActivity.this.getSharedPreferences("setting", 0).edit().putBoolean("themeselect", false).commit();
                    return;
                }
                // With neither button checked, only a short toast is shown and the dialog stays
                // open.
                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.theme_none), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Behaves exactly like ThemeButtonClickListener on the dialog it is given: it saves the
     * checked theme and finishes, or shows theme_none.
     */
    class ThemeOptionClickListener implements View.OnClickListener {
        private final Dialog dialog;

        ThemeOptionClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override  // android.view.View$OnClickListener
        public void onClick(View view) {
            RadioButton darkButton = (RadioButton)this.dialog.findViewById(R.id.MaterialDark);
            RadioButton lightButton = (RadioButton)this.dialog.findViewById(R.id.MaterialLight);
            if(darkButton.isChecked()) {
                MainActivity.this.finish();
                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.theme_saved), Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = MainActivity.this.prefs.edit();
                editor.putString("theme", "MaterialDark");
                editor.commit();
                this.dialog.dismiss();
                MainActivity.this.getSharedPreferences("setting", 0).edit().putBoolean("themeselect", false).commit();
                return;
            }
            if(lightButton.isChecked()) {
                MainActivity.this.finish();
                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.theme_saved), Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = MainActivity.this.prefs.edit();
                editor.putString("theme", "MaterialLight");
                editor.commit();
                this.dialog.dismiss();
                MainActivity.this.getSharedPreferences("setting", 0).edit().putBoolean("themeselect", false).commit();
                return;
            }
            Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.theme_none), Toast.LENGTH_SHORT).show();
        }
    }

}
