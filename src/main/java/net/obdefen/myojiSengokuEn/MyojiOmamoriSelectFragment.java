/*
 * Lets the user type a surname and pick one of eight charm designs, then opens the preview for
 * that choice. onCreateView prefills the text field from the myojiKanji argument, builds one
 * tappable image row for each charm number from 1 to 8 from the assets, and wires a history button
 * to OmamoriHistoryFragment. Tapping a row reads the field's current text and passes it, with the
 * row's number, to MyojiOmamoriPreviewFragment. That replaces this screen and adds the step to the
 * back stack, so Back returns here.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class MyojiOmamoriSelectFragment extends Fragment {
    private static final String ARG_MYOJI_KANJI = "myojiKanji";

    private String myojiKanji = "";

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    String yuraiStr;
    String str;
    String selectId = "0";

    public MyojiOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString yields null when the key is missing; the null check in onCreateView allows for
        // this.
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.myoji_omamori_select, container, false);

        final EditText myojiKanjiEditText = (EditText)view.findViewById(R.id.myojiKanjiEditText);
        // Only a non-empty surname is copied in; otherwise the field keeps its text from the
        // layout.
        if(myojiKanji != null && myojiKanji.length() != 0) {
            myojiKanjiEditText.setText(myojiKanji);
        }

        myojiKanjiEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down hides the keyboard and returns true, so the event goes no
                // further. The Enter key-up and every other key return false and are handled
                // normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // キーボードを隠す
                    return true;
                }
                return false;
            }
        });

        Button historyButton = (Button)view.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The tag lets the history screen be found by that name in the fragment manager.
                ft.replace(R.id.container, new OmamoriHistoryFragment(), "OmamoriHistoryFragment");
                // 画面遷移履歴を保存する（@BackKeyで一つ前のfragmentに戻せる）
                ft.addToBackStack(null);
                // Fragment遷移を確定する
                ft.commit();
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater)requireActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout1);
        // Charm numbers run from 1 to 8 inclusive. They must match the asset names here and the
        // numbers MyojiOmamoriPreviewFragment uses to pick its preview image.
        for (int i=1; i <= 8; i++){
            // The copy is also needed because the anonymous listener may only capture effectively
            // final locals, and i changes on every pass.
            final int position = i; // ocClickで使うローカル変数にいったんコピー
            View kamonImg = null;
            // With a null parent, the row root's layout_ attributes are not applied; addView later
            // gives the row the container's default layout params.
            kamonImg = layoutInflater.inflate(R.layout.kamon_omamori_select_list, null);
            ImageView imageView = (ImageView)kamonImg.findViewById(R.id.omamoriImageView);

            // Open a stream from the asset file and get its bitmap
            try {
                // The number is zero-padded, so i = 8 opens myoji_omamori/myoji_img_08.png. A
                // missing asset throws, and that row's image stays as inflated, but the row is
                // still added and can still be tapped.
                InputStream stream = getResources().getAssets().open("myoji_omamori/myoji_img_" + String.format("%02d", i ) + ".png");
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

            kamonImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager inputMethodManager = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), 0); // キーボードを隠す
                        // タップしたらお守りプレビュー画面へ飛ばす
                        EditText myojiKanjiEditText = (EditText)getView().findViewById(R.id.myojiKanjiEditText);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Bundle args = new Bundle();
                        // The field is fetched again through getView at tap time, so the surname
                        // sent is what the user has typed by then, not the prefilled argument.
                        args.putString(ARG_MYOJI_KANJI, myojiKanjiEditText.getText().toString());
                        // This literal must match ARG_OMAMORI_ID in MyojiOmamoriPreviewFragment.
                        args.putInt("omamoriId", position);
                        MyojiOmamoriPreviewFragment fragment = new MyojiOmamoriPreviewFragment();
                        fragment.setArguments(args);
                        // 置き換え（最新のfragmentをfragmentManagerに登録する）
                        ft.replace(R.id.container, fragment, "MyojiOmamoriPreviewFragment");
                        // 画面遷移履歴を保存する（@BackKeyで一つ前のfragmentに戻せる）
                        ft.addToBackStack(null);
                        // Fragment遷移を確定する
                        ft.commit();
                    }
                });
            // Rows are appended in loop order, so they appear in the list numbered 1 to 8.
            linearLayout.addView(kamonImg);
        }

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
            // getActionBar returns null when the activity has no framework action bar; the
            // exception from setTitle is caught and printed.
            ActionBar actionBar = requireActivity().getActionBar();
            actionBar.setTitle("Name charm");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

}
