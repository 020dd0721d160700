/*
 * Shows the delivery-note document from a URL in a WebView, but only once loadURL is called.
 * DetailActivity calls it when the document tab is selected, and onViewCreated calls it itself
 * after re-creation. loadURL needs onCreate and onViewCreated to have run first, since it reads
 * the flag and the views they set. While loading it shows the host DetailActivity's progress bar
 * and hides it when the page finishes. If the URL returns a download rather than a page, the
 * download listener reloads it through an online viewer or as an image page, depending on the file
 * name.
 */
package com.brimevia.easytrack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DocumentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DocumentFragment extends Fragment {
    private static final String URL = "param1";
    private static final String BL_EXT = "param2";

    private WebView mWebview;
    private TextView mLienBl;
    private long mID;

    private String mUrl;

    /**
     * True only when the BL_EXT argument is exactly "true"; "True" or "1" give false.
     */
    private Boolean mBlExt;

    public DocumentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url URL of the document.
     * @param blExt "true" to show the external link.
     * @return A new instance of fragment DocumentFragment.
     */
    public static DocumentFragment newInstance(String url, String blExt) {
        DocumentFragment fragment = new DocumentFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putString(BL_EXT, blExt);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(URL);
            if (getArguments().getString(BL_EXT).equals("true"))
                mBlExt = true;
            else
                mBlExt = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_document, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mWebview = view.findViewById(R.id.webview);
        mLienBl = view.findViewById(R.id.lien_bl_ext);
        LinearLayout linearLayout = view.findViewById(R.id.layout_webview);
        // Asks the ancestors of this layout not to intercept touch events, leaving gestures to the
        // WebView inside it.
        linearLayout.requestDisallowInterceptTouchEvent(true);

        // A non-null state means the fragment is being re-created, so the document loads at once
        // instead of waiting for a tab selection.
        if (savedInstanceState != null) {
            loadURL();
        }
    }

    public void onClickBlExt(View view) {
        Uri uri = Uri.parse(mUrl);
        Intent goToReference = new Intent(Intent.ACTION_VIEW, uri);
        // Nothing happens when no installed app can view the URI.
        if (goToReference.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(goToReference);
        }
    }

    /**
     * Must be called after onViewCreated, because it uses the web view and the link view set
     * there.
     */
    public void loadURL() {
        if (mBlExt)
            mLienBl.setVisibility(View.VISIBLE);

        // Without a network a toast appears, and neither the web view nor the progress bar
        // changes.
        if (Function.isNetworkAvailable(getActivity().getApplication())) {
            mWebview.setVisibility(View.VISIBLE);

            // Settings the WebView
            WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            mWebview.setWebChromeClient(new WebChromeClient());

            // Extracting the file name from the server
            mWebview.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    String nomFichier = null;
                    boolean pdfOrTif = false;
                    String extension = null;
                    // Takes the quoted name from the Content-Disposition header, e.g. attachment;
                    // filename="scan.pdf" gives scan.pdf; an unquoted filename=scan.pdf does not
                    // match and falls to the final else, which uses the viewer.
                    Matcher matcher = Pattern.compile("filename=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(contentDisposition);
                    if (matcher.find()) {
                        if (matcher.group(1) != null) {
                            nomFichier = matcher.group(1);
                            Pattern separeurPointPattern = Pattern.compile("\\.");
                            // The extension is the text after the last dot: "bl.v2.tif" gives
                            // "tif"; a name without a dot gives the whole name, which then counts
                            // as neither PDF nor TIF.
                            String[] tabNomFichier = separeurPointPattern.split(nomFichier);

                            // Check if it is a PDF
                            extension = tabNomFichier[tabNomFichier.length - 1];
                            // Case is ignored, so PDF, pdf and Tiff all select the online viewer,
                            // with the file URL encoded as a single query value.
                            pdfOrTif = (extension.toUpperCase().equals("PDF") || extension.toUpperCase().equals("TIF") || extension.toUpperCase().equals("TIFF"));
                            // If it is a PDF or a tif. The direct view doesn't work and needs a third-party
                            if (pdfOrTif)
                                mWebview.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
                            else {
                                // If the document is not a PDF or a tif
                                String html = "<html><body><image src='" +
                                        url.replace("'", "&#39;") +
                                        "'></image></body></html>";
                                // Other files are wrapped in an HTML page that uses the URL as an
                                // image source; single quotes are escaped to &#39; so the URL
                                // cannot end the quoted attribute early.
                                mWebview.loadData(html, "text/html", "utf-8");
                            }
                        }
                    } else
                        mWebview.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
                }
            });

            mWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The null check covers a page that finishes loading after the fragment has
                    // left its activity.
                    DetailActivity detailActivity = (DetailActivity) getActivity();
                    if (detailActivity != null)
                        detailActivity.getmProgressBar().setVisibility(View.GONE);
                }

            });

            // The host must be DetailActivity for this cast; the bar is shown before the load
            // starts and hidden by onPageFinished above.
            DetailActivity detailActivity = (DetailActivity) getActivity();
            detailActivity.getmProgressBar().setVisibility(View.VISIBLE);
            mWebview.loadUrl(mUrl);
        } else {
            Toast.makeText(getContext(), getResources().getText(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }
}
