package com.renmenix.findery.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Util for update jpeg exif data
 */
public class ExifUtils {

    /**
     * Copies EXIF fields from the source into the destination JPEG, removing tagsToSkip from the
     * destination, through a ".tmp" file written next to it. Returns false on a byte order
     * mismatch or on any read, write or I/O error.
     */
    public static boolean copyExifData(File source, File destination, List<TagInfo> tagsToSkip) {
        String tempDestination = destination.getAbsolutePath() + ".tmp";

        OutputStream os = null;
        File newImage = null;

        try {
            newImage = new File(tempDestination);

            // 73 ('I') is the little-endian TIFF byte order
            TiffOutputSet srcSet = getSanselanOutputSet(source, 73);
            // When the destination has no EXIF, its new set takes the source's byte order so the
            // check below passes.
            TiffOutputSet newSet = getSanselanOutputSet(destination, srcSet.byteOrder);

            if(srcSet.byteOrder != newSet.byteOrder) {
                return false;
            }

            // Makes sure the destination has an EXIF directory even if the source has none.
            newSet.getOrCreateExifDirectory();

            List<?> srcDirs = srcSet.getDirectories();
            for (int i = 0; i < srcDirs.size(); i++) {
                TiffOutputDirectory srcDir = (TiffOutputDirectory) srcDirs
                        .get(i);

                // make sure to use equivalent directory for new image set.
                TiffOutputDirectory newDir = getOrCreateExifDirectory(newSet, srcDir);

                // Source directories for which no matching directory can be added are skipped.
                if (newDir == null) {
                    continue;
                }

                List<?> srcFields = srcDir.getFields();
                for (int j = 0; j < srcFields.size(); j++) {
                    TiffOutputField srcField = (TiffOutputField) srcFields.get(j);
                    if (tagsToSkip != null && tagsToSkip.contains(srcField.tagInfo)) {
                        // A skipped tag is also removed from the destination, so old values of
                        // that tag do not survive.
                        newDir.removeField(srcField.tagInfo);
                    } else {
                        // Removes first so that the copied field replaces any field with the same
                        // tag.
                        newDir.removeField(srcField.tagInfo);
                        newDir.add(srcField);
                    }
                }
            }

            os = new BufferedOutputStream(new FileOutputStream(newImage));

            new ExifRewriter().updateExifMetadataLossless(destination, os,
                    newSet);

            // The stream must be closed, flushing the buffer, before the temp file replaces the
            // destination.
            os.close();
            os = null;

            // If the delete fails the destination is left unchanged but true is still returned.
            // The result of renameTo is not checked.
            if(destination.delete()) {
                newImage.renameTo(destination);
            }

            return true;
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // Removes the temp file whatever the outcome, including when the rename did not
            // happen.
            if(newImage != null && newImage.exists()) {
                newImage.delete();
            }
        }
        return false;
    }

    /**
     * Returns the image's EXIF as a writable set, or an empty set in the given byte order when the
     * image has no EXIF.
     */
    private static TiffOutputSet getSanselanOutputSet(File jpegImageFile, int defaultByteOrder) throws ImageReadException, IOException, ImageWriteException {

        TiffImageMetadata exif = null;
        IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);

        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        if (jpegMetadata != null) {
            exif = jpegMetadata.getExif();
        }

        TiffOutputSet outputSet = null;

        if (exif != null) {
            outputSet = exif.getOutputSet();
        }

        if (outputSet == null) {
            outputSet = new TiffOutputSet(exif != null ? exif.contents.header.byteOrder : defaultByteOrder);
        }

        return outputSet;
    }

    /**
     * Returns the set's directory of the same type as exifDirectory, adding one when missing, or
     * null if it cannot be added.
     */
    private static TiffOutputDirectory getOrCreateExifDirectory(TiffOutputSet outputSet, TiffOutputDirectory exifDirectory) {
        TiffOutputDirectory result = outputSet.findDirectory(exifDirectory.type);
        if (result != null) {
            return result;
        }
        result = new TiffOutputDirectory(exifDirectory.type);
        try {
            outputSet.addDirectory(result);
        } catch (ImageWriteException e) {
            result = null;
        }
        return result;
    }
}
