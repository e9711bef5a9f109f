/*
 * Same help-page pattern as the kamon variant, but for the samurai charm. It loads a different
 * bundled HTML page into a WebView. It forwards the surname kanji and an int id to
 * SengokuOmamoriSelectFragment when a tapped URL contains "omamori.html". Fields are filled from
 * the arguments in onCreate and read by the WebViewClient at tap time. onActivityCreated sets the
 * action-bar title.
 */
package net.obdefen.myojiSengokuEn;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class HowToUseSengokuOmamoriFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_COME_FAMOUS_ID = "comeFamousId";

    String myojiKanji = "";
    /**
     * Defaults to 0 when no id was passed. That 0 is then forwarded as is.
     */
    int comeFamousId = 0;

    public HowToUseSengokuOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getString(ARG_MYOJI_KANJI)!=null)
                myojiKanji= getArguments().getString(ARG_MYOJI_KANJI);
            // get() tests whether the key is present with any value type. getInt then returns 0 if
            // the stored value is not an int, so comeFamousId is 0 in either failure case.
            if (getArguments().get(ARG_COME_FAMOUS_ID)!=null)
                comeFamousId= getArguments().getInt(ARG_COME_FAMOUS_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.howtouse_sengoku_omamori, container, false);
        WebView howToUseWebView = (WebView)view.findViewById(R.id.howToUseWebView);
        howToUseWebView.loadUrl("file:///android_asset/html/howToUseSengokuOmamori.html");
        howToUseWebView.getSettings().setJavaScriptEnabled(true);
        howToUseWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return true;
                // Case-sensitive substring match, so any URL containing "omamori.html" triggers
                // the switch; all taps are still consumed at the return below.
                if (url.contains("omamori.html")) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("myojiKanji", myojiKanji);
                    // Passed as an int, so the receiving fragment must read it with getInt under
                    // the same key.
                    bundle.putInt("comeFamousId", comeFamousId);
                    SengokuOmamoriSelectFragment k = new SengokuOmamoriSelectFragment();
                    k.setArguments(bundle);
                    // The back-stack entry lets Back return from the selection fragment to this
                    // help page.
                    ft.replace(R.id.container, k);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                return true;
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // If the platform action bar is null, the exception is caught and printed, and the
            // title stays as it was.
            requireActivity().getActionBar().setTitle("About Samurai Charm");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
