package net.obdefen.myojiSengokuEn;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The name charm made after its purchase was consumed: the design with the surname in the charm
 * font is saved under the app's files with its history row, shown, and can be copied to the photo
 * album. SengokuOmamoriCreatedFragment draws the samurai charm the same way.
 */
public class MyojiOmamoriCreatedFragment extends Fragment {
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_OMAMORI_ID = "omamoriId";
    private static final String ARG_IMAGE_NAME = "imageName";

    String myojiKanji = "";
    int omamoriId;
    // The made charm's file in getFilesDir(), null until it is saved
    String imageName;
    Typeface tKaisho;

    public MyojiOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (requireArguments().getString(ARG_MYOJI_KANJI) != null) {
            myojiKanji = requireArguments().getString(ARG_MYOJI_KANJI);
        }
        omamoriId = requireArguments().getInt(ARG_OMAMORI_ID);
        tKaisho = Typeface.createFromAsset(requireActivity().getAssets(), "TKaisho-GT01.ttc");

        // The file name is kept in the arguments, which a restored fragment gets back, so each
        // purchase makes one charm and one history row.
        imageName = requireArguments().getString(ARG_IMAGE_NAME);
        if (imageName == null) {
            createOmamori();
        }
    }

    /**
     * Draws the charm, saves it as <milliseconds>.png and adds its history row (date in seconds).
     * A failure is only logged and leaves imageName null.
     */
    void createOmamori() {
        long now = System.currentTimeMillis();
        String name = now + ".png";
        try {
            Bitmap bitmap = drawOmamori();
            FileOutputStream fileOutputStream = requireActivity().openFileOutput(name, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            SqliteUserData.getInstance(requireActivity(), getResources().getAssets()).insertOmamoriHistory(now / 1000, myojiKanji, name);
            imageName = name;
            requireArguments().putString(ARG_IMAGE_NAME, imageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The design of the preview with the surname across its middle
    Bitmap drawOmamori() throws IOException {
        Bitmap bitmap = openBitmap("myoji_omamori/myoji_img_" + String.format("%02d", omamoriId) + "_preview.png");
        drawMyoji(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight() / 2f);
        return bitmap;
    }

    // An asset picture as a bitmap that can be drawn on
    Bitmap openBitmap(String path) throws IOException {
        InputStream stream = getResources().getAssets().open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    // The surname in the charm font, centred on y and made smaller, as FontFitTextView does, when
    // it is wider than nine tenths of the picture
    void drawMyoji(Canvas canvas, int width, float y) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(tKaisho);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(width / 4f);
        float textWidth = paint.measureText(myojiKanji);
        if (textWidth > width * 0.9f) {
            paint.setTextSize(paint.getTextSize() * width * 0.9f / textWidth);
        }
        canvas.drawText(myojiKanji, width / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omamori_created, container, false);

        ImageView omamoriImageView = (ImageView) view.findViewById(R.id.omamoriImageView);
        try {
            InputStream stream = requireActivity().openFileInput(imageName);
            omamoriImageView.setImageBitmap(BitmapFactory.decodeStream(stream));
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same save as a row of the creation history
        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OmamoriHistoryFragment.saveImage(requireActivity(), imageName)) {
                    new AlertDialog.Builder(requireActivity())
                            .setTitle("A charm image saved to Photo Album.")
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    new AlertDialog.Builder(requireActivity())
                            .setTitle("Information")
                            .setMessage("Could not save charm image.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            ActionBar actionBar = requireActivity().getActionBar();
            actionBar.setTitle(getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String getTitle() {
        return "Name charm";
    }
}
