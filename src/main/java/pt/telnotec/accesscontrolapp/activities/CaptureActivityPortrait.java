/*
 * Portrait barcode capture screen built on the scanner library's CaptureActivity. After the parent
 * sets up the scanner, onCreate lays two buttons over its content, a close icon at the top right
 * and a labelled close button at the bottom centre, and both simply finish the activity.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import pt.telnotec.accesscontrolapp.R;

public class CaptureActivityPortrait extends CaptureActivity {
    /**
     * Format names as plain strings in a read-only view; add or remove calls throw
     * UnsupportedOperationException.
     */
    public static final Collection<String> BARCODE_FORMATS =
            Collections.unmodifiableCollection(Arrays.asList(
                    "UPC_E",
                    "EAN_8",
                    "EAN_13",
                    "CODE_39", "CODE_93", "CODE_128",
                    "ITF",
                    "RSS_14",
                    "RSS_EXPANDED",
                    "QR_CODE",
                    "DATA_MATRIX"));


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called first so the scanner views already exist; addContentView then places each button
        // above them rather than replacing them.
        super.onCreate(savedInstanceState);


        Button buttonX = new Button(this);
        FrameLayout.LayoutParams paramsX = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsX.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        paramsX.topMargin = this.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        // Puts the icon in the top right corner, inset by activity_vertical_margin from both the
        // top and the right edge.
        paramsX.gravity = Gravity.RIGHT | Gravity.TOP;
        buttonX.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        this.addContentView(buttonX, paramsX);
        buttonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureActivityPortrait.this.finish();
            }
        });

        Button buttonClose = new Button(this);
        FrameLayout.LayoutParams paramsClose = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsClose.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.button_margin_bottom);
        // Centres the labelled button horizontally at the bottom, lifted by button_margin_bottom.
        paramsClose.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        buttonX.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        this.addContentView(buttonClose, paramsClose);
        buttonClose.setText(R.string.close_btn);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureActivityPortrait.this.finish();
            }
        });
    }
}
