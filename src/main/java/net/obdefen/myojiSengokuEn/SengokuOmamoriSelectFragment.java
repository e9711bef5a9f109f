/*
 * Builds the charm selection screen, where the user types a surname, picks a warlord crest and
 * then picks one of eight charm designs. Tapping a warlord stores its number in the shared bushoId
 * field and updates the preview crest and caption. Tapping a design reads bushoId and the current
 * surname text, then opens SengokuOmamoriPreviewFragment with them. When a nonzero comeFamousId
 * arrives in the arguments, the warlord list is hidden and the famous person's image is shown as
 * the crest instead. A separate button opens OmamoriHistoryFragment.
 */
package net.obdefen.myojiSengokuEn;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * 戦国風　お守り選択画面
 */
public class SengokuOmamoriSelectFragment extends Fragment {
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_COME_FAMOUS_ID = "comeFamousId";
    /**
     * Indexed by bushoId - 1, and each bushoId also names the crest asset busho_NN.png, so the
     * order here must match the asset numbering. For example, bushoId 1 gives "Oda Nobunaga" and
     * "busho_01.png".
     */
    String[] bushoNames = {"Oda Nobunaga", "Takeda Shingen", "Uesugi Kenshin", "Tokugawa Ieyasu", "Toyotomi Hideyoshi", "Date Masamune", "Sanada Nobushige", "Kuroda Kanbee", "Naoe Kanetsugu", "Mouri Motonari", "Shimazu Takahisa", "Hojo Ujiyasu", "Otomo Sorin", "Chosokabe Motochika", "Ryuzoji Takanobu"};

    private ProgressDialog progressDialog;
    /**
     * 0 means the user picks a warlord; a nonzero value replaces the warlord choice with a
     * famous-person image.
     */
    int comeFamousId = 0;
    MyojiSengokuData myojiSengokuData;
    private String myojiKanji = "";
    /**
     * Holds the current warlord choice, which the warlord click handlers write and the charm click
     * handlers read. It starts at 1 so a design can be picked before any warlord is tapped.
     */
    private int bushoId = 1;
    String yuraiStr;
    String str;
    String selectId = "0";

    private OnFragmentInteractionListener mListener;

