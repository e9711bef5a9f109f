/*
 * Shows a preview of one name charm, the given surname drawn in a brush typeface over a charm
 * image chosen by number, and sells it as an in-app item. onCreate reads the surname and charm
 * number from the arguments and builds the typeface and the BillingManager, so it must run before
 * onCreateView uses them. Tapping the charm button asks for confirmation, checks storage
 * permission below Android 10, and starts the purchase flow. UpdateListener consumes each
 * purchased item with the charm SKU, and when consumption reports 0 a dialog's OK button hands the
 * surname, charm number and SKU to MyojiOmamoriCreatedFragment. onDestroy releases the
 * BillingManager.
 */
package net.obdefen.myojiSengokuEn;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

public class MyojiOmamoriPreviewFragment extends Fragment {
    /**
     * Argument keys. MyojiOmamoriSelectFragment writes the charm number under the literal
     * "omamoriId", so ARG_OMAMORI_ID must keep that exact spelling.
     */
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_OMAMORI_ID = "omamoriId";

    /**
     * Stays empty when no arguments are set, but becomes null when arguments exist without this
     * key, because Bundle.getString returns null for a missing key.
     */
    private String myojiKanji = "";
    /**
     * Charm number, 1 to 8 when opened from the select screen; it stays 0 when no arguments are
     * set.
     */
    private int omamoriId;

    private OnFragmentInteractionListener mListener;
    private UpdateListener mUpdateListener;
    private ProgressDialog progressDialog;

    Typeface tKaisho;

    // The helper object
    private BillingManager mBillingManager;
    boolean isBillingManagerActive = false;
    /**
     * Product id used both to start the purchase and to match purchases in onPurchasesUpdated; the
     * switch there needs it to be a compile-time constant string.
     */
    static final String SKU_OMAMORI = "27202";
    static final int RC_REQUEST = 10001;
    /**
     * Request code passed with the storage permission request below Android 10.
     */
    static final int REQUEST_CODE = 1;

    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";

    public MyojiOmamoriPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            omamoriId = getArguments().getInt(ARG_OMAMORI_ID);
        }

        mUpdateListener = new UpdateListener();
        // Created once per fragment instance and given mUpdateListener; onDestroy calls destroy on
        // it, so both belong to the same fragment lifetime.
        mBillingManager = new BillingManager(requireActivity(), mUpdateListener);
        // Loaded from the app's assets; createFromAsset throws if the font file is absent, which
        // would fail onCreate before any view exists.
        tKaisho = Typeface.createFromAsset(
                requireActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.myoji_omamori_preview, container, false);

        // Find the ImageView in your layout
        ImageView imageView = (ImageView)view.findViewById(R.id.omamoriImageView);

        // Open a stream from the asset file and get its bitmap
        try {
            // The charm number is zero-padded to two digits, so omamoriId 3 opens
            // myoji_omamori/myoji_img_03_preview.png. A missing file makes open throw, and the
            // empty catch leaves the image view as inflated.
            InputStream stream = getResources().getAssets().open("myoji_omamori/myoji_img_" + String.format("%02d", omamoriId) + "_preview.png");
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // soft reference
            SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
            bitmap = bitmapRef.get();

            // Set the bitmap into the ImageView
            imageView.setImageBitmap(bitmap);

            // Close the input stream
            stream.close();
        } catch(Exception e){
        }

        // Gets the brush typeface built in onCreate and the surname from the arguments; if the
        // surname is null the view shows no text.
        FontFitTextView myojiTextView = (FontFitTextView)view.findViewById(R.id.myojiTextView);
        myojiTextView.setTypeface(tKaisho);
        myojiTextView.setText(myojiKanji);

        ImageButton omamoriImageButton;
        omamoriImageButton = (ImageButton)view.findViewById(R.id.omamoriImageButton);
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This confirmation dialog is the only place the purchase flow starts; Cancel just
                // dismisses it.
                AlertDialog.Builder builder=new AlertDialog.Builder(requireActivity());
                builder.setTitle("Name charm").setMessage("Create a charm(2.99 USD)");
                builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // android 10以上の場合はストレージ権限を取らない
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                        } else {
                            // Check whether the permission is already granted or not.
                            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                // When the system says a rationale should be shown, the dialog
                                // sends the user to this app's settings page instead of asking
                                // again. Otherwise the permission is requested directly. In both
                                // branches no purchase starts on this tap.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    new AlertDialog.Builder(requireActivity())
                                            .setTitle("Information")
                                            .setMessage("Please permit storage access.")
                                            .setNegativeButton("Cancel", null)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    // The package: URI selects this app's own details
                                                    // screen in system settings.
                                                    intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                                                    startActivity(intent);
                                                }
                                            })
                                            .show();
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                }
                            } else {
                                // Permission is already granted below Android 10, so the purchase
                                // starts just as it does on newer versions.
                                mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                            }
                        }
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try{
            // getActionBar returns null when the activity has no framework action bar. The
            // resulting NullPointerException from setTitle is caught and printed, and the title
            // stays unchanged.
            ActionBar actionBar = requireActivity().getActionBar();
            actionBar.setTitle("Name charm preview");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // destroy is called here, matching the single creation in onCreate.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Receives billing callbacks for the BillingManager built in onCreate. As an inner class it
     * reads the fragment's fields and calls requireActivity directly, so its dialogs need the
     * fragment to still be attached.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            // Set when setup reports finished; nothing in this file resets it to false.
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // 0: OK
            if (result == 0) {
                CompletedListener completedListener = new CompletedListener();
                // Neither the back key nor an outside touch can close this dialog, so the only way
                // out is OK, which runs CompletedListener.
                AlertDialog alert = new AlertDialog.Builder(requireActivity())
                        .setTitle("Purchase")
                        .setMessage("Purchase process is finished.")
                        .setNeutralButton("OK", completedListener)
                        .setCancelable(false)
                        .show();
                alert.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Purchases in any state other than PURCHASED, such as pending ones, are skipped and
            // are not consumed here.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Only the charm SKU is consumed, by its purchase token; purchases of other SKUs
                // in the list are left alone.
                switch (purchase.getSku()) {
                    case SKU_OMAMORI:
                        // 消費型として再度型登録
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }
    }

    /**
     * Handles the purchase-finished dialog. Only BUTTON_NEUTRAL acts, which is the only button
     * that dialog has.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case AlertDialog.BUTTON_NEUTRAL:
                {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // 購入したProductIdを渡す
                    Bundle args = new Bundle();
                    args.putString(ARG_MYOJI_KANJI, myojiKanji);
                    args.putInt(ARG_OMAMORI_ID, omamoriId);
                    // The created screen receives the same surname and charm number plus the SKU
                    // under the key productId. For example, charm 3 yields omamoriId 3 and
                    // productId SKU_OMAMORI.
                    args.putString("productId", SKU_OMAMORI);
                    MyojiOmamoriCreatedFragment fragment = new MyojiOmamoriCreatedFragment();
                    fragment.setArguments(args);
                    // 置き換え（最新のfragmentをfragmentManagerに登録する）
                    ft.replace(R.id.container, fragment);
                    // 画面遷移履歴を保存する（@BackKeyで一つ前のfragmentに戻せる）
                    ft.addToBackStack(null);
                    // Fragment遷移を確定する
                    ft.commit();
                    break;
                }
            }
        }

    }
}
