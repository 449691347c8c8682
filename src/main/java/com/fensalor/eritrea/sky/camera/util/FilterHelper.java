/*
 * Builds an AlertDialog that lists five effect names. When one is picked, it creates the matching
 * GPUImage filter and passes it to the caller's listener. The positions in FILTER_NAMES and the
 * cases in createFilter match by index, so renaming, reordering or adding an entry needs the
 * matching case changed too.
 */
package com.fensalor.eritrea.sky.camera.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.sky.camera.pro.skycamerapro.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;

/**
 * The camera screen's dialog of plain GPUImage effect filters.
 */
public class FilterHelper {

    /**
     * The position in this array is the index createFilter receives. Position 0, Normal, has no
     * case of its own and falls to the default.
     */
    private static final String[] FILTER_NAMES = {"Normal", "Grayscale", "Sepia", "Invert", "Sketch"};

    public interface FilterSelectListener {
        /**
         * Gets a newly constructed filter on each pick, never one shared with an earlier pick.
         */
        void onFilterSelected(GPUImageFilter filter);
    }

    /**
     * The filter the preview is drawn with.
     */
    public static class FilterSession {
        private final GPUImageFilter filter;

        public FilterSession(GPUImageFilter filter) {
            this.filter = filter;
        }
    }

    /**
     * Lists the effects by name; a pick hands a new filter of that effect to the listener.
     */
    public static void showFilterDialog(Context context, final FilterSelectListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.filters)
                .setItems(FILTER_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the tapped row in FILTER_NAMES. A tap on an
                        // item also dismisses the dialog.
                        listener.onFilterSelected(createFilter(which));
                    }
                })
                .show();
    }

    private static GPUImageFilter createFilter(int index) {
        switch (index) {
            case 1:
                return new GPUImageGrayscaleFilter();
            case 2:
                return new GPUImageSepiaToneFilter();
            case 3:
                return new GPUImageColorInvertFilter();
            case 4:
                return new GPUImageSketchFilter();
            default:
                // A plain GPUImageFilter draws its input unchanged, so Normal and any index
                // outside 1 to 4 give no effect.
                return new GPUImageFilter();
        }
    }
}
