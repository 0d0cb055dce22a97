/*
 * Shows an AlertDialog list whose title and items must be set on the instance before it is shown.
 * It reports the tapped index to the fragment at R.id.recordFragment in the host's support
 * fragment manager. onAttach looks up that listener before onCreateDialog builds the dialog.
 */
package com.zalnevio.jokeroo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Dialog listing the media sources (capture or gallery) under a title. The tapped index goes to
 * the MediaTakerFragment of the host's bottom bar.
 */
public class MediaSourceDialogFragment extends DialogFragment
{
    private String title;
    private CharSequence[] items;

    /* The fragment that opens this dialog must implement this interface in order to receive
     * the chosen option. The DialogFragment is passed in case the host needs to query it. */
    public interface NoticeDialogListener
    {
        public void onOptionClick(DialogFragment dialog, int which);
    }

    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setItems(CharSequence[] items)
    {
        this.items = items;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The listener is the record fragment of the host's bottom bar
        try
        {
            // Throws if the host is not a FragmentActivity or if that fragment does not implement
            // the interface. If no fragment has that id, the lookup gives null, the cast succeeds
            // and taps are ignored.
            mListener = (NoticeDialogListener) ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.recordFragment);
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must hold a NoticeDialogListener at recordFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // Tapping an item of a list dialog also dismisses it, and which is the item's index in
        // items.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onOptionClick(MediaSourceDialogFragment.this, which);
                }
            }
        });
        return builder.create();
    }
}
