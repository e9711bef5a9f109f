/*
 * Holds the player's choice in three parts: the surname text, the kamon (id and picture URL) and
 * the design number. Arguments may seed the surname and kamon in onCreate. onCreateView builds the
 * text field, the kamon picture and eight design rows. The kamon search answers through
 * onActivityResult, which replaces both kamon fields and redraws the picture. A tap on a design
 * sets omamoriId, and markDesign repaints every row.
 */
package net.obdefen.myojiSengokuEn;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import com.squareup.picasso.Picasso;

import java.io.InputStream;

/**
 * Select step of the kamon charm: a surname, a kamon picked in OmamoriKamonSearchActivity and one of
 * the charm designs. No product is sold for the kamon charm, so the choice ends on this screen.
 */
public class KamonOmamoriSelectFragment extends Fragment {
    /**
     * Argument keys read in onCreate; a missing key leaves the field at its empty default.
     */
    private static final String ARG_KAMON_ID = "kamonId";
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    /**
     * Request code that onActivityResult checks to recognise the kamon search's answer.
     */
    static final int REQUEST_KAMON = 1;

    /**
     * Empty means no kamon was handed in; onCreate builds kamonImage only when this is non-empty.
     */
    String kamonId = "";
    String myojiKanji = "";
    // URL of the chosen kamon's picture, null while none is chosen
    String kamonImage;
    // The chosen design, 0 while none is chosen
    int omamoriId = 0;

    /**
     * The system recreates fragments through a public no-argument constructor, so values come in
     * through getArguments instead.
     */
    public KamonOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getString(ARG_KAMON_ID) != null)
                kamonId = getArguments().getString(ARG_KAMON_ID);
            if (getArguments().getString(ARG_MYOJI_KANJI) != null)
                myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
        }
        // A kamon handed in is shown from the address the kamon search uses.
        if (kamonId.length() != 0) {
            kamonImage = "https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.kamon_omamori_select, container, false);

        EditText myojiKanjiEditText = (EditText) view.findViewById(R.id.myojiKanjiEditText);
        myojiKanjiEditText.setText(myojiKanji);
        myojiKanjiEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(v);
                    // Returning true consumes Enter, so the field does not also handle it.
                    return true;
                }
                // Every other key goes on to the field as usual.
                return false;
            }
        });

        Button historyButton = (Button) view.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The tag lets the history fragment be found later by name.
                ft.replace(R.id.container, new OmamoriHistoryFragment(), "OmamoriHistoryFragment");
                // Back returns to this screen.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // The kamon search answers in onActivityResult.
        Button kamonSearchButton = (Button) view.findViewById(R.id.kamonSearchButton);
        kamonSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's own startActivityForResult routes the answer back to this
                // fragment's onActivityResult.
                startActivityForResult(new Intent(requireActivity(), OmamoriKamonSearchActivity.class), REQUEST_KAMON);
            }
        });
        // Shows a kamon handed in through the arguments; does nothing while kamonImage is null.
        showKamon(view);

        LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout1);
        // The kamon charm has no designs of its own in the assets: it offers the name charm's.
        for (int i = 1; i <= 8; i++) {
            // Final copy of i for the click listener. Designs are numbered 1 to 8 to match
            // omamoriId, where 0 means none.
            final int position = i;
            View omamoriImg = layoutInflater.inflate(R.layout.kamon_omamori_select_list, null);
            ImageView imageView = (ImageView) omamoriImg.findViewById(R.id.omamoriImageView);
            // A missing or unreadable picture is skipped, leaving the row blank, but it still
            // counts as a design.
            try {
                // %02d pads the number to two digits, so design 3 loads
                // myoji_omamori/myoji_img_03.png.
                InputStream stream = getResources().getAssets().open("myoji_omamori/myoji_img_" + String.format("%02d", i) + ".png");
                imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
                stream.close();
            } catch (Exception e) {
            }
            omamoriImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    omamoriId = position;
                    markDesign(linearLayout);
                }
            });
            // Rows are added in order, so child index i holds design i + 1, which markDesign
            // relies on.
            linearLayout.addView(omamoriImg);
        }
        // Run once after building, so an omamoriId other than 0 is highlighted at once; with 0,
        // every row stays transparent.
        markDesign(linearLayout);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OmamoriKamonSearchActivity sends the picked kamon's picture URL and id with RESULT_OK.
        if (requestCode == REQUEST_KAMON && resultCode == Activity.RESULT_OK && data != null) {
            // Both fields are replaced together; if the image extra is missing, kamonImage becomes
            // null and showKamon leaves the old picture in place.
            kamonId = data.getStringExtra("kamonId");
            kamonImage = data.getStringExtra("image");
            // getView() can be null once the view is gone, and showKamon checks for that.
            showKamon(getView());
        }
    }

    void showKamon(View view) {
        if (view == null || kamonImage == null) return;
        ImageView kamonImageView = (ImageView) view.findViewById(R.id.kamonImageView);
        // fit() scales to the ImageView's laid-out size, and centerInside keeps the whole kamon
        // visible.
        Picasso.get().load(kamonImage).fit().centerInside().into(kamonImageView);
    }

    // The chosen design's row gets a light background, the others none.
    void markDesign(LinearLayout linearLayout) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            // E.g. omamoriId 3 highlights child 2; omamoriId 0 matches no child.
            linearLayout.getChildAt(i).setBackgroundColor(i + 1 == omamoriId ? Color.rgb(255, 224, 130) : Color.TRANSPARENT);
        }
    }

    void hideKeyboard(View v) {
        // Uses v's window token, so any view in the same window works, not only the text field.
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns the framework action bar, or null when the activity has none;
            // the catch then absorbs the failure and the title stays unchanged.
            ActionBar actionBar = requireActivity().getActionBar();
            actionBar.setTitle("Kamon charm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
