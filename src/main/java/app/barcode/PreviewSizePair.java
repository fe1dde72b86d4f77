/*
 * Holds a preview size and an optional picture size, each copied into a Size. The preview size
 * must be non-null; a null picture size leaves getPictureSize returning null.
 */
package app.barcode;

import android.hardware.Camera;

import com.google.android.gms.common.images.Size;

class PreviewSizePair
{
    private Size previewSize;
    private Size pictureSize;

    public PreviewSizePair(Camera.Size previewSize, Camera.Size pictureSize)
    {
        this.previewSize = new Size(previewSize.width, previewSize.height);
        if (pictureSize != null) {
            this.pictureSize = new Size(pictureSize.width, pictureSize.height);
        }
    }

    public Size getPictureSize() {
        return this.pictureSize;
    }

    public Size getPreviewSize() {
        return this.previewSize;
    }
}
