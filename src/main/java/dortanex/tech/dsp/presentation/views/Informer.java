/*
 * ConstraintLayout with an "Ad by" label and a toggle button. bind hides the informer entirely
 * when the cabinet name is empty. Otherwise it fills the label, starts it invisible and makes it
 * open the publisher URL. Each press of the button swaps the button's background and tag and
 * toggles an AnimatedAdView built on the label.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.AnimatedAdView;

public class Informer extends ConstraintLayout {
    public Informer(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.informer_layout, this, true);
    }

    public void bind(final Context context, final AdConfig adConfig) {
        // cabinetName must be non-null. An empty name hides informer_layout and wires no
        // listeners.
        if(adConfig.cabinetName.isEmpty()) {
            findViewById(R.id.informer_layout).setVisibility(View.GONE);
        } else {
            TextView informerText = findViewById(R.id.infromer_text);
            informerText.setText("Ad by " + adConfig.cabinetName);
            // The label starts invisible even though its text is set.
            informerText.setVisibility(View.INVISIBLE);
            informerText.setOnClickListener(view -> {
                Uri linkUri = Uri.parse(adConfig.publisherUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, linkUri);
                context.startActivity(i);
            });
            Button btnActionAnimated = findViewById(R.id.informer_button);
            // One AnimatedAdView is made per bind and captured by the button's listener, so
            // calling bind again replaces both.
            AnimatedAdView animatedAdView = new AnimatedAdView(informerText, context, false);
            btnActionAnimated.setOnClickListener((v) -> {
                // Any tag other than "inactive", including null, takes the else branch. From an
                // untagged start, the first press shows the active drawable and sets the tag to
                // "inactive"; the second press shows the inactive drawable and sets it to
                // "active".
                if ("inactive".equals(btnActionAnimated.getTag())) {
                    btnActionAnimated.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_action_informer_inactive));
                    btnActionAnimated.setTag("active");
                } else {
                    btnActionAnimated.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_action_informer_active));
                    btnActionAnimated.setTag("inactive");
                }
                animatedAdView.toggle();
            });

        }
    }

    public Informer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Informer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
}
