/*
 * Dialog that lets the user take or pick a photo or video, copies the chosen media into a
 * temporary file and reports it to a controller. onCreate finds the controller as the visible
 * fragment of the hosting ViewCategoryActivity. onCreateView wires buttons that launch camera or
 * content-picker activities, preallocating a FileProvider URI for camera output. onActivityResult
 * turns each result into a media URI and type, then AttachmentTask copies the content off the main
 * thread and calls handleSuccessfulAttachment or handleFailedAttachment, each of which notifies
 * the controller and dismisses the dialog. The pending URIs link a capture click to its result.
 */
package com.obdaro.android.mln.ugc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class UGCAttachmentSelectionFragment extends DialogFragment {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the two
     * select codes are handled by its default branch.
     */
    static final int RC_CAPTURE_PHOTO = 10;
    static final int RC_SELECT_PHOTO = 20;
    static final int RC_CAPTURE_VIDEO = 30;
    static final int RC_SELECT_VIDEO = 40;

    private static final String UGC_PREFIX = "UGC_";

    /**
     * Output URIs handed to the camera app, set anew on each capture click; the capture branches
     * of onActivityResult read these because the camera writes to them.
     */
    private Optional<Uri> pendingImageUri = Optional.absent();
    private Optional<Uri> pendingVideoUri = Optional.absent();


    private Button photoButton;
    private Button videoButton;
    private Button selectExistingVideoButton;
    private Button selectExistingPhotoButton;
    private ProgressBar progressView;
    private TextView titleView;
    /**
     * Stays null when the host isn't a ViewCategoryActivity or shows no visible fragment; then
     * every result is treated as empty and the dialog simply dismisses.
     */
    private MediaSelectionController mController = null;

    public static Fragment newInstance() {
        return new UGCAttachmentSelectionFragment();
    }

    /**
     * Implemented by the visible fragment; attachmentAdded or attachmentFailed is called once the
     * copy task finishes, provided the fragment is still reachable.
     */
    public static interface MediaSelectionController {
        public void attachmentAdded(UGCAttachmentInfo attachment);
        public void attachmentFailed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Any failure here, such as another host activity type or a visible fragment that doesn't
        // implement MediaSelectionController, is swallowed and leaves mController null.
        try {
            ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
            Optional<Fragment> oFrag = activity.getVisibleFragment();
            if (oFrag.isPresent()) {
                mController = (MediaSelectionController)   oFrag.get();
            }
        }catch(Exception e){

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Optional<Uri> mediaUri = Optional.absent();
        // Defaults to PHOTO; only the video capture branch and video-looking picks switch it to
        // VIDEO.
        UGCAttachmentInfo.Type mediaType = UGCAttachmentInfo.Type.PHOTO;
        if(mController != null) {
            switch (requestCode) {
                case RC_CAPTURE_PHOTO:
                    if (resultCode == Activity.RESULT_OK) {
                        // The photo camera writes to the preallocated URI, so the result intent
                        // isn't consulted.
                        mediaUri = pendingImageUri;
                    }
                    break;

                case RC_CAPTURE_VIDEO:
                    if (resultCode == Activity.RESULT_OK) {
                        // Prefers a URI returned by the camera app, falling back to the
                        // preallocated one when data or its URI is null.
                        mediaUri = data != null ? Optional.fromNullable(data.getData()).or(pendingVideoUri) : pendingVideoUri;
                        mediaType = UGCAttachmentInfo.Type.VIDEO;
                    }
                    break;
                default:
                    // Picked content comes back as the intent's data. A pick counts as video when
                    // it came from RC_SELECT_VIDEO or its encoded path contains "video" or
                    // "Video"; e.g. a photo pick whose path is /external/video/media/12 is typed
                    // VIDEO.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        mediaUri = Optional.fromNullable(data.getData());
                        if (mediaUri.isPresent()) {
                            String path = mediaUri.get().getEncodedPath();
                            if (requestCode == RC_SELECT_VIDEO || path.contains("Video") || path.contains("video")) {
                                mediaType = UGCAttachmentInfo.Type.VIDEO;
                            }
                        }
                    }
                    break;
            }
        }

        // A canceled result, a missing controller or a null URI all leave mediaUri absent, which
        // closes the dialog without calling the controller.
        if (mediaUri.isPresent()) {
            showAttachingProgress();
            AttachmentTask task = new AttachmentTask(this, mediaUri.get(), mediaType);
            TaskUtils.execute(task);
        } else {
            // Restores the choice buttons and prompt before dismissing, undoing any earlier
            // progress state.
            hideAttachingProgress();
            dismiss();
        }
    }

    /**
     * Swaps the choice buttons for the spinner and an attaching message while the copy runs.
     */
    private void showAttachingProgress() {
        photoButton.setVisibility(View.GONE);
        videoButton.setVisibility(View.GONE);
        selectExistingVideoButton.setVisibility(View.GONE);
        selectExistingPhotoButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.attachment_attaching_msg);
    }

    private void hideAttachingProgress() {
        photoButton.setVisibility(View.VISIBLE);
        videoButton.setVisibility(View.VISIBLE);
        selectExistingVideoButton.setVisibility(View.VISIBLE);
        selectExistingPhotoButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        titleView.setText(R.string.attachment_prompt_msg);

    }

    private void preallocateImageUri(Uri photoUri){
        pendingImageUri = Optional.of(photoUri);
    }
    private void preallocateVideoUri(Uri videoUri){
        pendingVideoUri = Optional.of(videoUri);
    }

    /**
     * Returns false when the lower-cased manufacturer name contains the string checked here; on
     * such devices both capture buttons are hidden.
     */
    private Boolean isNotKindle() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.toLowerCase().contains("amazon"))
            return false;
        else
            return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ugc_attachment_layout, container, false);
        selectExistingPhotoButton = (Button) v.findViewById(R.id.selectExistingPhoto);
        selectExistingVideoButton = (Button) v.findViewById(R.id.selectExistingVideo);
        selectExistingPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picker results carry only a URI, so the request code and the URI path decide the
                // media type later.
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("image/*");
               startActivityForResult(mediaChooser, RC_SELECT_PHOTO);
            }
        });
        selectExistingVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                startActivityForResult(mediaChooser, RC_SELECT_VIDEO);

            }
        });
        photoButton = (Button) v.findViewById(R.id.selectPhoto);
        // Each capture button gets a listener only if some activity handles its capture intent and
        // isNotKindle is true; otherwise it is hidden.
        PackageManager pkgMgr = getActivity().getPackageManager();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> intentInfo = pkgMgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if(!intentInfo.isEmpty() && isNotKindle()) {
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click builds a new time-based file name under the app's external
                    // "images" directory and stores its FileProvider URI as the pending image URI.
                    File file = new File(getActivity().getExternalFilesDir("images"), getNewAttachmentName() + ".jpg");
                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri foundImageUri = FileProvider.getUriForFile(getActivity(), "com.maxmediava.id2924.fileprovider", file);
                    preallocateImageUri(foundImageUri);
                    // Read and write permission on the URI is granted to every package that can
                    // handle the capture intent, since the camera app writes into this app's
                    // provider.
                    if(pendingImageUri.isPresent()){
                        List<ResolveInfo> resolveInfoList = getContext().getPackageManager()
                                .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getContext().grantUriPermission(packageName, pendingImageUri.get(),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        i.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri.get());
                        startActivityForResult(i, RC_CAPTURE_PHOTO);

                    }else{
                        Timber.e("unable to get image uri");
                    }


                }
            });
        }else{
            photoButton.setVisibility(View.GONE);
        }

        videoButton = (Button) v.findViewById(R.id.selectVideo);
        Intent videoCaptureIntent =  new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if(!pkgMgr.queryIntentActivities(videoCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty() && isNotKindle()) {

            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(getActivity().getExternalFilesDir("videos"), getNewAttachmentName() + ".mp4");
                    Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    Uri foundVideoUri = FileProvider.getUriForFile(getActivity(), "com.maxmediava.id2924.fileprovider", file);
                    preallocateVideoUri(foundVideoUri);
                    // Same flow as the photo button, writing to the "videos" directory, with
                    // quality and size-limit extras added for the video camera.
                    i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 288358400);
                    if(pendingVideoUri.isPresent()){
                        List<ResolveInfo> resolveInfoList = getContext().getPackageManager()
                                .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getContext().grantUriPermission(packageName, pendingVideoUri.get(),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        i.putExtra(MediaStore.EXTRA_OUTPUT, pendingVideoUri.get());
                        startActivityForResult(i, RC_CAPTURE_VIDEO);

                    }else{
                        Timber.e("unable to get video uri");
                    }
                }
            });
        }else{
            videoButton.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UGCAttachmentSelectionFragment.this.dismiss();
            }
        });
        titleView = (TextView) v.findViewById(R.id.title);

        progressView = (ProgressBar) v.findViewById(R.id.progress_spinner);
        AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
        tinter.tintDrawable(progressView.getIndeterminateDrawable());
        // The photo button's background is tinted with the theme color and then set on all four
        // choice buttons, so they share one drawable.
        Drawable drawable = photoButton.getBackground();
        AppThemeTinter.colorizeDrawable(drawable, tinter.getColor());
        selectExistingVideoButton.setBackground(drawable);
        selectExistingPhotoButton.setBackground(drawable);
        photoButton.setBackground(drawable);
        videoButton.setBackground(drawable);
        cancelButton.setTextColor(tinter.getColor());
        return v;
    }

    /**
     * Clears the pending image URI, tells the controller (if any) that attaching failed and
     * dismisses the dialog.
     */
    private void handleFailedAttachment() {
        pendingImageUri = Optional.absent();
        if(mController != null) {
            mController.attachmentFailed();
        }
        dismiss();
    }

    /**
     * Clears the pending image URI, hands the copied attachment to the controller (if any) and
     * dismisses the dialog.
     */
    private void handleSuccessfulAttachment(UGCAttachmentInfo ugcAttachmentInfo) {
        pendingImageUri = Optional.absent();
        if(mController != null) {
            mController.attachmentAdded(ugcAttachmentInfo);
        }
        dismiss();
    }


    /**
     * Name is "UGC_" followed by System.currentTimeMillis(); two calls in the same millisecond
     * return the same name.
     */
    public static String getNewAttachmentName() {
        return UGC_PREFIX + System.currentTimeMillis();
    }


    /**
     * Holds the fragment weakly so a running copy doesn't keep a closed dialog alive; each step
     * checks the reference and does nothing once it has been cleared.
     */
    private static class AttachmentTask extends AsyncTask<Void, Void, UGCAttachmentInfo> {
        private WeakReference<UGCAttachmentSelectionFragment> wFragment;
        private UGCAttachmentInfo.Type mediaType;
        private Uri mediaUri;

        private AttachmentTask(UGCAttachmentSelectionFragment fragment, Uri mediaUri, UGCAttachmentInfo.Type mediaType) {
            this.mediaUri = mediaUri;
            this.mediaType = mediaType;
            this.wFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UGCAttachmentSelectionFragment fragment = wFragment.get();
            if (fragment != null) {
                // Repeats the progress state that onActivityResult already set before starting the
                // task.
                fragment.showAttachingProgress();
            }
        }

        @Override
        protected UGCAttachmentInfo doInBackground(Void... params) {
            UGCAttachmentInfo result = null;
            UGCAttachmentSelectionFragment fragment = wFragment.get();
            if (fragment != null) {
                ContentResolver resolver = fragment.getActivity().getContentResolver();
                // Copies the content into a new temp file (prefix "ugc_", suffix "m" plus the
                // time) in the default temp directory; the number of bytes copied becomes the
                // attachment length.
                try (InputStream mediaIs = resolver.openInputStream(mediaUri)) {
                    File tFile = File.createTempFile("ugc_", "m" + System.currentTimeMillis());
                    long len;
                    try (FileOutputStream fileOutputStream = new FileOutputStream(tFile)) {
                        len = ByteStreams.copy(mediaIs, fileOutputStream);
                    } catch (Exception e) {
                        tFile.delete();
                        throw e;
                    }
                    // The content resolver supplies the MIME type, which may be absent; the
                    // submission later falls back to application/octet-stream.
                    Optional<String> mimeGuess = Optional.fromNullable(resolver.getType(mediaUri));
                    result = new UGCAttachmentInfo(tFile.getAbsolutePath(), mediaType, len, mimeGuess);

                } catch (Exception e) {
                    Timber.d("Unable to complete attachment");

                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(UGCAttachmentInfo ugcAttachmentInfo) {
            super.onPostExecute(ugcAttachmentInfo);
            UGCAttachmentSelectionFragment fragment = wFragment.get();
            if (fragment != null) {
                // A null result means the copy failed.
                if (ugcAttachmentInfo != null) {
                    fragment.handleSuccessfulAttachment(ugcAttachmentInfo);
                } else {
                    fragment.handleFailedAttachment();
                }
            }
        }
    }
}
