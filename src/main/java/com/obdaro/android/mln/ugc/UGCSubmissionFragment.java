/*
 * Collects a user story with an optional attachment and sends it through a background
 * UGCSubmissionTask, then updates the form from that task's callbacks. The attach button opens a
 * dialog, and its result arrives through attachmentAdded or attachmentFailed. The submit button
 * reads the four fields and the current attachment and starts the task. onStarted, onProgress,
 * onCompleted and onFailed then switch the button and the progress bar, and only a completed send
 * clears the form and the attachment.
 */
package com.obdaro.android.mln.ugc;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.mlndata.content.SubcategoryType;

import java.io.File;

/**
 * The form of a UGC subcategory: the sender's name, e-mail, a title and the story, with an optional
 * photo or video, sent to the app's UGC_URL.
 */
public class UGCSubmissionFragment extends SubcategoryBaseFragment
        implements UGCAttachmentSelectionFragment.MediaSelectionController, UGCSubmissionTask.UGCSubmissionObserver {

    /**
     * Used as the fragment tag for the attachment dialog.
     */
    private static final String TAG = UGCSubmissionFragment.class.getSimpleName();

    private EditText nameView;
    private EditText emailView;
    private EditText titleView;
    private EditText storyView;
    private TextView statusView;
    private Button submitButton;
    private ProgressBar progressBar;
    /**
     * Null until an attachment arrives, and passed on as is, so a story sent without an attachment
     * carries null.
     */
    private UGCAttachmentInfo attachment;

    public static UGCSubmissionFragment newInstance(final String categoryId, final String subcategoryId) {
        final UGCSubmissionFragment fragment = new UGCSubmissionFragment();
        fragment.setArguments(SubcategoryContentBaseFragment.createArguments(categoryId, subcategoryId));
        return fragment;
    }

    @Override
    public SubcategoryType getSubcatType() {
        return SubcategoryType.UGC;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ugc_submission, container, false);
        nameView = (EditText) view.findViewById(R.id.ugc_name);
        emailView = (EditText) view.findViewById(R.id.ugc_email);
        titleView = (EditText) view.findViewById(R.id.ugc_title);
        storyView = (EditText) view.findViewById(R.id.ugc_story);
        statusView = (TextView) view.findViewById(R.id.ugc_status);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        submitButton = (Button) view.findViewById(R.id.submit);
        view.findViewById(R.id.ugc_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((DialogFragment) UGCAttachmentSelectionFragment.newInstance()).show(getFragmentManager(), TAG);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                submit();
            }
        });
        return view;
    }

    private void submit() {
        // A missing UGC_URL setting becomes an empty string, which is still handed to the task.
        final String url = MobileLocalNews.getSettingRetriever().getSettingForKey("UGC_URL").or("");
        // The constructor takes title, email, story, name in that order, which differs from the
        // order of the fields.
        final UGCSubmission submission = new UGCSubmission(titleView.getText().toString(),
                emailView.getText().toString(), storyView.getText().toString(), nameView.getText().toString(),
                attachment);
        // This fragment is passed as the observer, so the task's callbacks arrive in the on*
        // methods below.
        TaskUtils.execute(new UGCSubmissionTask(getActivity(), url, submission, this));
    }

    @Override
    public void attachmentAdded(final UGCAttachmentInfo attachment) {
        this.attachment = attachment;
        // Only the file name is shown: a location of "/cache/ugc/img_12.jpg" shows "img_12.jpg".
        statusView.setText(getString(R.string.ugc_attached, new File(attachment.getFileLocation()).getName()));
    }

    @Override
    public void attachmentFailed() {
        // Any earlier attachment is kept; only the status text changes.
        statusView.setText(R.string.ugc_attachment_failed);
    }

    @Override
    public void onStarted() {
        // Disabling submit blocks a second send while this one runs; both onCompleted and onFailed
        // enable it again.
        submitButton.setEnabled(false);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText(R.string.ugc_sending);
    }

    @Override
    public void onProgress(final long bytesCopied, final long total) {
        // Progress as a percentage, computed in long before the cast: 1,500 of 6,000 bytes gives
        // 25, and a total of zero or less shows 0.
        progressBar.setProgress(total > 0 ? (int) (100 * bytesCopied / total) : 0);
    }

    @Override
    public void onCompleted() {
        submitButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        // Dropping the attachment keeps it from going out again with the next story.
        attachment = null;
        nameView.setText(null);
        emailView.setText(null);
        titleView.setText(null);
        storyView.setText(null);
        statusView.setText(R.string.ugc_sent);
    }

    @Override
    public void onFailed() {
        // The fields and the attachment stay, so the user can retry without typing everything
        // again.
        submitButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        statusView.setText(R.string.ugc_failed);
    }
}
