/*
 * Lists fonts from a FontDownloader and lets the user either delete a downloaded font or fetch one
 * that is not yet downloaded. Tapping a row's icon opens a confirm dialog, picked by download
 * state and connection state. Confirming a fetch starts a FontSendTask, whose background download
 * reports through the adapter's handler; the handler refreshes the list, records the new state
 * with the application object and shows a toast. Each dialog field doubles as an open flag: it is
 * non-null while that dialog shows and is cleared by each of its close paths, so a second tap
 * cannot stack a duplicate. The font list is read from the downloader on every count, item and row
 * request.
 */
package ui.adapter;

import app.display.FontDownloader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.activity.ToolboxFontActivity;

import app.util.ActivityUtils;
import app.util.NetworkUtils;

import dialog.ConfirmDialog;
import dialog.WaitDialog;

public class FontListAdapter extends BaseAdapter {

    private class FontViewHolder {
        TextView nameText;
        ImageView checkIcon;
        ImageView downloadIcon;
    }

    private Context context;
    private FontDownloader fontStore;
    private LayoutInflater inflater;

    FkShowApp app = null;

    private ConfirmDialog downloadDialog = null;
    private ConfirmDialog applyDialog = null;
    private ConfirmDialog wifiDialog = null;
    private ConfirmDialog mobileDialog = null;

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * creates the adapter. The download task posts here from its worker thread, so the refresh and
     * toasts run on that looper thread. A what of 1 means success, with the font in obj; any other
     * value means failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                refresh();
                FontModel font = (FontModel)msg.obj;
                app.updateDownloadState(font);
                ActivityUtils.showLongToast(context, context.getString(R.string.send_font_success));
            } else {
                ActivityUtils.showLongToast(context, context.getString(R.string.send_font_failed));
            }
        }
    };

    /**
     * Raw AsyncTask with a fixed order: onPreExecute shows the wait dialog on the UI thread,
     * doInBackground runs sendFont, and then onPostExecute or onCancelled hides the dialog.
     * setFont must be called before execute, or downloadFont receives null.
     */
    private class FontSendTask extends AsyncTask {
        private WaitDialog progressDialog = null;
        FontModel font = null;
        /**
         * The outcome goes to the handler, not the return value, and this always returns null. If
         * downloadFont throws, a failure message is sent, so the failure toast appears;
         * onPostExecute still hides the progress dialog.
         */
        protected Integer sendFont(Integer... params) {
            try {
                boolean result = fontStore.downloadFont(font);
                Message msg = new Message();
                if (result) {
                    msg.what = 1;
                    msg.obj = font;
                } else
                    msg.what = 2;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(2);
            }

            return null;
        }

        /**
         * The result is the null returned by sendFont and is ignored; only the progress dialog is
         * closed.
         */
        protected void onSendDone(Integer result) {
            hideProgress();
        }

        public void setFont(FontModel fontModel) {
            font = fontModel;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The Integer array given to execute, such as {0}, is passed along, but sendFont does
            // not read it.
            return sendFont((Integer[])objects);
        }

        @Override
        protected void onCancelled() {
            hideProgress();

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            onSendDone((Integer)result);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        private void showProgress() {
            // Built lazily. hideProgress nulls the field, so each run of a task builds a fresh
            // dialog.
            if (progressDialog == null) {
                progressDialog = new WaitDialog(context);
                // Not cancelable, so the back key cannot close it while the download runs.
                progressDialog.setCancelable(false);
                String message = context.getString(R.string.downloading_font);
                progressDialog.setMessage(message);
            }

            progressDialog.show();
        }

        private void hideProgress() {
            Dialog dialog = progressDialog;
            if (dialog != null) {
                try {
                    // Any exception from dismiss is ignored, and the field is still cleared so a
                    // later showProgress starts over.
                    dialog.dismiss();
                } catch (Exception e) {
                }
                progressDialog = null;
            }
        }
    }

    public FontListAdapter(Context context) {
        this.context = context;
        this.fontStore = new FontDownloader(context);
        // The context must be a ToolboxFontActivity; any other context fails this cast with a
        // ClassCastException.
        this.app = (FkShowApp)(((ToolboxFontActivity)context).getApplication());

        initInflater();
    }

    /**
     * Asks the user to confirm deleting an already downloaded font; it is reached from a row's
     * check icon.
     */
    private void showDownloadDialog(final FontModel font) {
        if (downloadDialog != null)
            return;

        downloadDialog = new ConfirmDialog(context, context.getString(R.string.delete_font),
                ConfirmDialog.MODE_CONFIRM);

        downloadDialog.show();

        downloadDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only a result equal to MODE_CONFIRM deletes. If deleteFont returns false, the
                // state and rows are left as they are and no toast shows, but the dialog still
                // closes.
                if (downloadDialog.getResult() == ConfirmDialog.MODE_CONFIRM) {
                    if (fontStore.deleteFont(font)) {
                        app.updateDownloadState(font);
                        notifyDataSetChanged();
                        ActivityUtils.showLongToast(context, context.getString(R.string.delete_font_success));
                    }
                }

                downloadDialog.dismiss();
                // Clearing the field lifts the guard at the top, so the next tap can show the
                // dialog again.
                downloadDialog = null;
            }
        });

        downloadDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        });

        downloadDialog.setBackListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        });
    }

    /**
     * Confirms fetching a font while on a Wi-Fi network that passed the SSID check in getView.
     */
    private void showApplyDialog(final FontModel font) {
        if (applyDialog != null)
            return;

        applyDialog = new ConfirmDialog(context, context.getString(R.string.send_font),
                ConfirmDialog.MODE_CONFIRM);

        applyDialog.show();

        applyDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (applyDialog.getResult() == ConfirmDialog.MODE_CONFIRM) {
                    // Each confirm builds a new task, because an AsyncTask instance can be
                    // executed only once.
                    FontSendTask task = new FontSendTask();
                    task.setFont(font);
                    task.execute(new Integer[]{0});
                }

                applyDialog.dismiss();
                applyDialog = null;
            }
        });

        applyDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                applyDialog.dismiss();
                applyDialog = null;
            }
        });

        applyDialog.setBackListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                applyDialog.dismiss();
                applyDialog = null;
            }
        });
    }

    private void showMobileDataDialog(final FontModel font) {
        if (mobileDialog != null)
            return;

        mobileDialog = new ConfirmDialog(context, context.getString(R.string.mobile_data_download),
                ConfirmDialog.MODE_CONFIRM);

        mobileDialog.show();

        mobileDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK starts the download directly, without the getResult check that the apply
                // dialog makes.
                mobileDialog.dismiss();
                mobileDialog = null;
                FontSendTask task = new FontSendTask();
                task.setFont(font);
                task.execute(new Integer[]{0});
            }
        });

        mobileDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mobileDialog.dismiss();
                mobileDialog = null;
            }
        });

        mobileDialog.setBackListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                mobileDialog.dismiss();
                mobileDialog = null;
            }
        });
    }

    /**
     * Shown when no usable network is active. OK opens the system Wi-Fi settings screen through
     * the adapter's context. The guard wraps the whole body instead of returning early, with the
     * same effect.
     */
    private void showWifiDialog() {
        if (wifiDialog == null) {
            wifiDialog = new ConfirmDialog(context, context.getString(R.string.wifi_unavailable),
                    ConfirmDialog.MODE_CONFIRM);

            wifiDialog.show();

            wifiDialog.setOkListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

                    context.startActivity(intent);

                    wifiDialog.dismiss();
                    wifiDialog = null;
                }
            });

            wifiDialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    wifiDialog.dismiss();
                    wifiDialog = null;
                }
            });

            wifiDialog.setBackListener(new ConfirmDialog.DialogCancelListener() {
                @Override
                public void onCancel() {
                    wifiDialog.dismiss();
                    wifiDialog = null;
                }
            });
        }
    }
    /**
     * Redraws rows from the downloader's current list; the handler calls it after a successful
     * download.
     */
    private void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // getFontList is read fresh on each call, so the count and items follow whatever the
        // downloader holds at that moment.
        return fontStore.getFontList().size();
    }

    @Override
    public Object getItem(int position) {
        return fontStore.getFontList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart here.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_font, null);
            holder = new FontViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.txtFontName);
            holder.checkIcon = (ImageView)convertView.findViewById(R.id.imgCheck);
            holder.downloadIcon = (ImageView)convertView.findViewById(R.id.imgDownload);
            convertView.setTag(holder);
        } else {
            holder = (FontViewHolder) convertView.getTag();
        }
        // Listeners are set again on every bind, because a recycled row would otherwise keep the
        // click handler for the font it showed before.
        final FontModel font = (FontModel) fontStore.getFontList().get(position);
        holder.nameText.setText(font.getFontName());

        // A downloaded font shows only the check icon, which leads to deletion; any other font
        // shows only the download icon. Both visibilities are set each time, since a recycled row
        // may come from the other state.
        if (font.getDownLoad() == true) {
            holder.downloadIcon.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.checkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDownloadDialog(font);
                }
            });
        } else {
            holder.downloadIcon.setVisibility(View.VISIBLE);
            holder.checkIcon.setVisibility(View.GONE);
            holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Chooses the dialog by connection. No active network, or one that is not
                    // available, opens the Wi-Fi prompt. Any non-Wi-Fi type, such as mobile, opens
                    // the data-use warning. Wi-Fi goes on to the SSID check below. For example, an
                    // available TYPE_MOBILE network leads to showMobileDataDialog.
                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            showMobileDataDialog(font);
                        } else {
                            // no download while connected to a Wi-Fi whose name contains "FK-"
                            String currentSSID = NetworkUtils.getCurrentSsid(context);
                            // When this check refuses, no dialog opens and only the toast is
                            // shown.
                            if (currentSSID.contains("FK-")) {
                                ActivityUtils.showLongToast(context, context.getString(R.string.cannot_download_ap));
                            } else {
                                showApplyDialog(font);
                            }
                        }
                    } else {
                        showWifiDialog();
                    }
                }
            });
        }

        return convertView;
    }

    void initInflater(){
        inflater = LayoutInflater.from(context);
    }
}
