/*
 * Lets the user attach a photo or video, either captured with the camera or chosen from the
 * device's media, and hands its Uri on to SellFragmentActivity. Clicking the record button toggles
 * a layout holding picture and video buttons. Either of those buttons toggles the layout again and
 * opens MediaSourceDialogFragment with a two-entry list. The dialog answers through onOptionClick,
 * which uses the button stored by onPickMediaOption to choose one of four launch methods, each
 * with its own request code. onActivityResult matches that code, takes the media Uri, and forwards
 * it under the "fileUri" extra; fileUri survives recreation through the saved state.
 */
package com.zalnevio.jokeroo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaTakerFragment extends SherlockFragment implements MediaSourceDialogFragment.NoticeDialogListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each must
     * stay distinct; the forwarding launch uses 999, which none of these equals.
     */
    private static final int IMAGE_CAPTURE_REQUEST = 1;
    private static final int VIDEO_CAPTURE_REQUEST = 2;
    private static final int IMAGE_PICK_REQUEST = 3;
    private static final int VIDEO_PICK_REQUEST = 4;
    /**
     * Uri of the media being handled: for image capture it is set before launch so the camera
     * writes there, while video capture and picks take it from the result Intent.
     */
    private Uri fileUri;
    private View fragmentView;
    /**
     * The button that last opened the source dialog; onOptionClick reads its id to tell photo from
     * video, so it must be set before the dialog answers.
     */
    private View recordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated host (the camera app was in front) gets back the capture's Uri
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a pending capture Uri if the host is destroyed while the camera is in front;
        // onCreate restores it, and null is stored as is when nothing is pending.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.media_taker_fragment, container, false);

        // This local shadows the recordButton field, so the field is set only in
        // onPickMediaOption.
        ImageButton recordButton = (ImageButton) fragmentView.findViewById(R.id.recordButton);
        ImageButton recordVideoButton = (ImageButton) fragmentView.findViewById(R.id.recordVideoButton);
        ImageButton recordPictureButton = (ImageButton) fragmentView.findViewById(R.id.recordPictureButton);

        recordButton.setOnClickListener(imageButtonClicked);
        recordVideoButton.setOnClickListener(imageButtonClicked);
        recordPictureButton.setOnClickListener(imageButtonClicked);
        
        return fragmentView;
    }

    /**
     * Shared by all three buttons and dispatched on view id; the picture and video buttons toggle
     * the layout that holds them before the dialog opens.
     */
    View.OnClickListener imageButtonClicked = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.recordButton) {
                toggleRecordLayout();
            } else if (v.getId() == R.id.recordVideoButton) {
                toggleRecordLayout();
                onPickMediaOption(v);
            } else if (v.getId() == R.id.recordPictureButton) {
                toggleRecordLayout();
                onPickMediaOption(v);
            }
        }
    };

    /**
     * Flips recordMediaLayout between GONE and VISIBLE; any state other than GONE, INVISIBLE
     * included, becomes GONE.
     */
    private void toggleRecordLayout() {
        LinearLayout recordLayout = (LinearLayout) fragmentView.findViewById(R.id.recordMediaLayout);

        if (recordLayout.getVisibility() == View.GONE) {
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            recordLayout.setVisibility(View.GONE);
        }
    }

    public void onPickMediaOption(View v) {
        // Stored for onOptionClick, which runs later when the dialog answers.
        recordButton = v;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        MediaSourceDialogFragment dialog = new MediaSourceDialogFragment();
        // Index 0 is always the capture entry and index 1 the gallery entry; onOptionClick relies
        // on this order through its which value.
        CharSequence[] items = new String[2];
        if (v.getId() == R.id.recordPictureButton) {
            dialog.setTitle("Photo source");
            items[0] = "Take a picture";
        } else {
            dialog.setTitle("Video source");
            items[0] = "Record a video";
        }
        items[1] = "Choose from galery";
        dialog.setItems(items);
        dialog.show(fm, "MediaSourceDialogFragment");

    }

    public void onPickImage(View v) {
        Intent intent = new Intent();

        intent.setType("image/*");
        // ACTION_GET_CONTENT with an image MIME wildcard lets any content-serving app supply an
        // image, whose Uri comes back as the result's data.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, MediaTakerFragment.IMAGE_PICK_REQUEST);
    }

    public void onCaptureImage(View v) {

        // Builds a title of IMG_, an eight-digit date, an underscore, a six-digit time and .jpg;
        // Locale.US keeps the digits Western regardless of device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // An empty MediaStore entry is created first and its Uri passed through EXTRA_OUTPUT, so
        // the full-size picture is written there and the capture branch of onActivityResult works
        // from fileUri rather than the returned data.
        fileUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        startActivityForResult(intent, IMAGE_CAPTURE_REQUEST);
    }

    public void onPickVideo(View v) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, MediaTakerFragment.VIDEO_PICK_REQUEST);
    }

    public void onCaptureVideo(View v) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 1 asks for high quality; no output location is chosen here, so the recording's
        // Uri comes back as the result's data.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        startActivityForResult(intent, VIDEO_CAPTURE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three branches are separate ifs keyed by request code; any other code, such as 999
        // from the forwarding launch, matches none and does nothing.
        if (requestCode == IMAGE_CAPTURE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent
                
                if (fileUri != null) {
                    // The result Intent can be null for a capture written to EXTRA_OUTPUT, so a
                    // fresh one is built to carry the Uri.
                    if (data == null)
                    {
                        data  = new Intent(getActivity(), SellFragmentActivity.class);
                    }

                    // When the camera returned an Intent it is reused, so its extras travel along
                    // with the fileUri string.
                    data.setClass(getActivity(), SellFragmentActivity.class);
                    data.putExtra("fileUri", fileUri.toString());
                    startActivityForResult(data, 999);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User cancelled the image capture; the empty entry inserted for it is removed
                if (fileUri != null) {
                    getActivity().getContentResolver().delete(fileUri, null, null);
                }
                Utility.log("Canceled");
            } else {
                // Image capture failed
                Utility.log("Image captured failed");
            }
        }

        if (requestCode == VIDEO_CAPTURE_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                // Video captured; its location comes back in the result Intent

                fileUri = data.getData();
                if (fileUri != null) {
                    data.setClass(getActivity(), SellFragmentActivity.class);
                    data.putExtra("fileUri", fileUri.toString());
                    startActivityForResult(data, 999);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User cancelled the video capture
                Utility.log("Canceled");
            } else {
                // Video capture failed
                Utility.log("Image captured failed");
            }
        }

        // Image and video picks are handled alike: the chosen content Uri replaces fileUri and is
        // forwarded the same way as a capture.
        if (requestCode == IMAGE_PICK_REQUEST || requestCode == VIDEO_PICK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                fileUri = data.getData();
                if (fileUri != null) {
                    data.setClass(getActivity(), SellFragmentActivity.class);
                    data.putExtra("fileUri", fileUri.toString());
                    startActivityForResult(data, 999);
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User cancelled the media pick
                Utility.log("Canceled");
            } else {
                // Media pick failed
                Utility.log("Media picked failed");
            }
        }
    }

    // Handles the option chosen in the media source dialog and starts the matching action
    @Override
    public void onOptionClick(DialogFragment dialog, int which)
    {
        // With no stored button nothing starts; which 0 means capture and any other value means
        // pick, matching the item order built in onPickMediaOption.
        if (recordButton != null)
        {
            if (recordButton.getId() == R.id.recordPictureButton) {
                if( which == 0)
                    onCaptureImage(recordButton);
                else
                    onPickImage(recordButton);

            }
            else {
                if( which == 0)
                    onCaptureVideo(recordButton);
                else
                    onPickVideo(recordButton);
            }
        }
    }
}