    public SengokuOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each value is read only when present, so the defaults survive partial arguments.
            if (getArguments().getString(ARG_MYOJI_KANJI) != null) {
                myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            }
            if (getArguments().get(ARG_COME_FAMOUS_ID) != null) {
                comeFamousId = getArguments().getInt(ARG_COME_FAMOUS_ID);
            }

        }

        myojiSengokuData = MyojiSengokuData.getInstance(this.requireActivity(), getResources().getAssets());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.sengoku_omamori_select, container, false);

        EditText myojiKanjiEditText = (EditText) rootView.findViewById(R.id.myojiKanjiEditText);

        // The field is pre-filled only with a non-empty surname passed in.
        if (myojiKanji != null) {
            if (myojiKanji.length() != 0) {
                myojiKanjiEditText.setText(myojiKanji);
            }
        }

        // Enterキーでソフトキーボードを閉じる
        myojiKanjiEditText
                .setOnKeyListener(
                        new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View view, int keyCode, KeyEvent event) {
                                // Only the Enter key-down hides the keyboard. Returning true
                                // consumes that key, and every other key returns false and gets
                                // normal handling.
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_ENTER:
                                            InputMethodManager inputMethodManager =
                                                    (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                                            return true;

                                        default:
                                            break;
                                    }
                                }
                                return false;
                            }
                        }
                );

        // お守りの履歴を表示します。
        Button historyButton = (Button) rootView.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // OmamoriHistoryfragmentを生成
                OmamoriHistoryFragment preview = new OmamoriHistoryFragment();
                // Replaces the whole container and adds to the back stack, so Back returns to this
                // selection screen.
                fragmentTransaction.replace(R.id.container, preview, "OmamoriHistoryFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();


            }

        });


        // リスト項目生成用のLayoutInflater
        LayoutInflater inflater2 = (LayoutInflater) requireActivity().getApplicationContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        LinearLayout familyLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
        // 武将の配置


        if (comeFamousId == 0) {


            // The loop runs 1 to 15 inclusive, so each i is a 1-based warlord number matching both
            // bushoNames and the asset numbers.
            for (int i = 1; i <= bushoNames.length; i++) {
                // リスト項目を生成

                final int j=i;
                View gridView = inflater2.inflate(R.layout.sengoku_omamori_select_list, null);

                // 戦国風家紋画像
                ImageView familyImageView = (ImageView) gridView
                        .findViewById(R.id.sengokuOmamoriImageView);

                try {
                    InputStream is;
                    is = getResources().getAssets().open("sengoku_omamori/" + "busho_" + String.format("%02d", i) + ".png");
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    //Image解放の為にSoftReferenceを使う
                    SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                    familyImageView.setImageBitmap(softRef.get());
                    is.close();


                } catch (Exception e) {
                }
                // 武将クリック時の処理
                gridView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final int selectBushoId = j;
                        // Writing the shared field is what makes a later charm tap send this
                        // warlord to the preview.
                        bushoId = selectBushoId;

                        ImageView kamonImageView = (ImageView) rootView.findViewById(R.id.kamonImageView);

                        try {
                            InputStream is;
                            is = getResources().getAssets().open("sengoku_omamori/" + "busho_" + String.format("%02d", bushoId) + ".png");
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                            kamonImageView.setImageBitmap(softRef.get());
                            is.close();

                        } catch (Exception e) {
                        }

                        TextView bushoTextView = (TextView) rootView.findViewById(R.id.bushoTextView);
                        // For example, tapping the third row sets bushoId 3, which shows "Now
                        // Selecting：Uesugi Kenshin".
                        bushoTextView.setText("Now Selecting：" + bushoNames[bushoId - 1]);
                    }
                });

                // リストに追加
                familyLayout.addView(gridView);

            }
        } else {
            // When a famous person is chosen, the warlord list is hidden and bushoId keeps its
            // default. The crest then comes from the famous-person image.
            familyLayout.setVisibility(View.GONE);
        }


        // お守りを配置
        LinearLayout omamoriLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        // Eight charm designs, numbered 1 to 8.
        for (int i = 1; i <= 8; i++) {
            // リスト項目を生成
            final int resourceId;
            View gridView = inflater2.inflate(R.layout.kamon_omamori_select_list, null);
            // resourceId ends up equal to i for every value the loop produces. It exists as a
            // final variable the click listener can capture.
            switch (i) {
                case 1:
                    resourceId = 1;
                    break;
                case 2:
                    resourceId = 2;
                    break;
                case 3:
                    resourceId = 3;
                    break;
                case 4:
                    resourceId = 4;
                    break;
                case 5:
                    resourceId = 5;
                    break;
                case 6:
                    resourceId = 6;
                    break;
                case 7:
                    resourceId = 7;
                    break;
                case 8:
                    resourceId = 8;
                    break;
                default:
                    resourceId = 1;
                    break;
            }

            // お守り画像
            ImageView familyImageView = (ImageView) gridView
                    .findViewById(R.id.omamoriImageView);

            try {
                InputStream is;
                is = getResources().getAssets().open("sengoku_omamori/" + "sengoku_img_" + String.format("%02d", i) + ".png");

                Bitmap bitmap = BitmapFactory.decodeStream(is);
                //Image解放の為にSoftReferenceを使う
                SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                familyImageView.setImageBitmap(softRef.get());
                is.close();


            } catch (Exception e) {
            }
            // お守りクリック時の処理
            gridView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final int selectResourceId = resourceId;

                    // Hides the soft keyboard before leaving the screen.
                    InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    EditText myojiKanjiEditText = (EditText) getView().findViewById(R.id.myojiKanjiEditText);


                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();

                    // プレビューFragmentのBundleに武将ID、苗字テキスト、お守りIDを渡します
                    bundle.putInt("bushoId", bushoId);
                    // The text is read at tap time, so edits made after the screen was built reach
                    // the preview.
                    bundle.putString("myojiKanji", myojiKanjiEditText.getText().toString());
                    bundle.putInt("omamoriId", selectResourceId);
                    bundle.putInt("comeFamousId", comeFamousId);
                    // お守りプレビューfragmentを生成
                    SengokuOmamoriPreviewFragment preview = new SengokuOmamoriPreviewFragment();
                    preview.setArguments(bundle);

                    // The preview replaces this screen with a tag and is added to the back stack,
                    // so Back returns here with the same choices.
                    fragmentTransaction.replace(R.id.container, preview, "SengokuOmamoriPreviewFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                }
            });

            // リストに追加
            omamoriLayout.addView(gridView);

        }


        // 選択中の武将画像のセット
        ImageView kamonImageView2 = (ImageView) rootView.findViewById(R.id.kamonImageView);

        // Sets the starting crest, using either the default or argument warlord, or the
        // famous-person image.
        try {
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


        TextView bushoTextView = (TextView) rootView.findViewById(R.id.bushoTextView);
        // The warlord caption is shown only when no famous person is chosen; otherwise it is
        // cleared.
        if (comeFamousId == 0) {
            bushoTextView.setText("Now Selecting：" + bushoNames[bushoId - 1]);
        } else {
            bushoTextView.setText("");
        }


        return rootView;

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
            // getActionBar can return null. That exception is caught and printed, and the title
            // stays unchanged.
            ActionBar actionBar = this.requireActivity().getActionBar();
            actionBar.setTitle("Samurai charm");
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
