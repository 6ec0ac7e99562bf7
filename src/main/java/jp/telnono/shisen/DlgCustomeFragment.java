/*
 * A full-screen dialog that holds a WebView and POSTs the "posts" argument as the request body to
 * the "url" argument. Both arguments must be set before the dialog is created. A chrome client
 * watches load progress and uses the inLoad flag to show the loading view once when a load starts
 * and hide it once when it finishes. onActivityCreated then sizes the window to the display and
 * makes it non-focusable. The close button dismisses the fragment.
 */
package jp.telnono.shisen;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 内部ブラウザ表示ダイアログ．<br>
 * argument:url, posts
 */
public class DlgCustomeFragment extends DialogFragment
{

  /**
   * True from the first progress below 100 until progress reaches 100, so the loading view changes
   * only on a transition.
   */
  private boolean inLoad;

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState)
  {

    final Dialog dialog = new Dialog(this.getActivity());
    // Android requires requestFeature to be called before setContentView, so the no-title request
    // has to come first.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dlg_custom);
    dialog.getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);
    // A ColorDrawable of 0 is fully transparent, so only the layout's own content is drawn.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

    final WebView wv = (WebView) dialog.getWindow().findViewById(
        R.id.webview);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.setWebChromeClient(new BrowserWebChromeClient());

    // The POST body is the "posts" string encoded in the platform default charset.
    wv.postUrl(this.getArguments().getString("url"),
        this.getArguments().getString("posts").getBytes());

    //クローズボタン
    dialog.findViewById(R.id.close_button).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View v)
          {
            DlgCustomeFragment.this.dismiss();
          }

        });

    return dialog;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    final Dialog dg = this.getDialog();

    // Set once the dialog exists; the window then does not take input focus.
    dg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    final WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
    final DisplayMetrics dm = this.getResources().getDisplayMetrics();
    final int width = dm.widthPixels;
    final int height = dm.heightPixels;
    // Fixes the window to the full pixel size of the display.
    lp.width = width;
    lp.height = height;

    dg.getWindow().setAttributes(lp);
    dg.getWindow().setGravity(Gravity.TOP);

  }

  private class BrowserWebChromeClient extends WebChromeClient
  {
    @Override
    public void onProgressChanged(final WebView view, final int newProgress)
    {
      // A page may still report progress after the dialog is closed, when there is none.
      if ( null == DlgCustomeFragment.this.getDialog() ) return;
      // Progress 100 ends a load. Any lower value starts one, but only when no load is in progress
      // yet.
      if ( newProgress == 100 ) {
        if ( DlgCustomeFragment.this.inLoad ) {
          DlgCustomeFragment.this.inLoad = false;
          endLaunch();
        }
      } else {
        if ( !DlgCustomeFragment.this.inLoad ) {
          DlgCustomeFragment.this.inLoad = true;
          startLaunch();
        }
      }
    }
  }

  private void endLaunch()
  {
    final View view = this.getDialog().getWindow()
        .findViewById(R.id.loading);
    // The loading view may be absent from the layout, so it is changed only when found.
    if( null != view ) view.setVisibility(View.INVISIBLE);
  }

  private void startLaunch()
  {
    final View view = this.getDialog().getWindow()
        .findViewById(R.id.loading);
    if( null != view ) view.setVisibility(View.VISIBLE);
  }

}
