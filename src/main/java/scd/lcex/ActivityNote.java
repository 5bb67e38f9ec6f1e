/*
 * Shows a text file from the app's assets, named by the ASSETS_FILENAME intent extra, below a
 * header whose link text opens a forum thread in the browser. onCreate builds the header with
 * setLink, which wraps the link text in a ClickableSpan, and then fills the content view from
 * readAssetsFile.
 */
package scd.lcex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ActivityNote extends Activity {

	// ------------------------------------------------------------- READ FILE //
	
	public String readAssetsFile(String aAssetsFilename) {
		// Stays empty when anything fails, so the caller always gets a non-null string.
		String result = "";
		try {
			InputStream inputStream = ActivityNote.this.getAssets().open(aAssetsFilename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream and blocks rather than return 0 for a non-empty
			// buffer, so the loop stops only at the end of the asset.
			while ((len = inputStream.read(buffer)) > 0) {
				bytes.write(buffer, 0, len);
			}
			inputStream.close();
			// Decoded once, with the platform default charset, so no character is split.
			result = bytes.toString();
		} catch (Exception e) {
			// not interested in this exception
		}
		// Empty if the name was null, the asset was missing or a read failed, since every
		// exception is caught above.
		return result;
	}
	
	// --------------------------------------------------------------- SET LINK //
	
	public Spannable setLink(String aText, String aLink, ClickableSpan aClickSpan) {
		Spannable result = SpannableStringBuilder.valueOf(aText);
		int aLength = aLink.length();
		int aStartPos = -1;
		// Each search starts one past the previous match, so overlapping occurrences are found;
		// e.g. link "aa" in "aaaa" matches at 0, 1 and 2.
		while ((aStartPos = aText.indexOf(aLink, aStartPos + 1)) >= 0) {
			// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
			result.setSpan(aClickSpan, aStartPos, aStartPos + aLength, 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}
	
	// --------------------------------------------------------------- ON CREATE //
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView adds content, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_note);
        // Join thread
        TextView header = (TextView) findViewById(R.id.note_header);
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpans, so the
        // link would not react.
        header.setMovementMethod(LinkMovementMethod.getInstance());
        header.setText(setLink(getResources().getString(R.string.join_the_discussion),
        		"xda-developers.com", new ClickableSpan() {
        	@Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW); 
                // BROWSABLE together with ACTION_VIEW lets a web browser handle the thread
                // address.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://forum.xda-developers.com/showthread.php?t=1688531"));
                startActivity(intent);
            }
        }));
        // Get filename
        TextView content = (TextView) findViewById(R.id.note_content);
        // A missing extra gives null, which readAssetsFile turns into empty content.
        String mFilename = getIntent().getStringExtra("ASSETS_FILENAME");
        String mText = readAssetsFile(mFilename);
        content.setText(mText);
    }

}
