package app.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.utils.ColorUtils;
import app.utils.FileStorage;

import edu.virginia.membership.R;

/**
 * Shows one tutorial page from the app's tutorial directory in a WebView, with a spinner until it
 * loads.
 */
public class WalkthroughItemFragment extends Fragment
{
	WebView webView;
	private ProgressBar progressBar;

	/**
	 * fileName names a page in the tutorial directory. It is kept in the arguments so it
	 * survives recreation.
	 */
	public static WalkthroughItemFragment newInstance(String fileName) {
		WalkthroughItemFragment fragment = new WalkthroughItemFragment();
		Bundle args = new Bundle();
		args.putString("url", fileName);
		fragment.setArguments(args);
		return fragment;
	}

	private void showContent()
	{
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_walkthrough_item, container, false);

		if (webView == null)
		{
			webView = view.findViewById(R.id.walkthrough_item_webview);

			progressBar = view.findViewById(R.id.walkthrough_loading);
			progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getInactiveColor(), PorterDuff.Mode.SRC_IN);

			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					// The WebView becomes visible only after the page has finished loading.
					showContent();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// If this is a web URL, return false, letting the web page load inside the webview.
					if (URLUtil.isNetworkUrl(url))
					{
						return false;
					}

					// If the url is something weird, catch any URI errors and just ignore the request.
					try
					{
						// Not a network URL. Let the system handle it.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);

						// Yes, we handled it
						return true;
					}
					catch (Exception ex)
					{
						// We didn't handle it
						return false;
					}
				}
			});
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);

			String fileName = getArguments().getString("url");

			webView.loadUrl(String.format("file:///%s/%s/%s", FileStorage.getAppDirectory(getActivity()).getPath(), "/tutorial/", fileName));
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The next onCreateView inflates a new WebView, which must be set up and loaded again
		webView = null;
	}
}
