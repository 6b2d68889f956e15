/*
 * Tests DICOMFile against two small two-frame images that the test writes itself. The write helper
 * builds each file with PixelMed in a temporary folder: one is unsigned MONOCHROME2, the other
 * signed, MONOCHROME1 and padded. Each test opens fresh files, then checks the descriptive
 * getters, the rescale values, attribute lookup, the raw frames, and windowing. The expected
 * windowed samples are worked out by hand from PIXELS.
 */
package br.sytarex.jeffcfbr.dicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SignedShortAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class DICOMFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Stored pixels of a 3 x 2 image, row by row, frame 0 then frame 1; the rescale is 2 * stored - 10.
    private static final short[] PIXELS = {5, 20, 200, -5, -7, 70, 6, 21, 201, -4, 100, 71};

    // The DICOM linear window with center 128 and width 256 maps the rescaled x to
    // ((x - 127.5) / 255 + 0.5) * 255 = x, 0 at or below 0 and 255 above 255.
    // MONOCHROME1 gives 255 minus that, and the pad value -7 gives 0.
    private static final int[][] UNSIGNED_WINDOWED = {{0, 30, 255, 255, 255, 130}, {2, 32, 255, 255, 190, 132}};
    /**
     * Worked examples for the signed file: stored 20 rescales to 30 and inverts to 225. Stored 200
     * rescales to 390, clips to 255 and inverts to 0. Stored -5 rescales to -20, clips to 0 and
     * inverts to 255. In the unsigned table, -5 and -7 are read as large unsigned values, so they
     * give 255.
     */
    private static final int[][] SIGNED_WINDOWED = {{255, 225, 0, 255, 0, 125}, {253, 223, 0, 255, 65, 123}};

    @Test
    public void opensFileOrThrowsWithCause() throws Exception {
        // A well-formed file must open and expose its pixel data. A missing path and a plain text
        // file must both fail with a RuntimeException whose cause is an IOException.
        assertNotNull(new DICOMFile(write(false)).getAttributesList().get(TagFromName.PixelData));
        File text = folder.newFile();
        Files.writeString(text.toPath(), "not a DICOM file, only a few words of text ".repeat(8));
        for (String path : new String[]{text.getPath() + ".missing", text.getPath()}) {
            try {
                new DICOMFile(path);
                fail(path);
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof IOException);
            }
        }
    }

    @Test
    public void describesImage() throws Exception {
        DICOMFile unsigned = new DICOMFile(write(false));
        // The unsigned file is written without the signed, MONOCHROME1 or padding settings, so all
        // three flags must be false.
        assertFalse(unsigned.isSigned() || unsigned.isInverted() || unsigned.isPadded());
        DICOMFile signed = new DICOMFile(write(true));
        assertTrue(signed.isSigned() && signed.isInverted() && signed.isPadded());
        assertEquals(-7, signed.getPadValue());
        assertEquals(new Dimension(3, 2), signed.getDimension());
    }

    @Test
    public void rescaleTakesFirstValue() throws Exception {
        DICOMFile file = new DICOMFile(write(false));
        // The slope attribute holds the two values 2 and 3, and only the first may be used.
        assertEquals(2.0, file.getRescaleSlope(), 0);
        assertEquals(-10.0, file.getRescaleIntercept(), 0);
        // Without the attributes the slope is 1 and the intercept 0.
        String path = write(false);
        AttributeList list = new AttributeList();
        list.read(path);
        list.remove(TagFromName.RescaleSlope);
        list.remove(TagFromName.RescaleIntercept);
        // The file is rewritten in place so that it lacks only the two rescale attributes and
        // keeps every other attribute.
        list.write(path, TransferSyntax.ExplicitVRLittleEndian, true, true);
        file = new DICOMFile(path);
        assertEquals(1.0, file.getRescaleSlope(), 0);
        assertEquals(0.0, file.getRescaleIntercept(), 0);
    }

    @Test
    public void readsAttributes() throws Exception {
        DICOMFile file = new DICOMFile(write(false));
        assertNotNull(file.getAttributesList().get(TagFromName.Modality));
        assertArrayEquals(new String[]{"Doe^Jane"}, file.getAttribute(TagFromName.PatientName));
        // An attribute the file does not contain must give null, not an empty array.
        assertNull(file.getAttribute(TagFromName.StudyDescription));
    }

    @Test
    public void givesEachFrameAsStored() throws Exception {
        DICOMFile file = new DICOMFile(write(true));
        for (int frame = 0; frame < 2; frame++) {
            int[] samples = samples(file.getOriginalImage(frame));
            for (int i = 0; i < 6; i++)
                assertEquals(PIXELS[frame * 6 + i], (short) samples[i]);
        }
    }

    @Test
    public void windowsFrameWithFileSettings() throws Exception {
        DICOMFile unsigned = new DICOMFile(write(false));
        DICOMFile signed = new DICOMFile(write(true));
        for (int frame = 0; frame < 2; frame++) {
            assertArrayEquals(UNSIGNED_WINDOWED[frame], samples(unsigned.applyWLWW(frame, 128, 256)));
            assertArrayEquals(SIGNED_WINDOWED[frame], samples(signed.applyWLWW(frame, 128, 256)));
        }
    }

    @Test
    public void windowsRescaledArrayIndexedXY() {
        int[][] pixels = new int[3][2];
        for (int i = 0; i < 6; i++)
            pixels[i % 3][i / 3] = 2 * PIXELS[i] - 10;
        // 31 goes back to stored 20 (20.5 truncated), as 30 does.
        pixels[1][0] = 31;
        // The arguments repeat the signed file's settings (slope 2, intercept -10, pad -7, center
        // 128, width 256), so the output must equal that file's windowed frame 0.
        BufferedImage image = DICOMFile.applyWLWW(pixels, true, true, 2, -10, true, -7, 128, 256);
        assertArrayEquals(SIGNED_WINDOWED[0], samples(image));
    }

    private static int[] samples(BufferedImage image) {
        // Reads band 0 of the whole image row by row, in the same order as PIXELS and the expected
        // tables.
        return image.getRaster().getSamples(0, 0, image.getWidth(), image.getHeight(), 0, (int[]) null);
    }

    // Writes the two frames; the signed image is also MONOCHROME1 and padded.
    private String write(boolean signed) throws Exception {
        AttributeList list = new AttributeList();
        put(list, TagFromName.SOPClassUID, SOPClass.SecondaryCaptureImageStorage);
        put(list, TagFromName.SOPInstanceUID, "1.2.3.4");
        put(list, TagFromName.PatientName, "Doe^Jane");
        put(list, TagFromName.Modality, "OT");
        put(list, TagFromName.Rows, "2");
        put(list, TagFromName.Columns, "3");
        put(list, TagFromName.BitsAllocated, "16");
        put(list, TagFromName.PixelRepresentation, signed ? "1" : "0");
        put(list, TagFromName.PhotometricInterpretation, signed ? "MONOCHROME1" : "MONOCHROME2");
        put(list, TagFromName.NumberOfFrames, "2");
        // A second slope value is stored on purpose, so the test can check that only the first one
        // counts.
        put(list, TagFromName.RescaleSlope, "2", "3");
        put(list, TagFromName.RescaleIntercept, "-10");
        if (signed) {
            Attribute pad = new SignedShortAttribute(TagFromName.PixelPaddingValue);
            pad.addValue(-7);
            list.put(pad);
        }
        OtherWordAttribute pixelData = new OtherWordAttribute(TagFromName.PixelData);
        pixelData.setValues(PIXELS);
        list.put(pixelData);
        // Adds the file meta header with the transfer syntax that the following write uses, so the
        // file reads back as a DICOM file.
        FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
        File file = folder.newFile();
        list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
        return file.getPath();
    }

    private static void put(AttributeList list, AttributeTag tag, String... values) throws Exception {
        Attribute attribute = list.putNewAttribute(tag);
        for (String value : values)
            attribute.addValue(value);
    }
}
