/*
 * Shows a preview of the chosen charm design, a crest image and the surname in a brush-style font,
 * and sells the charm as an in-app purchase. onCreate reads the arguments passed in by
 * SengokuOmamoriSelectFragment and creates a BillingManager wired to UpdateListener. The button
 * opens a confirmation dialog, and confirming starts the purchase flow; below API 29 it first
 * needs external-storage write permission. Purchases of SKU_OMAMORI are consumed, and a finished
 * consume shows a dialog whose OK button, via CompletedListener, replaces this screen with
 * SengokuOmamoriCreatedFragment. The billing manager is released in onDestroy.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

/**
 * 戦国風お守りのプレビュー画面です。
 */
public class SengokuOmamoriPreviewFragment extends Fragment {
    /**
     * Request code passed to requestPermissions when asking for storage write access.
     */
    static final int REQUEST_CODE = 1;

    /**
     * These argument keys must match the Bundle keys that SengokuOmamoriSelectFragment writes when
     * it opens this preview.
     */
    private static final String ARG_BUSHO_ID = "bushoId";
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_OMAMORI_ID = "omamoriId";
    private static final String ARG_COME_FAMOUS_ID = "comeFamousId";
    private ProgressDialog progressDialog;


    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * Product ID handed to the purchase flow; only purchases with this SKU are consumed in
     * onPurchasesUpdated.
     */
    static final String SKU_OMAMORI = "27203";
    static final int RC_REQUEST = 10001; // some arbitrary number to use for request code
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    /**
     * Defaults to 1 so the crest lookup still has a warlord when no arguments are given.
     */
    private int bushoId = 1;
    private String myojiKanji = "";
    private int omamoriId;
    /**
     * 0 means the crest is a warlord image chosen by bushoId; any other value selects a
     * famous-person image from MyojiSengokuData.
     */
    int comeFamousId = 0;
    MyojiSengokuData myojiSengokuData;
    Typeface tKaisho;

    private OnFragmentInteractionListener mListener;

    /**
     * Set to true by UpdateListener once billing client setup finishes.
     */
    boolean isBillingManagerActive = false;

    public SengokuOmamoriPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults above stay in place. Bundle.getInt returns 0 for an
        // absent key, so a missing omamoriId or comeFamousId reads as 0.
        if (getArguments() != null) {
            bushoId = getArguments().getInt(ARG_BUSHO_ID);
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            omamoriId = getArguments().getInt(ARG_OMAMORI_ID);
            comeFamousId = getArguments().getInt(ARG_COME_FAMOUS_ID);
        }

        mUpdateListener = new UpdateListener();
        // Built here, before any view exists, so billing callbacks have a listener for the
        // fragment's whole life; onDestroy releases it.
        mBillingManager = new BillingManager(this.requireActivity(), mUpdateListener);

        // Shared data instance, used below to look up the famous-person image path.
        myojiSengokuData = MyojiSengokuData.getInstance(this.requireActivity(), getResources().getAssets());
        // Brush-style font loaded from assets and applied to the surname text in onCreateView.
        tKaisho = Typeface.createFromAsset(this.requireActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.sengoku_omamori_preview, container, false);

        // おまもり表示
        ImageView omamoriImageView = (ImageView) rootView.findViewById(R.id.omamoriImageView);
        try {
            // The asset name comes from the two-digit charm number. For example, omamoriId 3 opens
            // "sengoku_omamori/sengoku_img_03_preview.png". If the asset cannot be opened or
            // decoded, the exception is caught and the view stays without an image.
            InputStream is = getResources().getAssets().open("sengoku_omamori/sengoku_img_" +
                    String.format("%02d", omamoriId) + "_preview.png");
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            //Image解放の為にSoftReferenceを使う
            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
            omamoriImageView.setImageBitmap(softRef.get());
            is.close();
        } catch (Exception e) {
        }


        ImageView kamonImageView2 = (ImageView) rootView.findViewById(R.id.kamonImageView);

