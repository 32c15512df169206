/*
 * Shows a toolbox menu whose rows open the search, font, language and card-selection screens, and
 * displays the current language name. The clear row asks for confirmation through a ConfirmDialog.
 * ClearDataTask then deletes the database file, the files directory and the cache directory off
 * the main thread while a wait dialog is shown. After a successful clear, the task posts a message
 * to restartHandler, which relaunches the app from its launch intent and finishes the open
 * activities.
 */
package app.albeno;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.view.activity.ToolboxCardSelectionActivity;
import com.fk189.fkshow.view.activity.ToolboxFontActivity;
import com.fk189.fkshow.view.activity.ToolboxLanguageActivity;
import com.fk189.fkshow.view.activity.ToolboxSearchActivity;
import dialog.ConfirmDialog;
import dialog.WaitDialog;
import app.util.ActivityUtils;
import app.util.FileUtils;
import app.util.LocaleHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ToolboxFragment extends BaseFragment implements View.OnClickListener {

    private Activity activity;

    private View rootView;

    private TextView versionText;

    /**
     * Holds the open confirm dialog. While it is non-null, further taps on the clear row return
     * early; each dialog listener dismisses it and sets it back to null.
     */
    private ConfirmDialog progressDialogHolder = null;

    FkShowApp app = null;

    /**
     * Registers this fragment as the click handler for the five rows and fills the language label
     * from LocaleHelper's current index.
     */
    private void bindViews() {
        LinearLayout lbtn = rootView.findViewById(R.id.layout_btn_search);
        lbtn.setOnClickListener(this);

        lbtn = rootView.findViewById(R.id.layout_btn_custom);
        lbtn.setOnClickListener(this);

        lbtn = rootView.findViewById(R.id.layout_btn_language);
        lbtn.setOnClickListener(this);

        TextView textView = rootView.findViewById(R.id.tv_label_version);
        // This text view shows the language label; onClick passes its text to the language screen.
        versionText = textView;
        LocaleHelper localeHelper = LocaleHelper.getInstance();
        setLanguageLabel(localeHelper.getLocaleIndex());

        lbtn = rootView.findViewById(R.id.layout_btn_clear);
        lbtn.setOnClickListener(this);

        lbtn = rootView.findViewById(R.id.layout_btn_screen);
        lbtn.setOnClickListener(this);
    }

    /**
     * Deletes the database file in the directory Android reports for "fkshow.db", then the app's
     * files and cache directories, recursively. It runs inside doInBackground, so it must not
     * touch views.
     */
    private void clearAppData() {
        String app_path = activity.getDatabasePath("fkshow.db").getParent();

        File dbFileDir = new File(app_path);
        File dbFile = new File(dbFileDir, "fkshow.db");

        FileUtils.deleteRecursively(dbFile);
        FileUtils.deleteRecursively(new File(activity.getFilesDir().getAbsolutePath()));
        FileUtils.deleteRecursively(new File(activity.getCacheDir().getPath()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The view is inflated once and reused. On reuse it is detached from its previous parent,
        // since Android rejects adding a view that already has a parent.
        if (rootView == null) {
            activity = getActivity();
            app = (FkShowApp) activity.getApplication();

            rootView = inflater.inflate(R.layout.fragment_toolbox, container, false);

            this.bindViews();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_btn_search: {
                ActivityUtils.startActivityWithAnim(getActivity(), ToolboxSearchActivity.class,
                        null);
                break;
            }
            case R.id.layout_btn_custom: {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("BackTitle", getString(R.string.back));
                ActivityUtils.startActivityWithAnim(getActivity(), ToolboxFontActivity.class,
                        params);
                break;
            }
            case R.id.layout_btn_language: {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("BackTitle", getString(R.string.back));
                // The language screen gets the label currently shown and is started for a result
                // with request code 1.
                params.put("Language", versionText.getText());
                ActivityUtils.startActivityForResultWithAnim(getActivity(), ToolboxLanguageActivity.class,
                        params, 1);
                break;
            }

            case R.id.layout_btn_clear: {
                if (progressDialogHolder != null) {
                    return;
                }
                progressDialogHolder = new ConfirmDialog(activity,
                        getString(R.string.data_clear_note), ConfirmDialog.TYPE_CONFIRM);
                progressDialogHolder.show();
                progressDialogHolder.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is always built as TYPE_CONFIRM here, so a positive click
                        // starts the clearing task. The holder is then dismissed and cleared so
                        // the row works again.
                        if (progressDialogHolder.getType() == ConfirmDialog.TYPE_CONFIRM) {
                            new ClearDataTask().execute();
                        }
                        progressDialogHolder.dismiss();
                        progressDialogHolder = null;
                    }
                });
                progressDialogHolder.setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialogHolder.dismiss();
                        progressDialogHolder = null;
                    }
                });
                progressDialogHolder.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                    @Override
                    public void onCancel() {
                        progressDialogHolder.dismiss();
                        progressDialogHolder = null;
                    }
                });
                break;
            }
            case R.id.layout_btn_screen: {
                ActivityUtils.startActivityWithAnim(getActivity(), ToolboxCardSelectionActivity.class,
                        null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps a locale index to a display name. Indexes 1 to 13 each pick a specific language string,
     * while 0, negatives and values above 13 keep language_other. Example: index 3 shows the
     * language_ja string.
     */
    public void setLanguageLabel(int index) {
        String label;
        label = getString(R.string.language_other);

        switch (index) {
            case 1: {
                label = getString(R.string.language_en);
                break;
            }
            case 2: {
                label = getString(R.string.language_zh_tw);
                break;
            }
            case 3: {
                label = getString(R.string.language_ja);
                break;
            }
            case 4: {
                label = getString(R.string.language_fr);
                break;
            }
            case 5: {
                label = getString(R.string.language_it);
                break;
            }
            case 6: {
                label = getString(R.string.language_de);
                break;
            }
            case 7: {
                label = getString(R.string.language_es);
                break;
            }
            case 8: {
                label = getString(R.string.language_pt);
                break;
            }
            case 9: {
                label = getString(R.string.language_ar);
                break;
            }
            case 10: {
                label = getString(R.string.language_ru);
                break;
            }
            case 11: {
                label = getString(R.string.language_pl);
                break;
            }
            case 12:{
                label = getString(R.string.language_el);
                break;
            }
            case 13: {
                label = getString(R.string.language_tr);
                break;
            }
            default: {
                break;
            }

        }
        versionText.setText(label);
    }

    /**
     * Runs the clear on a worker thread. onPreExecute and onPostExecute run on the main thread and
     * show and hide a WaitDialog around it.
     */
    private class ClearDataTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;

        private void showProgress() {
            if (progressDialog == null) {
                progressDialog = new WaitDialog(activity);

                // Not cancelable, so the user cannot dismiss it while files are being deleted.
                progressDialog.setCancelable(false);
                String msg = activity.getString(R.string.data_clearing);
                progressDialog.setMessage(msg);
            }
            progressDialog.show();
        }

        private void hideProgress() {
            // Any exception from dismiss is swallowed and the reference is still cleared, so a
            // later showProgress builds a new dialog.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return runClear(params);
        }

        /**
         * Sends a message with what 1 only when clearAppData finishes without an exception. On
         * failure the stack trace is printed and no restart happens, but onPostExecute still hides
         * the dialog. It always returns null.
         */
        protected Integer runClear(Integer... params) {
            try {
                clearAppData();
                Message msg = new Message();
                msg.what = 1;
                restartHandler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onTaskDone(result);
        }

        protected void onTaskDone(Integer result) {
            hideProgress();
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment. Messages sent from the worker thread are handled there, which lets it
     * start activities. handleMessage does not check msg.what.
     */
    private Handler restartHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //重启程序
            Intent intent = activity.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above the launch activity if it is
            // already in the task. This activity is then finished and ActivityUtils.finishAll is
            // called, so the app restarts without the deleted data.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            activity.finish();
            ActivityUtils.finishAll();
        }
    };
}
