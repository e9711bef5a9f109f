/*
 * Shows a help page from a bundled HTML asset in a WebView and turns the page's links into app
 * navigation. onCreate copies the surname kanji and kamon id from the fragment arguments into
 * fields. The WebViewClient built in onCreateView reads those fields when a link is tapped. A
 * tapped URL containing "omamori.html" replaces this fragment with KamonOmamoriSelectFragment,
 * passing both values on. Every other URL is swallowed, so the WebView stays on the help page.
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

public class HowToUseOmamoriFragment extends Fragment {

    /**
     * Only ever cleared in onDetach; nothing in this class assigns it.
     */
    private OnFragmentInteractionListener mListener;

    private static final String ARG_KAMON_ID = "kamonId";
    private static final String ARG_MYOJI_KANJI = "myojiKanji";

    /**
     * Both fields start as "" so that the bundle built on a link tap never carries null when an
     * argument was absent.
     */
    String kamonId = "";
    String myojiKanji = "";

    public HowToUseOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only a non-null value overwrites the "" default, so a missing key is forwarded to
            // the next fragment as "".
            if (getArguments().getString(ARG_KAMON_ID)!=null)
                kamonId = getArguments().getString(ARG_KAMON_ID);

            if (getArguments().getString(ARG_MYOJI_KANJI)!=null)
                myojiKanji= getArguments().getString(ARG_MYOJI_KANJI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.howtouse_omamori, container, false);
        WebView howToUseWebView = (WebView)view.findViewById(R.id.howToUseWebView);
        howToUseWebView.loadUrl("file:///android_asset/html/howToUseOmamori.html");
        howToUseWebView.getSettings().setJavaScriptEnabled(true);
        // The client is a non-static inner object, so it reads kamonId and myojiKanji at tap time
        // rather than copying them here.
        howToUseWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is consumed without navigating.
                if (url == null) return true;
                // The match is a case-sensitive substring test. A URL ending in "x_omamori.html"
                // matches, but one ending in "Omamori.html" does not.
                if (url.contains("omamori.html")) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();
                    // These key strings equal ARG_MYOJI_KANJI and ARG_KAMON_ID above.
                    bundle.putString("myojiKanji", myojiKanji);
                    bundle.putString("kamonId", kamonId);
                    KamonOmamoriSelectFragment k = new KamonOmamoriSelectFragment();
                    k.setArguments(bundle);
                    // Swaps the fragment inside R.id.container. The back-stack entry added next
                    // lets Back return to this help page.
                    ft.replace(R.id.container, k);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                // Returning true for every URL, matched or not, keeps the WebView from loading any
                // link target itself.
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
            // getActionBar is the platform action bar and can be null. The resulting exception is
            // caught, printed, and the title is left unchanged.
            requireActivity().getActionBar().setTitle("About Kamon Charm");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
