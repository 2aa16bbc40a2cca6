package com.telvenor.ic.base.util;

import android.widget.ImageView;

import com.telvenor.ic.base.R;

/**
 * Row icons of the SOS methods.
 */
public class TreatmentImageHelper {

    /**
     * Sets the icon for the method type: pianfang, yaoshan or treatment. The id does not change
     * the icon.
     */
    public void setIconBackground(ImageView imageView, String type, String id) {
        // Any other type, including null, leaves the background as it was, so a reused view keeps
        // its previous icon.
        if ("pianfang".equals(type)) {
            imageView.setBackgroundResource(R.drawable.cell_icon_pianfang);
        } else if ("yaoshan".equals(type)) {
            imageView.setBackgroundResource(R.drawable.cell_icon_shicai);
        } else if ("treatment".equals(type)) {
            imageView.setBackgroundResource(R.drawable.cell_icon_match);
        }
    }
}
