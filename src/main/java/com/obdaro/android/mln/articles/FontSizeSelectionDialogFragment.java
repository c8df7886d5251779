/*
 * Dialog with a seek bar for choosing an article font size index. create stores the current index
 * in the arguments, onCreate reads it back (default 2), and onCreateDialog uses it as the bar's
 * starting progress. Every progress change is pushed straight to the host activity when that is a
 * ViewArticleStreamSetActivity, so the OK button only closes the dialog.
 */
package com.obdaro.android.mln.articles;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;

public class FontSizeSelectionDialogFragment extends DialogFragment {

  /**
   * Argument key written by create and read by onCreate.
   */
  private final static String CURRENT_SIZE_INDEX = DialogFragment.class.getSimpleName() + ".CURRENT_SIZE_INDEX";

  private int initSize = 2;

  /**
   * Arguments are used instead of fields so the index survives the framework recreating the
   * fragment.
   */
  public static FontSizeSelectionDialogFragment create(int currentSizeIndex) {
    FontSizeSelectionDialogFragment result = new FontSizeSelectionDialogFragment();
    Bundle b = new Bundle();
    b.putInt(CURRENT_SIZE_INDEX, currentSizeIndex);
    result.setArguments(b);
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    // Assumes the fragment was built through create; otherwise getArguments returns null.
    initSize = arguments.getInt(CURRENT_SIZE_INDEX, 2);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Null root because the dialog supplies the parent for the inflated view.
    View view = getActivity().getLayoutInflater().inflate(R.layout.article_font_resize_dialog, null);
    final SeekBar sizeSeeker = (SeekBar) view.findViewById(R.id.sizeSeeker);
    // The values the bar can take are bounded by the layout's max setting.
    sizeSeeker.setProgress(initSize);
    sizeSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Activity activity = getActivity();
        // Any other host gets no notification; the bar still moves.
        if (activity instanceof ViewArticleStreamSetActivity) {
          ((ViewArticleStreamSetActivity) activity).onFontSizeChanged(progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.font_size_dialog_title)
        .setPositiveButton(R.string.font_size_dialog_ok,
                           new DialogInterface.OnClickListener() {
                             // The positive button only dismisses, since sizes are already applied
                             // as the bar moves.
                             public void onClick(
                                 DialogInterface dialog,
                                 int whichButton) {
                               // EMPTY STUB
                             }
                           })
        .setView(view)
        .create();
  }

}
