package net.obdefen.myojiSengokuEn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;

import java.io.IOException;

/**
 * The samurai charm made after its purchase was consumed: the design with the chosen warlord, or
 * the famous visitor, above the surname. Saving, the history row and the screen are the name
 * charm's.
 */
public class SengokuOmamoriCreatedFragment extends MyojiOmamoriCreatedFragment {
    private static final String ARG_BUSHO_ID = "bushoId";
    private static final String ARG_COME_FAMOUS_ID = "comeFamousId";

    private int bushoId = 1;
    int comeFamousId = 0;

    public SengokuOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before the charm is drawn in super.onCreate
        bushoId = requireArguments().getInt(ARG_BUSHO_ID);
        comeFamousId = requireArguments().getInt(ARG_COME_FAMOUS_ID);
        super.onCreate(savedInstanceState);
    }

    // The design of the preview, the warlord (or famous visitor) in its upper half and the surname
    // below
    @Override
    Bitmap drawOmamori() throws IOException {
        Bitmap bitmap = openBitmap("sengoku_omamori/sengoku_img_" + String.format("%02d", omamoriId) + "_preview.png");
        String path = "sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png";
        if (comeFamousId != 0) {
            path = "comeFamous/" + MyojiSengokuData.getInstance(requireActivity(), getResources().getAssets()).getComeFamous(comeFamousId).get("image");
        }
        Bitmap busho = openBitmap(path);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Scaled to fit a box half as wide as the design, keeping its shape
        float scale = Math.min(width / 2f / busho.getWidth(), height * 0.4f / busho.getHeight());
        float left = (width - busho.getWidth() * scale) / 2;
        float top = height * 0.1f;
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(busho, null, new RectF(left, top, left + busho.getWidth() * scale, top + busho.getHeight() * scale), null);
        drawMyoji(canvas, width, height * 0.75f);
        return bitmap;
    }

    @Override
    String getTitle() {
        return "Samurai charm";
    }
}
