/*
 * A promotion screen that renders several HTML string resources into text views and puts the end
 * date from the launching intent into the subtitle. Taps open a help page, show a details message
 * box, start ticket buying or close the screen. Links inside the second description are rebuilt so
 * they open in WebViewActivity rather than going to the default handler. The banner animates only
 * between onResume and onPause, and the back key is ignored, so the close button is the way out.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.SyvaVexBanner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

public class PromotionActivity extends Activity {
    /**
     * Intent extra key for the end date text. onCreate replaces every ##DATE## in the subtitle
     * resource with it, and String.replace throws on a null replacement, so the launcher must
     * supply this extra.
     */
    public static final String INTENT_PARAM_END_DATE = "end_date";

    private TextView title;
    private TextView subtitle;
    private TextView description1;
    private TextView description2;
    private SyvaVexBanner syvaVexBanner;
    private ImageButton promoButton;
    private TextView details;
    private Button noThanks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.promotion_activity);

        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        description1 = (TextView) findViewById(R.id.description1);
        description2 = (TextView) findViewById(R.id.description2);
        syvaVexBanner = (SyvaVexBanner) findViewById(R.id.syvaVexBanner);
        promoButton = (ImageButton) findViewById(R.id.promoBanner);
        details = (TextView) findViewById(R.id.details);
        noThanks = (Button) findViewById(R.id.close);

        Spanned html = Html.fromHtml(getString(R.string.promo_title));
        title.setText(html);

        String text = getString(R.string.promo_subtitle);
        html = Html.fromHtml(text.replace("##DATE##", getIntent().getStringExtra(INTENT_PARAM_END_DATE)));
        subtitle.setText(html);

        html = Html.fromHtml(getString(R.string.promo_description_1));
        description1.setText(html);
        description1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PromotionActivity.this, WebViewActivity.class);
                i.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
                startActivity(i);
            }
        });
        resetDescriptionText();

        html = Html.fromHtml(getString(R.string.promo_details));
        details.setText(html);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBox.show(PromotionActivity.this, null, R.string.promo_details_description);
            }
        });

        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainHallActivity.buyTickets(PromotionActivity.this);
            }
        });

        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Replaces URL spans so that links open inside WebViewActivity
    private void resetDescriptionText() {
        // The builder starts from the plain text, so it has no spans. Each span of the parsed HTML
        // is then copied back with the same start, end and flags, and only URLSpan is swapped for
        // MyURLSpan. Other styles such as bold are reused as they are.
        Spanned html = Html.fromHtml(getString(R.string.promo_description_2));
        SpannableStringBuilder builder = new SpannableStringBuilder(html.toString());
        CharacterStyle[] spans = html.getSpans(0, html.length(), CharacterStyle.class);
        for (int i = 0; i < spans.length; i++) {
            CharacterStyle span = spans[i];
            CharacterStyle newSpan = span;
            if (span instanceof URLSpan) {
                String url = ((URLSpan) span).getURL();
                newSpan = new MyURLSpan(url);
            }
            builder.setSpan(newSpan, html.getSpanStart(span), html.getSpanEnd(span), html.getSpanFlags(span));
        }
        description2.setText(builder);
        // LinkMovementMethod is what sends a tap on a span to its onClick. Without it the
        // MyURLSpan links would not react.
        description2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the banner animation while the screen is hidden; onResume starts it again.
        syvaVexBanner.stopAnimating();
    }

    @Override
    protected void onResume() {
        super.onResume();
        syvaVexBanner.startAnimating();
        // Rebuilds the second description each time the screen returns to the foreground, in
        // addition to the call in onCreate.
        resetDescriptionText();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Clickable span that keeps the original link target and opens it in WebViewActivity through
     * the url extra, so link taps stay inside the app.
     */
    private class MyURLSpan extends ClickableSpan {
        private String url;

        public MyURLSpan(String url) {
            this.url = url;
        }
        @Override
        public void onClick(View widget) {
            Log.d("on click MyURLSpan");
            Intent i = new Intent(PromotionActivity.this, WebViewActivity.class);
            i.putExtra("url", url);
            startActivity(i);
        }
    }
}
