/*
 * Loads a DICOM file's pixel data and attribute list when the object is built, then answers
 * questions about the image and produces windowed grayscale images. Pixel properties and frames
 * come from the pixelmed SourceImage, while rescale slope and intercept come from the attribute
 * list. The static variant takes already rescaled values, turns them back into stored values, and
 * then uses the same linear windowing call as the instance variant.
 */
package br.sytarex.jeffcfbr.dicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.display.SourceImage;
import com.pixelmed.display.WindowCenterAndWidth;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Defines a DICOM File with all utilities.
 * Wraps {@link com.pixelmed} capabilities.
 */
public class DICOMFile {
    /**
     * Path handed to both loaders, so the file is parsed twice: once for pixels and once for
     * attributes.
     */
    private String dicomFile = null;
    private AttributeList attribs = null;
    private SourceImage sourceImage = null;

    /**
     * Loads the image before the attributes; an IOException or DicomException from either becomes
     * a RuntimeException, so a bad path makes construction fail instead of leaving a field null.
     */
    public DICOMFile(String dicomFile) {
        this.dicomFile = dicomFile;
        try {
            checkInternalImage();
            checkAttributesList();
        } catch (IOException | DicomException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isSigned() {
        return sourceImage.isSigned();
    }

    public boolean isInverted() {
        return sourceImage.isInverted();
    }

    public boolean isPadded() {
        return sourceImage.isPadded();
    }

    public int getPadValue() {
        return sourceImage.getPadValue();
    }

    public double getRescaleSlope() {
        // Only the first value of the attribute is used; 1 where the file lacks it.
        return Attribute.getSingleDoubleValueOrDefault(getAttributesList(),
                TagFromName.RescaleSlope, 1.0);
    }

    /**
     * A missing intercept falls back to 0, which with the default slope of 1 leaves stored values
     * unchanged.
     */
    public double getRescaleIntercept() {
        return Attribute.getSingleDoubleValueOrDefault(getAttributesList(),
                TagFromName.RescaleIntercept, 0.0);
    }

    public Dimension getDimension() throws RuntimeException {
        return sourceImage.getDimension();
    }


    public AttributeList getAttributesList() throws RuntimeException {
        return attribs;
    }

    public String[] getAttribute(AttributeTag tag) throws RuntimeException {
        return Attribute.getStringValues(attribs, tag);
    }

    /*
     * Images
     */

    public BufferedImage getOriginalImage(int frame) throws RuntimeException {
        return sourceImage.getBufferedImage(frame);
    }

    /**
     * wl and ww are passed as the window center and width; signedness, inversion and padding come
     * from the source image, and rescale comes from the attributes.
     */
    public BufferedImage applyWLWW(int frame, int wl, int ww) {
        BufferedImage imagem = getOriginalImage(frame);
        return WindowCenterAndWidth.applyWindowCenterAndWidthLinear(
                imagem,
                wl,
                ww,
                sourceImage.isSigned(),
                sourceImage.isInverted(),
                getRescaleSlope(),
                getRescaleIntercept(),
                sourceImage.isPadded(),
                sourceImage.getPadValue()
        );
    }

    /**
     * imagePixels is indexed [x][y], so its length is the image width and imagePixels[0].length is
     * its height; an empty array throws when the first row is read.
     */
    public static BufferedImage applyWLWW(int[][] imagePixels,
                                          boolean isSigned,
                                          boolean isInverted,
                                          double rescaleSlope,
                                          double rescaleIntercept,
                                          boolean isPadded,
                                          int padValue,
                                          int wl,
                                          int ww) {

        BufferedImage image = new BufferedImage(imagePixels.length,
                imagePixels[0].length, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = image.getRaster();

        // Converts the rescaled values back to stored pixel values
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Undoes the rescale, truncating toward zero: with slope 2 and intercept -1024, a
                // value of 0 becomes (0 + 1024) / 2 = 512.
                raster.setPixel(x, y,
                        new int[]{
                                (int) ((imagePixels[x][y] - rescaleIntercept) / rescaleSlope)
                        });
            }
        }
        // The same slope and intercept are passed on, so windowing maps the stored values back to
        // the caller's rescaled values.
        return applyWLWW(image, isSigned, isInverted, rescaleSlope,
                rescaleIntercept, isPadded, padValue, wl, ww);
    }

    private static BufferedImage applyWLWW(BufferedImage image,
                                           boolean isSigned,
                                           boolean isInverted,
                                           double rescaleSlope,
                                           double rescaleIntercept,
                                           boolean isPadded,
                                           int padValue,
                                           int wl,
                                           int ww) {

        return WindowCenterAndWidth.applyWindowCenterAndWidthLinear(
                image,
                wl,
                ww,
                isSigned,
                isInverted,
                rescaleSlope,
                rescaleIntercept,
                isPadded,
                padValue
        );
    }

    /*
     * Initialization
     */

    private void checkAttributesList() throws IOException, DicomException {
        // Skips a second read if the list is already loaded.
        if (attribs != null)
            return;

        attribs = new AttributeList();
        attribs.read(dicomFile);
    }

    /**
     * Creates the SourceImage only once; later calls return early.
     */
    private synchronized void checkInternalImage() throws IOException, DicomException {
        if (sourceImage != null)
            return;

        sourceImage = new SourceImage(dicomFile);
    }
}
