/*
 * Shows a rules reference sheet in a WebView, using a user-imported rules.html in the app's files
 * directory if there is one and a bundled asset page otherwise. The menu can open a dice
 * calculator, restore the default sheet by deleting imported files, or offer import. Import means
 * picking an HTML document through the system content picker, sharing a bundled sample file
 * through a FileProvider, or opening a tutorial page. A picked document is copied to private
 * storage together with a default stylesheet, then the page is reloaded; the vertical scroll
 * offset is kept in a static field so it survives leaving and reopening the screen.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RulesActivity extends AppCompatActivity {
    /**
     * Saved in onStop and reapplied by loadRulesPage on each resume. Being static, it outlives the
     * activity instance for as long as the process lives.
     */
    private static int scrollPosition = 0;
    Toolbar toolbar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView so the inflated views
        // use it.
        boolean dark_mode = AppManager.getOption(AppManager.Option.DARK_MODE);
        setTheme(dark_mode ? R.style.MainTheme_Dark : R.style.MainTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.action_rules);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppManager.applyStatusBarPadding(this, toolbar);

        webView = findViewById(R.id.webview);
    }

    /**
     * Up and Back both end the screen as cancelled, so callers never get RESULT_OK from here.
     */
    private void cancelAndClose() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        cancelAndClose();
        return false;
    }

    @Override
    public void onBackPressed() {
        cancelAndClose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppManager.setContext(this);
        // Loading on every resume picks up whichever sheet is currently present and reapplies the
        // saved scroll offset.
        loadRulesPage();
    }

    @Override
    protected void onStop() {
        // Captured before stopping so the next loadRulesPage can return the reader to the same
        // place.
        scrollPosition = webView.getScrollY();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rules, menu);
        return true;
    }

    private void loadRulesPage()
    {
        // Imported sheets live at files/rules.html, and whether that file exists is all that
        // decides which page is shown.
        File file = new File(getFilesDir(), "rules.html");
        if (file.exists()) {
            webView.loadUrl("file:///" + file.getPath());
        } else {
            webView.loadUrl("file:///android_asset/rules_default.html");
        }
        // Applies the offset captured in onStop; it is 0 on the first visit.
        webView.scrollTo(0, scrollPosition);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back jumps to the top of the sheet and consumes the event, while a short
        // press closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.scrollTo(0,0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_roll) {
            CalculatorDialog.show(toolbar, "CALCULATOR", CalculatorDialog.Mode.ROLL_PC, null);
        } else if (id == R.id.action_restore) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Restore Default")
                    .setMessage("Restoring will unload any custom rules reference sheet that you have imported. Are you sure you wish to continue?")
                    .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing happens if no imported sheet exists. Otherwise the sheet and
                            // the stylesheet copy are both removed and the bundled default is
                            // shown.
                            File file = new File(getFilesDir(), "rules.html");
                            if (file.exists()) {
                                file.delete();
                                file = new File(getFilesDir(), "default.css");
                                if (file.exists())
                                    file.delete();
                                loadRulesPage();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null);
            builder.create().show();
        } else if (id == R.id.action_import) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Import")
                    .setMessage("You can import a custom rules reference sheet in the form of an html file. View the tutorial for information on how to create a file yourself.")
                    .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks for any openable HTML content; the pick comes back to
                            // onActivityResult under request code 2000.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("text/html");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);

                            try {
                                startActivityForResult(Intent.createChooser(intent, "Select a File to Import"),
                                        2000);
                            } catch (android.content.ActivityNotFoundException ex) {
                                // If no app can handle the picker, the error is only logged and
                                // the dialog simply closes.
                                ex.printStackTrace();
                                android.util.Log.e("IMPORT", ex.toString());
                            }
                        }
                    })
                    .setNegativeButton("Edit Sample", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The sample is copied into the cache so FileProvider can hand out
                                // a content URI for it.
                                File xmlDir = new File(getCacheDir(), "xml");
                                if (!xmlDir.exists()) {
                                    xmlDir.mkdirs();
                                }
                                File newFile = new File(xmlDir, "rules_sample.html");

                                // copy asset to cache
                                InputStream inputStream = AppManager.getAppContext().getAssets().open("rules_sample.html");
                                FileOutputStream outputStream = new FileOutputStream(newFile);

                                // Transfer bytes from inputStream to outputStream
                                byte[] buf = new byte[1024];
                                int len;
                                // read returns -1 at end of stream, which ends the copy loop.
                                while ((len = inputStream.read(buf)) > 0) {
                                    outputStream.write(buf, 0, len);
                                }
                                inputStream.close();
                                outputStream.close();

                                // The authority comes from a string resource and must match the
                                // provider declared for the app.
                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.file_provider),  newFile);

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                // The read grant lets the receiving app open the content URI
                                // without file access of its own.
                                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Game Master 5E Rules Reference Sample");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "View the tutorial on how to edit the sample file with your own content.");
                                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                emailIntent.setDataAndType(contentUri, "text/*");

                                startActivity(Intent.createChooser(emailIntent, "Send rules reference sample to..."));
                                // Requests deletion of the staged copy when the VM exits; by this
                                // point the share chooser has already started.
                                newFile.deleteOnExit();
                            } catch (Exception ex) {
                                // Any failure while copying or sharing is only logged, and the
                                // user sees no message.
                                ex.printStackTrace();
                                android.util.Log.e("SAVE EXCEPTION", String.valueOf(ex.getMessage()));
                            }
                        }
                    }).setNeutralButton("View Tutorial", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the built-in tutorial page by name through WebActivity.
                            Intent helpIntent = new Intent(RulesActivity.this, WebActivity.class);
                            helpIntent.putExtra("PAGE", "rules_tutorial");
                            startActivity(helpIntent);
                        }
                    });
            builder.create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        Uri uri;
        // Only the picker result is handled; 2000 is the code used by the Import button.
        if (resultCode == RESULT_OK && requestCode == 2000) {
            uri = resultData.getData();

            try {
                // copy selected rules file to local
                InputStream inputStream = getContentResolver().openInputStream(uri);
                // MODE_PRIVATE replaces any previous rules.html, so a new import overwrites the
                // old sheet.
                FileOutputStream outputStream = AppManager.getAppContext().openFileOutput("rules.html", Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0)
                    outputStream.write(buffer, 0, bytesRead);
                inputStream.close();
                outputStream.close();
            } catch (Exception ex) {
                // A failed copy is only logged; the stylesheet step and the reload below still
                // run.
                ex.printStackTrace();
                android.util.Log.e("SAVE RULE", String.valueOf(ex.getMessage()));
            }

            // если файла css нет, создаем
            File file = new File(getFilesDir(), "default.css");
            // default.css is written only when missing, into the same files directory as
            // rules.html. It stays across later imports until Restore deletes it.
            if (!file.exists()) {
                // copy asset to local files
                try {
                    InputStream inputStream = AppManager.getAppContext().getAssets().open("default.css");
                    FileOutputStream outputStream = AppManager.getAppContext().openFileOutput("default.css", Context.MODE_PRIVATE);

                    // Transfer bytes from inputStream to outputStream
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) > 0)
                        outputStream.write(buffer, 0, bytesRead);
                    inputStream.close();
                    outputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    android.util.Log.e("SAVE CSS", String.valueOf(ex.getMessage()));
                }
            }

            // load new sheet
            loadRulesPage();
        }
    }
}