        try {
            // With no famous person, bushoId picks the crest, so bushoId 5 loads "busho_05.png".
            // Otherwise the "image" entry of the famous-person map names a file under
            // "comeFamous/".
            if (comeFamousId == 0) {
                InputStream is;
                is = getResources().getAssets().open("sengoku_omamori/" + "busho_" + String.format("%02d", bushoId) + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                //Image解放の為にSoftReferenceを使う
                SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                kamonImageView2.setImageBitmap(softRef.get());
                is.close();

            } else {
                Map comeFamousMap = myojiSengokuData.getComeFamous(comeFamousId);
                String comeFamousImagePath = comeFamousMap.get("image").toString();
                InputStream is = getResources().getAssets().open("comeFamous/" + comeFamousImagePath);

                Bitmap bitmap = BitmapFactory.decodeStream(is);
                SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                kamonImageView2.setImageBitmap(softRef.get());
                is.close();

            }
        } catch (Exception e) {
        }

        FontFitTextView myojiTextView = (FontFitTextView) rootView.findViewById(R.id.myojiTextView);
        myojiTextView.setTypeface(tKaisho);
        myojiTextView.setText(myojiKanji);


        // お守り作成ボタン
        ImageButton todoke = (ImageButton) rootView.findViewById(R.id.omamoriImageButton);

        // Tapping the create button only asks for confirmation; payment starts from the dialog's
        // positive button.
        todoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 確認ダイアログの生成
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(requireActivity());
                alertDlg.setTitle("Samurai charm");
                alertDlg.setMessage("Create a charm(2.99 USD)");
                alertDlg.setPositiveButton(
                        "Create",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // From API 29 on, the purchase starts without any storage
                                // permission check. Older versions must hold
                                // WRITE_EXTERNAL_STORAGE first.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");

                                } else {
                                    if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        // 外部ストレージへの書き込み許可　の確認
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            new AlertDialog.Builder(requireActivity())
                                                    .setTitle("Information")
                                                    .setMessage("Please permit storage access.")
                                                    .setNegativeButton("Cancel", null)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // 設定アプリを開く
                                                            Intent intent = new Intent();
                                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            // A "package:" URI naming this app makes the
                                                            // details-settings action open this app's own page.
                                                            Uri uri = Uri.parse("package:" + requireActivity().getPackageName());
                                                            intent.setData(uri);
                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    REQUEST_CODE);
                                        }
                                    } else {
                                        // 取引開始
                                        mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");
                                    }
                                }
                            }
                        });
                alertDlg.setNegativeButton("Cancel", null);
                alertDlg.show();

            }
        });


        return rootView;

    }

    /**
     * Receives BillingManager callbacks and moves the fragment through the purchase steps: setup,
     * purchase update, then consume.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // Only a result of 0 shows the completion dialog; any other result does nothing here.
            if (result == 0) {
                CompletedListener listener = new CompletedListener();
                // The dialog cannot be cancelled by Back or by an outside touch, so leaving it
                // always goes through OK and CompletedListener.
                AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                        .setTitle("Purchase")
                        .setMessage("Purchase process is finished.")
                        .setNeutralButton("OK", listener)
                        .setCancelable(false)
                        .show();
                dialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // Every purchase in the list is checked. Only items whose SKU equals SKU_OMAMORI are
            // consumed by their purchase token, and other SKUs are left alone.
            for (int i = 0; i < purchaseList.size(); i++) {
                Purchase purchaseItem = purchaseList.get(i);

                switch (purchaseItem.getSku()) {
                    case SKU_OMAMORI:
                        mBillingManager.consumeAsync(purchaseItem.getPurchaseToken());
                        break;
                }
            }
        }

    }

    /**
     * Handles OK on the purchase-complete dialog. It reacts only to the neutral button.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    // お守り作成画面
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();
                    // The creation screen gets the same four values this preview received, plus
                    // the product ID that was bought.
                    bundle.putInt("bushoId", bushoId);
                    bundle.putString("myojiKanji", myojiKanji);
                    bundle.putInt("omamoriId", omamoriId);
                    bundle.putInt("comeFamousId", comeFamousId);
                    bundle.putString("productId", SKU_OMAMORI);

                    // お守り作成完了fragmentを生成
                    SengokuOmamoriCreatedFragment preview = new SengokuOmamoriCreatedFragment();
                    preview.setArguments(bundle);

                    // Added to the back stack, so Back from the created screen returns to this
                    // preview.
                    fragmentTransaction.replace(R.id.container, preview);
                    fragmentTransaction.addToBackStack(null);

                    fragmentTransaction.commit();
                    break;
                default:
                    break;
            }
        }
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        // Releasing the billing connection here keeps it tied to this fragment's lifetime.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }

        super.onDestroy();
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Actionbarにタイトル設定
        try {
            // getActionBar can return null. The resulting exception is caught and printed, and the
            // title stays unchanged.
            ActionBar actionBar = requireActivity().getActionBar();
            actionBar.setTitle("Samurai charm preview");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Callback interface for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
