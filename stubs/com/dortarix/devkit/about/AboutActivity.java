/*
 * Stand-in for the about screen of the maker's own library (com.dortarix.devkit), which is not
 * available here: a small working replacement with only the members BLE Trigger calls.
 */
package com.dortarix.devkit.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView icon = new ImageView(this);
		icon.setImageResource(intent.getIntExtra("icon", 0));
		layout.addView(icon);
		addText(layout, getApplicationInfo().loadLabel(getPackageManager()));
		addText(layout, "Version " + intent.getStringExtra("version")
				+ (intent.getBooleanExtra("release", false) ? "" : " (not a release)"));
		String asset = intent.getStringExtra("attributions");
		if (asset != null) {
			try (InputStream in = getAssets().open(asset)) {
				addText(layout, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			} catch (IOException e) {
				addText(layout, e.toString());
			}
		}
		setContentView(layout);
	}

	private void addText(LinearLayout layout, CharSequence text) {
		TextView view = new TextView(this);
		view.setText(text);
		layout.addView(view);
	}

	public static class Builder {
		private final Context context;
		private final Intent intent;

		public Builder(Context context) {
			this.context = context;
			intent = new Intent(context, AboutActivity.class);
		}

		public Builder setIcon(int icon) {
			intent.putExtra("icon", icon);
			return this;
		}

		public Builder setIsRelease(boolean isRelease) {
			intent.putExtra("release", isRelease);
			return this;
		}

		public Builder setVersionName(String versionName) {
			intent.putExtra("version", versionName);
			return this;
		}

		public Builder setAttributionsAsset(String asset) {
			intent.putExtra("attributions", asset);
			return this;
		}

		/** Tags the maker's web links, which this stand-in doesn't show. */
		public Builder setUtmSource(String utmSource) {
			return this;
		}

		public void show() {
			context.startActivity(intent);
		}
	}
}
