/*
 * The host must implement ExampleDialogListenerMain, because onAttach casts the context to it;
 * attaching to any other context throws ClassCastException. onCreateDialog then builds an
 * AlertDialog from string resources and an inflated layout, and its positive button calls the
 * stored listener, so onAttach must have run before the dialog is shown.
 */
package com.melvotia.Iraqclass6pdf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Offers six ad-free hours for watching a rewarded ad. Accepting hands over to the host activity,
 * which shows the ad; declining only closes the dialog.
 */
public class ExampleDialogMain extends AppCompatDialogFragment {

    public interface ExampleDialogListenerMain {
        void showRewardedAd();
    }

    private ExampleDialogListenerMain listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (ExampleDialogListenerMain) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built on the host activity, and its view is inflated with no parent since
        // the AlertDialog places it in its own frame.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.no_ads_dialog_title)
                .setView(getLayoutInflater().inflate(R.layout.layout_dialog_main, null))
                .setPositiveButton(R.string.no_ads_dialog_accept, (dialog, which) -> listener.showRewardedAd())
                .setNegativeButton(R.string.no_ads_dialog_decline, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
