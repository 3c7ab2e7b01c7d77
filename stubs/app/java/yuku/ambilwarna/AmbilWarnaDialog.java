// Stand-in for the AmbilWarna colour picker dialog: an AlertDialog with a colour preview and
// red/green/blue (and optionally alpha) sliders.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onOk(AmbilWarnaDialog dialog, int color);

        void onCancel(AmbilWarnaDialog dialog);
    }

    private final OnAmbilWarnaListener listener;
    private final AlertDialog dialog;
    private final View preview;
    private final SeekBar redBar;
    private final SeekBar greenBar;
    private final SeekBar blueBar;
    private final SeekBar alphaBar;   // null unless alpha is supported

    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, OnAmbilWarnaListener listener) {
        this.listener = listener;

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preview.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        // The colour is picked with plain red, green and blue sliders here, whereas the library
        // shows a hue strip and a saturation and value square. The chosen colour still reaches
        // onOk and onCancel through the same listener.
        redBar = addBar(context, layout, "Red", Color.red(color), barListener);
        greenBar = addBar(context, layout, "Green", Color.green(color), barListener);
        blueBar = addBar(context, layout, "Blue", Color.blue(color), barListener);
        if (supportsAlpha) {
            alphaBar = addBar(context, layout, "Alpha", Color.alpha(color), barListener);
        } else {
            alphaBar = null;
        }
        preview.setBackgroundColor(getColor());

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Back key or a touch outside the dialog.
                        AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    private int getColor() {
        int alpha = alphaBar != null ? alphaBar.getProgress() : 255;
        return Color.argb(alpha, redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
    }

    private static SeekBar addBar(Context context, LinearLayout layout, String label, int value,
                                  SeekBar.OnSeekBarChangeListener barListener) {
        TextView text = new TextView(context);
        text.setText(label);
        layout.addView(text);

        SeekBar bar = new SeekBar(context);
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(barListener);
        layout.addView(bar);
        return bar;
    }
}
