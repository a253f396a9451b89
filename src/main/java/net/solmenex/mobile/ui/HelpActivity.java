/*
 * Sets the help layout in create() and loads the address in Constants.helpUrl into that layout's
 * web view.
 */
package net.solmenex.mobile.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.taldemex.R;

import net.solmenex.mobile.utils.Constants;

/**
 * Shows the FAQ page in a web view.
 */
public class HelpActivity extends BaseForm {

	@Override
	public void create(Bundle savedInstanceState) {
		setContentView(R.layout.activity_help);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(Constants.helpUrl);
	}
}
