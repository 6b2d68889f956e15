/*
 * Opens the DICOM file named by the first argument and prints its pixel size, rescale slope,
 * rescale intercept, patient name and modality. It then windows the chosen frame with the given
 * center and width and saves the result as a PNG image.
 */
import br.sytarex.jeffcfbr.dicom.DICOMFile;
import com.pixelmed.dicom.TagFromName;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Example: prints a DICOM file's facts and writes one frame, windowed, to a PNG.
 * Usage: WindowFrame <dicom file> <frame, from 0> <window center> <window width> <output.png>
 */
public class WindowFrame {
    public static void main(String[] args) throws IOException {
        // Exits with status 2 before any file is opened when the argument count is not exactly
        // five.
        if (args.length != 5) {
            System.err.println("usage: WindowFrame <dicom file> <frame> <window center> <window width> <output.png>");
            System.exit(2);
        }
        DICOMFile dicom = new DICOMFile(args[0]);
        Dimension size = dicom.getDimension();
        System.out.println("Dimension: " + size.width + " x " + size.height);
        System.out.println("Rescale slope: " + dicom.getRescaleSlope());
        System.out.println("Rescale intercept: " + dicom.getRescaleIntercept());
        // An absent attribute comes back as null, and Arrays.toString then prints "null" rather
        // than failing.
        System.out.println("Patient name: " + Arrays.toString(dicom.getAttribute(TagFromName.PatientName)));
        System.out.println("Modality: " + Arrays.toString(dicom.getAttribute(TagFromName.Modality)));

        // The three numbers are parsed only after the facts are printed, so a non-integer argument
        // throws NumberFormatException after that output.
        int frame = Integer.parseInt(args[1]);
        int wl = Integer.parseInt(args[2]);
        int ww = Integer.parseInt(args[3]);
        ImageIO.write(dicom.applyWLWW(frame, wl, ww), "png", new File(args[4]));
        System.out.println("Wrote frame " + frame + " to " + args[4]);
    }
}
