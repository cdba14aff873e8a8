/*
 * Parses one fixed-layout binary image header from a RandomAccessFile into final fields, then
 * presents them as an InfoList of named entries or as an indented multi-line report. The
 * constructor seeks to a caller-supplied offset and reads each value strictly in file order,
 * big-endian as DataInput defines. Along the way it turns many two- and four-byte codes into label
 * strings or enum values and steps over gaps. A niftiFormat flag makes it read and drop nine extra
 * fields, raising headerLength from 1022 to 1052. getHeaderLength, toInfoList and toString only
 * read what the constructor stored, so they may be called in any order and repeatedly.
 */
package com.velsavia.mri.ge;

import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * <p>Defines the GE image header.</p>
 */
class ImageHeader
{
    /**
     * Length of the Image Header.
     */
    int headerLength = 1022;

    /**
     * Length of string values which can be up to 30 bytes long.
     */
    public static final int LONG_TEXT_LENGTH = 30;

    /**
     * Length of text fields which cannot be more than 17 characters long, i.e.
     * contrast agent names.
     */
    public static final int TEXT_LENGTH = 17;

    /**
     * Decoded from the first four bytes at headerPosition. HeaderStringReader is handed the byte
     * count, so the field width, not the text it holds, decides where the next value starts; a
     * short or empty string does not shift later reads.
     */
    final String imageSuiteId;
    /**
     * These three counters come from two-byte fields masked with 0xffff, so they hold 0 to 65535
     * instead of a signed short. For example the bytes FF FF give 65535 here rather than -1. Only
     * imageNumber is copied into toInfoList; all three appear in toString.
     */
    final int imageStudyNumber;
    final int imageSeriesNumber;
    final int imageNumber;
    /**
     * Both dates are built by GenesisTimeConverter.toDate from a raw four-byte int read
     * immediately before them. psdCreationDateTime and lastChangeDateTime are filled the same way,
     * so any change to that conversion affects all four dates together.
     */
    final Date allocatedImageDateTime;
    final Date actualImageDateTime;
    final float totalScanTime;
    final float sliceThickness;
    /**
     * Kept as signed shorts exactly as read, unlike the masked counters above. A stored value
     * above 32767 therefore appears here as a negative number, and no check ties these sizes to
     * the pixel data size fields.
     */
    final short matrixX;
    final short matrixY;
    final float fovX;
    final float fovY;
    final float imageDimensionX;
    final float imageDimensionY;
    final float pixelSizeX;
    final float pixelSizeY;
    /**
     * Each contrast agent name occupies TEXT_LENGTH (17) bytes in the file, so the two names
     * together consume 34 bytes regardless of how long the text inside them is.
     */
    final String ivContrastAgent;
    final String oralContrastAgent;
    /**
     * Holds a label chosen from the two-byte code 0 to 3, or "<unknown>" for any other code,
     * rather than the number itself. Every String field filled by a switch below follows this
     * pattern, so the raw code is not kept anywhere once the constructor returns.
     */
    final String imageContrastMode;
    final short prescribedSeries;
    final short prescribedImage;
    final short screenFormat;
    /**
     * Decoded from a two-byte code whose named values are single bits from 1 to 256, plus 18, 20
     * and 24, which equal the oblique bit 16 combined with the axial (2), sagittal (4) or coronal
     * (8) bit. obliquePlane uses the same label table but is read from a four-byte code.
     */
    final String planeType;
    final float scanSpacing;
    /**
     * Produced by ImageCompression.fromCode from a two-byte code; toInfoList and toString both
     * call toString on this object rather than storing or printing the raw code.
     */
    final ImageCompression imageCompression;
    final String scoutType;
    /**
     * A single-byte string; one more byte after it in the file is read and dropped before
     * imageLocation, so the string and the gap together take two bytes.
     */
    final String rasLetter;
    /**
     * imageLocation, the center point, the normal vector and three corners form one run of sixteen
     * consecutive floats, 64 bytes in all, with no gap between them in the base layout.
     */
    final float imageLocation;
    final float rCenterCoordinate;
    final float aCenterCoordinate;
    final float sCenterCoordinate;
    final float rNormalCoordinate;
    final float aNormalCoordinate;
    final float sNormalCoordinate;
    final float topLeftR;
    final float topLeftA;
    final float topLeftS;
    final float topRightR;
    final float topRightA;
    final float topRightS;
    final float bottomRightR;
    final float bottomRightA;
    final float bottomRightS;
    final String foreignImageRevision;
    /**
     * Repetition, inversion and both echo times are four-byte signed ints stored exactly as read,
     * with no scaling or unit conversion applied anywhere in this class.
     */
    final int repetitionTime;
    final int inversionTime;
    final int echoTime;
    final int echoTime2;
    final short numberOfEchoes;
    final short echoNumber;
    final float tableDelta;
    /**
     * Read as a float, unlike the integer counts around it, so fractional excitation counts
     * survive unchanged.
     */
    final float numberOfExcitations;
    final String contiguousSlices;
    final short cardiacHeartRate;
    final int delayAfterTrigger;
    final float averageSar;
    final float peakSar;
    final String sarMonitored;
    final short triggerWindow;
    final float cardiacTr;
    final short imagesPerCardiacCycle;
    final short transmitterGain;
    final short attenuatorR1;
    final short attenuatorR2;
    final short flipAngle;
    final int minimumDelayAfterTrigger;
    final short totalCardiacPhases;
    /**
     * Like contiguousSlices and sarMonitored, only codes 0 and 1 are named (No and Yes); every
     * other two-byte value becomes "<unknown>".
     */
    final String frequencyPhaseSwapped;
    final short pauseInterval;
    final float pauseTime;
    final String obliquePlane;
    /**
     * A four-byte signed int taken as read; nothing in this class uses it to move the file
     * pointer.
     */
    final int imageOffset;
    final int centerFrequency;
    final int autoCenterFrequency;
    final short autoTransmitGain;
    final short autoAttenuatorR1;
    final short autoAttenuatorR2;
    /**
     * The four-byte bitmap is kept as a raw int and is not broken into names, unlike the imaging
     * options mask that is read a few fields later.
     */
    final int userCvBitmap;
    final short centerFrequencyMethod;
    final String imagingMode;
    /**
     * A comma-separated list of the abbreviations whose bits are set among the low sixteen bits of
     * a four-byte mask, in ascending bit order, or "None" when none of those bits is set. Bits
     * above 0x8000 are never tested, so they cannot appear here.
     */
    final String imagingOptions;
    final String pulseSequenceType;
    /**
     * acquisitionType and preparationType are derived from the same two-byte code as
     * pulseSequenceType, and each branch of that switch sets all three. An unrecognized code
     * yields SE with NONE, the same pair as code 0.
     */
    final ScanningSequence acquisitionType;
    final SequenceVariant preparationType;
    final String pulseSequenceMode;
    final String pulseSequenceName;
    final Date psdCreationDateTime;
    final String pulseSequenceNameInPsd;
    final String coilType;
    final String coilName;
    final short surfaceCoilType;
    final String extremityCoil;
    final int rawDataRunNumber;
    /**
     * Widened to long so the four-byte value is read as unsigned: the bytes FF FF FF FF become
     * 4294967295 rather than -1.
     */
    final long calibratedFieldStrength;
    final String saturation;
    final float variableBandwidth;
    final short numberOfSlicesInScanGroup;
    final String graphicallyPrescribed;
    final int interImageLocationDelay;
    /**
     * User variables 0 to 22 are 23 consecutive floats read in one run after
     * interImageLocationDelay; variables 23 and 24 are read much later, after collapseImage, so
     * the numbering does not follow a single block.
     */
    final float userDefinedVariable0;
    final float userDefinedVariable1;
    final float userDefinedVariable2;
    final float userDefinedVariable3;
    final float userDefinedVariable4;
    final float userDefinedVariable5;
    final float userDefinedVariable6;
    final float userDefinedVariable7;
    final float userDefinedVariable8;
    final float userDefinedVariable9;
    final float userDefinedVariable10;
    final float userDefinedVariable11;
    final float userDefinedVariable12;
    final float userDefinedVariable13;
    final float userDefinedVariable14;
    final float userDefinedVariable15;
    final float userDefinedVariable16;
    final float userDefinedVariable17;
    final float userDefinedVariable18;
    final float userDefinedVariable19;
    final float userDefinedVariable20;
    final float userDefinedVariable21;
    final float userDefinedVariable22;
    final float projectionAngle;
    final float concatSatType;
    /**
     * A 13-byte string followed by one dropped byte, the same 14-byte pattern used for
     * pulseSequenceNameInPsd and projectionAlgorithmName.
     */
    final String imageAllocationKey;
    final Date lastChangeDateTime;
    final String creatingGenesisVersion;
    final String currentGenesisVersion;
    /**
     * The three pixel data sizes are signed ints stored as read; this class only reports them and
     * does not use them to locate or size any pixel data.
     */
    final int pixelDataSizeStored;
    final int compressedPixelDataSize;
    final int pixelDataSizeUncompressed;
    final String satAnnotation;
    final String intensityCorrection;
    /**
     * The six saturation locations and three thicknesses are nine consecutive shorts, read only
     * after the largest niftiFormat gap of ten bytes.
     */
    final short rSatLocation;
    final short lSatLocation;
    final short aSatLocation;
    final short pSatLocation;
    final short sSatLocation;
    final short iSatLocation;
    final short xSatThickness;
    final short ySatThickness;
    final short zSatThickness;
    final String phaseContrastFlowAxis;
    final short phaseContrastVelocityEncoding;
    final String sliceThicknessDisclaimer;
    final String autoManualPrescan;
    final String prescanChanges;
    final String imageType;
    final String collapseImage;
    final float userDefinedVariable23;
    final float userDefinedVariable24;
    final String projectionAlgorithm;
    final String projectionAlgorithmName;
    final float xRotation;
    final float yRotation;
    final float zRotation;
    final int thresholdMin1;
    final int thresholdMax1;
    final int thresholdMin2;
    final int thresholdMax2;
    final short echoTrainLength;
    final String echoType;
    final String preparatoryPulse;
    final short cardiacPhaseNumber;
    final String variableEcho;
    final String referenceImage;
    final String summaryImage;
    /**
     * Widened to int and masked so the two-byte window is unsigned (0 to 65535), while
     * defaultLevel next to it stays a signed short; bytes 80 00 give a window of 32768 but a level
     * of -32768.
     */
    final int defaultWindow;
    final short defaultLevel;
    /**
     * The slop values are five ints, five floats and two 16-byte strings, read in that order and
     * kept without any interpretation.
     */
    final int intSlop1;
    final int intSlop2;
    final int intSlop3;
    final int intSlop4;
    final int intSlop5;
    final float floatSlop1;
    final float floatSlop2;
    final float floatSlop3;
    final float floatSlop4;
    final float floatSlop5;
    final String stringSlop1;
    final String stringSlop2;
    final short scanAcquisitionNumber;
    final short magnitudeWeightingFlag;
    final float scaleWeightedVenc;
    final short geImageIntegrity;
    final int numberOfPhases;
    final short frequencyDirection;
    /**
     * The last value the constructor reads; after construction the file pointer rests just past
     * these two bytes, and nothing beyond them is touched here.
     */
    final short vacularMode;


    /**
     * Reads the whole header starting at absolute offset headerPosition. Every read advances the
     * file pointer, so the order of statements is the on-disk layout: inserting, removing or
     * reordering any read, or changing a short read to an int read, shifts every field after it.
     * Any IOException, including end-of-file before the last field, aborts construction, so no
     * partly filled header is returned. niftiFormat selects the variant with nine extra fields,
     * each read and dropped. The caller keeps ownership of the file; it is neither closed nor
     * repositioned afterwards.
     */
    ImageHeader(RandomAccessFile file,
                long headerPosition,
                boolean niftiFormat) throws IOException
    {
        // Seeking first makes the result independent of where the caller left the file pointer;
        // headerPosition must be the absolute start of this header, not an offset relative to the
        // current position.
        file.seek(headerPosition); // move to the start of the Image Header
        // The reader is given an exact byte count, and the fixed layout below assumes it consumes
        // exactly that many bytes whatever the text contains.
        this.imageSuiteId = HeaderStringReader.readString(file, 4);
        // The returned bytes are discarded; the call only serves to move the pointer past four
        // bytes that no field keeps.
        Input.ByteArray(file, 4); // skip 4 bytes
        // readShort is big-endian per DataInput and returns a signed value; the mask maps it into
        // 0 to 65535, so bytes 80 00 become 32768 instead of -32768.
        this.imageStudyNumber = file.readShort() & 0xffff;
        this.imageSeriesNumber = file.readShort() & 0xffff;
        this.imageNumber = file.readShort() & 0xffff;
        // The first of nine places where the niftiFormat variant carries extra bytes. Each place
        // reads them, keeps nothing, and adds the same count to headerLength, so getHeaderLength
        // reports the size of the variant actually read.
        if (niftiFormat)
        {   // there is an extra two-byte field in this format
            file.readShort(); // read but ignore value.
            // headerLength starts at 1022 from its field initializer, which Java runs before this
            // constructor body. The nine increments add 2+4+4+2+2+2+2+2+10 = 30, giving 1052 for
            // the niftiFormat variant.
            this.headerLength += 2;
        } // if (niftiFormat)
        // The raw four-byte value goes straight to GenesisTimeConverter; how it becomes a Date is
        // decided there, not here.
        this.allocatedImageDateTime = GenesisTimeConverter.toDate(file.readInt());
        this.actualImageDateTime = GenesisTimeConverter.toDate(file.readInt());
        this.totalScanTime = file.readFloat();
        this.sliceThickness = file.readFloat();
        this.matrixX = file.readShort();
        this.matrixY = file.readShort();
        this.fovX = file.readFloat();
        this.fovY = file.readFloat();
        this.imageDimensionX = file.readFloat();
        this.imageDimensionY = file.readFloat();
        this.pixelSizeX = file.readFloat();
        this.pixelSizeY = file.readFloat();
        // Fourteen bytes between pixelSizeY and the contrast agent names are skipped without being
        // stored.
        Input.ByteArray(file, 14); // skip 14 unused bytes
        this.ivContrastAgent = HeaderStringReader.readString(file, TEXT_LENGTH);
        this.oralContrastAgent = HeaderStringReader.readString(file, TEXT_LENGTH);
        // The switch expression performs the read, so the two bytes are consumed whatever value
        // they hold. The default branch matters beyond labelling: a final field must be assigned
        // on every path, so removing a default would stop this constructor compiling.
        switch (file.readShort()) // image contrast mode
        {
            case 0x0000:
                this.imageContrastMode = "No contrast";
                break;
            case 0x0001:
                this.imageContrastMode = "Oral";
                break;
            case 0x0002:
                this.imageContrastMode = "Intravenous";
                break;
            case 0x0003:
                this.imageContrastMode = "Intravenous and oral";
                break;
            default:
                this.imageContrastMode = "<unknown>";
                break;
        } // image contrast mode
        this.prescribedSeries = file.readShort();
        this.prescribedImage = file.readShort();
        this.screenFormat = file.readShort();
        // Any combination not listed, for example 6 (axial plus sagittal) or 17 (oblique plus
        // scout), falls to default and becomes "<unknown>" even though its bits are individually
        // named.
        switch (file.readShort())
        {
            case 1:
                this.planeType = "Scout";
                break;
            case 2:
                this.planeType = "Axial";
                break;
            case 4:
                this.planeType = "Sagittal";
                break;
            case 8:
                this.planeType = "Coronal";
                break;
            case 16:
                this.planeType = "Oblique";
                break;
            case 18:
                this.planeType = "Oblique Axial";
                break;
            case 20:
                this.planeType = "Oblique Sagittal";
                break;
            case 24:
                this.planeType = "Oblique Coronal";
                break;
            case 32:
                this.planeType = "ParAxial";
                break;
            case 64:
                this.planeType = "Reformated";
                break;
            case 128:
                this.planeType = "Projected";
                break;
            case 256:
                this.planeType = "Mixed";
                break;
            default:
                this.planeType = "<unknown>";
                break;
        } // plane type
        this.scanSpacing = file.readFloat();
        // Only the two-byte code is read here; the mapping from code to value lives entirely in
        // ImageCompression.fromCode.
        this.imageCompression = ImageCompression.fromCode(file.readShort());
        // Only 1 and 2 are named; 0 and every other code give "<unknown>".
        switch (file.readShort()) // scout type
        {
            case 1:
                this.scoutType = "Vertical";
                break;
            case 2:
                this.scoutType = "Horizontal";
                break;
            default:
                this.scoutType = "<unknown>";
                break;
        } // scout type
        // One byte of text, then one byte read and dropped, so imageLocation begins two bytes
        // after rasLetter starts.
        this.rasLetter = HeaderStringReader.readString(file, 1);
        Input.ByteArray(file, 1); // skip one byte
        this.imageLocation = file.readFloat();
        this.rCenterCoordinate = file.readFloat();
        this.aCenterCoordinate = file.readFloat();
        this.sCenterCoordinate = file.readFloat();
        this.rNormalCoordinate = file.readFloat();
        this.aNormalCoordinate = file.readFloat();
        this.sNormalCoordinate = file.readFloat();
        this.topLeftR = file.readFloat();
        this.topLeftA = file.readFloat();
        this.topLeftS = file.readFloat();
        this.topRightR = file.readFloat();
        this.topRightA = file.readFloat();
        this.topRightS = file.readFloat();
        this.bottomRightR = file.readFloat();
        this.bottomRightA = file.readFloat();
        this.bottomRightS = file.readFloat();
        // Second niftiFormat gap: four bytes between the bottom-right corner and
        // foreignImageRevision.
        if (niftiFormat)
        {   // there is an extra four-byte field in this format
            file.readInt(); // read but ignore value.
            this.headerLength += 4;
        } // if (niftiFormat)
        // A four-byte string, the same width as imageSuiteId.
        this.foreignImageRevision = HeaderStringReader.readString(file, 4);
        // Four signed ints in a row; none is masked, so a stored value with the top bit set is
        // negative here.
        this.repetitionTime = file.readInt();
        this.inversionTime = file.readInt();
        this.echoTime = file.readInt();
        this.echoTime2 = file.readInt();
        this.numberOfEchoes = file.readShort();
        this.echoNumber = file.readShort();
        this.tableDelta = file.readFloat();
        this.numberOfExcitations = file.readFloat();
        // Only codes 0 and 1 are named; the same No/Yes pattern is used for SAR monitoring,
        // frequency/phase swap, extremity coil and slice thickness disclaimer.
        switch (file.readShort()) // contiguous slices
        {
            case 0:
                this.contiguousSlices = "No";
                break;
            case 1:
                this.contiguousSlices = "Yes";
                break;
            default:
                this.contiguousSlices = "<unknown>";
                break;
        } // contiguous slices
        this.cardiacHeartRate = file.readShort();
        // A four-byte int between two-byte fields; treating it as a short would misalign every
        // later value by two bytes.
        this.delayAfterTrigger = file.readInt();
        this.averageSar = file.readFloat();
        this.peakSar = file.readFloat();
        switch (file.readShort()) // SAR monitored
        {
            case 0:
                this.sarMonitored = "No";
                break;
            case 1:
                this.sarMonitored = "Yes";
                break;
            default:
                this.sarMonitored = "<unknown>";
                break;
        } // SAR monitored
        this.triggerWindow = file.readShort();
        this.cardiacTr = file.readFloat();
        this.imagesPerCardiacCycle = file.readShort();
        this.transmitterGain = file.readShort();
        this.attenuatorR1 = file.readShort();
        this.attenuatorR2 = file.readShort();
        this.flipAngle = file.readShort();
        this.minimumDelayAfterTrigger = file.readInt();
        this.totalCardiacPhases = file.readShort();
        switch (file.readShort()) // frequency phase swapped
        {
            case 0:
                this.frequencyPhaseSwapped = "No";
                break;
            case 1:
                this.frequencyPhaseSwapped = "Yes";
                break;
            default:
                this.frequencyPhaseSwapped = "<unknown>";
        } // frequency phase swapped
        this.pauseInterval = file.readShort();
        this.pauseTime = file.readFloat();
        // This switch calls readInt, so it consumes four bytes, two more than the planeType switch
        // that shares the same labels. Using readShort here to match planeType would misalign all
        // later fields.
        switch (file.readInt()) // oblique plane
        {
            case 1:
                this.obliquePlane = "Scout";
                break;
            case 2:
                this.obliquePlane = "Axial";
                break;
            case 4:
                this.obliquePlane = "Sagittal";
                break;
            case 8:
                this.obliquePlane = "Coronal";
                break;
            case 16:
                this.obliquePlane = "Oblique";
                break;
            case 18:
                this.obliquePlane = "Oblique Axial";
                break;
            case 20:
                this.obliquePlane = "Oblique Sagittal";
                break;
            case 24:
                this.obliquePlane = "Oblique Coronal";
                break;
            case 32:
                this.obliquePlane = "ParAxial";
                break;
            case 64:
                this.obliquePlane = "Reformated";
                break;
            case 128:
                this.obliquePlane = "Projected";
                break;
            case 256:
                this.obliquePlane = "Mixed";
                break;
            default:
                this.obliquePlane = "<unknown>";
                break;
        } // oblique plane
        // Three four-byte ints followed by three shorts; the auto values are stored beside the
        // manual ones with no comparison between them.
        this.imageOffset = file.readInt();
        this.centerFrequency = file.readInt();
        this.autoCenterFrequency = file.readInt();
        this.autoTransmitGain = file.readShort();
        this.autoAttenuatorR1 = file.readShort();
        this.autoAttenuatorR2 = file.readShort();
        this.userCvBitmap = file.readInt();
        this.centerFrequencyMethod = file.readShort();
        // Third niftiFormat gap: four bytes between centerFrequencyMethod and the imaging mode
        // code.
        if (niftiFormat)
        {   // there is an extra four-byte field after centerFrequencyMethod in this format
            Input.ByteArray(file, 4); // read but ignore values.
            this.headerLength += 4;
        } // if (niftiFormat)
        // Codes 1 to 8 are named; 0 and anything above 8 give "<unknown>".
        switch (file.readShort()) // image mode
        {
            case 1:
                this.imagingMode = "2D";
                break;
            case 2:
                this.imagingMode = "3D Volume";
                break;
            case 3:
                this.imagingMode = "3D Fourier";
                break;
            case 4:
                this.imagingMode = "Cine";
                break;
            case 5:
                this.imagingMode = "Angiography";
                break;
            case 6:
                this.imagingMode = "Spectroscopy";
                break;
            case 7:
                this.imagingMode = "Flouroscopy";
                break;
            case 8:
                this.imagingMode = "Research Mode";
                break;
            default:
                this.imagingMode = "<unknown>";
                break;
        } // image mode
        // The four-byte options mask is read once into a local so each bit can be tested against
        // the same value.
        int intParam = file.readInt(); // Imaging options
        // Each set bit appends its abbreviation with a trailing ", " that is trimmed once after
        // all sixteen tests.
        String tmp = "";

        // Testing with > 0 is sound for all sixteen masks here because each lies below the sign
        // bit, so a set bit always yields a positive int.
        if ((intParam & 0x00000001) > 0)
            tmp += "EG, ";
        if ((intParam & 0x00000002) > 0)
            tmp += "RESP, ";
        if ((intParam & 0x00000004) > 0)
            tmp += "RC, ";
        if ((intParam & 0x00000008) > 0)
            tmp += "FC, ";
        if ((intParam & 0x00000010) > 0)
            tmp += "CL, ";
        if ((intParam & 0x00000020) > 0)
            tmp += "ST, ";
        if ((intParam & 0x00000040) > 0)
            tmp += "PG, ";
        if ((intParam & 0x00000080) > 0)
            tmp += "NP, ";
        if ((intParam & 0x00000100) > 0)
            tmp += "NF, ";
        if ((intParam & 0x00000200) > 0)
            tmp += "RT, ";
        if ((intParam & 0x00000400) > 0)
            tmp += "VB, ";
        if ((intParam & 0x00000800) > 0)
            tmp += "ED, ";
        if ((intParam & 0x00001000) > 0)
            tmp += "PM, ";
        if ((intParam & 0x00002000) > 0)
            tmp += "SQ, ";
        if ((intParam & 0x00004000) > 0)
            tmp += "CS, ";
        if ((intParam & 0x00008000) > 0)
            tmp += "MP, ";
        // Example: intParam 0x0005 has bits 0x0001 and 0x0004 set, building "EG, RC, ", which
        // trims to "EG, RC". intParam 0, or a value with only bits above 0x8000 set, leaves tmp
        // empty and yields "None".
        if (tmp.endsWith(", "))
            this.imagingOptions = tmp.substring(0, tmp.length() - 2);
        else
            this.imagingOptions = "None";
        // Fourth niftiFormat gap: two bytes between the options mask and the pulse sequence type
        // code.
        if (niftiFormat)
        {   // there is an extra two-byte field in this format
            Input.ByteArray(file, 2); // read but ignore value.
            this.headerLength += 2;
        } // if (niftiFormat)
        // One two-byte code fills three fields: a display label, a ScanningSequence and a
        // SequenceVariant. Several labels share a pair; for example 0x0004 (GRE) and 0x0014 (FGR)
        // both give GR with NONE, so the pair alone cannot recover the label.
        switch (file.readShort()) // pulse sequence type
        {
            case 0x0000:
                this.pulseSequenceType = "SE";
                this.acquisitionType = ScanningSequence.SE;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0001:
                this.pulseSequenceType = "IR";
                this.acquisitionType = ScanningSequence.IR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0002:
                this.pulseSequenceType = "RM";
                this.acquisitionType = ScanningSequence.RM;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0003:
                this.pulseSequenceType = "RMGE";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0004:
                this.pulseSequenceType = "GRE";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0005:
                this.pulseSequenceType = "MPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.MP;
                break;
            case 0x0006:
                this.pulseSequenceType = "MPIR seq";
                this.acquisitionType = ScanningSequence.IR;
                this.preparationType = SequenceVariant.MP;
                break;
            case 0x0007:
                this.pulseSequenceType = "MPIR interlv";
                this.acquisitionType = ScanningSequence.IR;
                this.preparationType = SequenceVariant.MP;
                break;
            case 0x0008:
                this.pulseSequenceType = "3D GRE";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0009:
                this.pulseSequenceType = "Cine GRE";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x000A:
                this.pulseSequenceType = "SPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.SP;
                break;
            case 0x000B:
                this.pulseSequenceType = "SSFP";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.SS;
                break;
            case 0x000C:
                this.pulseSequenceType = "TOF";
                this.acquisitionType = ScanningSequence.SE;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x000D:
                this.pulseSequenceType = "PC";
                this.acquisitionType = ScanningSequence.SE;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x000E:
                this.pulseSequenceType = "Cine SPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.SP;
                break;
            case 0x000F:
                this.pulseSequenceType = "TOF GR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0010:
                this.pulseSequenceType = "TOF SPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.SP;
                break;
            case 0x0011:
                this.pulseSequenceType = "PC GR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0012:
                this.pulseSequenceType = "PC SPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.SP;
                break;
            case 0x0013:
                this.pulseSequenceType = "FSE";
                this.acquisitionType = ScanningSequence.SE;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0014:
                this.pulseSequenceType = "FGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0015:
                this.pulseSequenceType = "FMPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.MP;
                break;
            case 0x0016:
                this.pulseSequenceType = "FSPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.SP;
                break;
            case 0x0017:
                this.pulseSequenceType = "FMPSPGR";
                this.acquisitionType = ScanningSequence.GR;
                this.preparationType = SequenceVariant.MP;
                break;
            case 0x0018:
                this.pulseSequenceType = "SPECT";
                this.acquisitionType = ScanningSequence.SE;
                this.preparationType = SequenceVariant.NONE;
                break;
            case 0x0019:
                this.pulseSequenceType = "Mixed";
                this.acquisitionType = ScanningSequence.SE;
                this.preparationType = SequenceVariant.NONE;
                break;
            // Unknown codes fall back to SE with NONE, the same pair as code 0, so only
            // pulseSequenceType shows that the code was not recognized.
            default:
                this.pulseSequenceType = "<unknown>";
                this.acquisitionType = ScanningSequence.SE;
                this.preparationType = SequenceVariant.NONE;
                break;
        } // pulse sequence type
        // Codes 1 to 3 are named; every other value gives "<unknown>".
        switch (file.readShort()) // pulse sequence mode
        {
            case 1:
                this.pulseSequenceMode = "Product";
                break;
            case 2:
                this.pulseSequenceMode = "Research Mode";
                break;
            case 3:
                this.pulseSequenceMode = "Research Mode GE";
                break;
            default:
                this.pulseSequenceMode = "<unknown>";
                break;
        } // pulse sequence mode
        // A 33-byte name followed by one dropped byte, 34 bytes in all before the creation date.
        this.pulseSequenceName = HeaderStringReader.readString(file, 33);
        Input.ByteArray(file, 1);  // skip unused one byte field
        this.psdCreationDateTime = GenesisTimeConverter.toDate(file.readInt());
        // Fifth niftiFormat gap: two bytes between the creation date and the name stored in the
        // PSD.
        if (niftiFormat)
        {   // there is an extra two-byte field in this format
            Input.ByteArray(file, 2); // read but ignore value.
            this.headerLength += 2;
        } // if (niftiFormat)
        // A 13-byte name plus one dropped byte, 14 bytes before the coil type code.
        this.pulseSequenceNameInPsd = HeaderStringReader.readString(file, 13);
        Input.ByteArray(file, 1); // skip unused one byte field
        // Codes 1 to 3 are named; 0 and other values give "<unknown>".
        switch (file.readShort()) // coil type
        {
            case 1:
                this.coilType = "Head";
                break;
            case 2:
                this.coilType = "Body";
                break;
            case 3:
                this.coilType = "Surface";
                break;
            default:
                this.coilType = "<unknown>";
                break;
        } // coil type
        // The coil name uses TEXT_LENGTH (17) bytes and is followed by one dropped byte, 18 bytes
        // in all.
        this.coilName = HeaderStringReader.readString(file, TEXT_LENGTH);
        Input.ByteArray(file, 1); // skip unused one byte field
        this.surfaceCoilType = file.readShort();
        switch (file.readShort())
        {
            case 0:
                this.extremityCoil = "No";
                break;
            case 1:
                this.extremityCoil = "Yes";
                break;
            default:
                this.extremityCoil = "<unknown>";
                break;
        } // extremity coil
        // Stored as a signed int, unlike the field strength that follows, which is read as
        // unsigned.
        this.rawDataRunNumber = file.readInt();
        // Example: bytes 80 00 00 00 give readInt -2147483648; masking with 0xffffffffL widens it
        // to 2147483648.
        this.calibratedFieldStrength = file.readInt() & 0xffffffffL;
        // Codes 0 to 2 are named; anything else gives "<unknown>".
        switch (file.readShort()) // saturation type
        {
            case 0:
                this.saturation = "None";
                break;
            case 1:
                this.saturation = "Fat";
                break;
            case 2:
                this.saturation = "Water";
                break;
            default:
                this.saturation = "<unknown>";
                break;
        } // saturation type
        // Sixth and seventh niftiFormat gaps sit on either side of variableBandwidth, two bytes
        // each.
        if (niftiFormat)
        {   // there is an extra two-byte field in this format
            Input.ByteArray(file, 2); // read but ignore value.
            this.headerLength += 2;
        } // if (niftiFormat)
        this.variableBandwidth = file.readFloat();
        if (niftiFormat)
        {   // there is an extra two-byte field before numberOfSlicesInScanGroup in this format
            Input.ByteArray(file, 2); // read but ignore value.
            this.headerLength += 2;
        } // if (niftiFormat)
        this.numberOfSlicesInScanGroup = file.readShort();
        // Codes 0 to 2 are named; any other value gives "<unknown>".
        switch (file.readShort()) // graphically prescribed
        {
            case 0:
                this.graphicallyPrescribed = "No GRX";
                break;
            case 1:
                this.graphicallyPrescribed = "GRX 1 localiser";
                break;
            case 2:
                this.graphicallyPrescribed = "GRX 2 localisers";
                break;
            default:
                this.graphicallyPrescribed = "<unknown>";
                break;
        } // graphically prescribed
        this.interImageLocationDelay = file.readInt();
        // 23 consecutive floats, 92 bytes, with no gap between them.
        this.userDefinedVariable0 = file.readFloat();
        this.userDefinedVariable1 = file.readFloat();
        this.userDefinedVariable2 = file.readFloat();
        this.userDefinedVariable3 = file.readFloat();
        this.userDefinedVariable4 = file.readFloat();
        this.userDefinedVariable5 = file.readFloat();
        this.userDefinedVariable6 = file.readFloat();
        this.userDefinedVariable7 = file.readFloat();
        this.userDefinedVariable8 = file.readFloat();
        this.userDefinedVariable9 = file.readFloat();
        this.userDefinedVariable10 = file.readFloat();
        this.userDefinedVariable11 = file.readFloat();
        this.userDefinedVariable12 = file.readFloat();
        this.userDefinedVariable13 = file.readFloat();
        this.userDefinedVariable14 = file.readFloat();
        this.userDefinedVariable15 = file.readFloat();
        this.userDefinedVariable16 = file.readFloat();
        this.userDefinedVariable17 = file.readFloat();
        this.userDefinedVariable18 = file.readFloat();
        this.userDefinedVariable19 = file.readFloat();
        this.userDefinedVariable20 = file.readFloat();
        this.userDefinedVariable21 = file.readFloat();
        this.userDefinedVariable22 = file.readFloat();
        // Both read as floats, although concatSatType carries a type name; it is stored and
        // reported as a float.
        this.projectionAngle = file.readFloat();
        this.concatSatType = file.readFloat();
        // A 13-byte key followed by one dropped byte.
        this.imageAllocationKey = HeaderStringReader.readString(file, 13);
        Input.ByteArray(file, 1); // skip unused one byte field
        // Eighth niftiFormat gap: two bytes before the last change date.
        if (niftiFormat)
        {   // there is an extra two-byte field before lastChangeDateTime in this format
            Input.ByteArray(file, 2); // read but ignore value.
            this.headerLength += 2;
        } // if (niftiFormat)
        this.lastChangeDateTime = GenesisTimeConverter.toDate(file.readInt());
        // Two 2-byte strings, stored as text and not parsed into numbers.
        this.creatingGenesisVersion = HeaderStringReader.readString(file, 2);
        this.currentGenesisVersion = HeaderStringReader.readString(file, 2);
        // Three four-byte signed ints reported as read; no check ties them to the matrix size or
        // to each other.
        this.pixelDataSizeStored = file.readInt();
        this.compressedPixelDataSize = file.readInt();
        this.pixelDataSizeUncompressed = file.readInt();
        // Twelve bytes after the pixel data sizes are skipped without being stored.
        Input.ByteArray(file, 12); // skip 12 bytes
        // Codes 0 to 2 map to single-letter labels; other values give "<unknown>".
        switch (file.readShort()) // SAT annotation
        {
            case 0:
                this.satAnnotation = "S";
                break;
            case 1:
                this.satAnnotation = "I";
                break;
            case 2:
                this.satAnnotation = "R";
                break;
            default:
                this.satAnnotation = "<unknown>";
                break;
        } // SAT annotation
        switch (file.readShort()) // intensity correction
        {
            case 0:
                this.intensityCorrection = "Off";
                break;
            case 1:
                this.intensityCorrection = "On";
                break;
            default:
                this.intensityCorrection = "<unknown>";
                break;
        } // intensity correction
        // The largest niftiFormat gap, ten bytes, placed between the intensity correction code and
        // the saturation locations.
        if (niftiFormat)
        {   // there is an extra 10-byte field in this format
            Input.ByteArray(file, 10); // read but ignore values.
            this.headerLength += 10;
        } // if (niftiFormat)
        // Nine signed shorts in a row, with no masking.
        this.rSatLocation = file.readShort();
        this.lSatLocation = file.readShort();
        this.aSatLocation = file.readShort();
        this.pSatLocation = file.readShort();
        this.sSatLocation = file.readShort();
        this.iSatLocation = file.readShort();
        this.xSatThickness = file.readShort();
        this.ySatThickness = file.readShort();
        this.zSatThickness = file.readShort();
        // The named codes are the single axis bits 1, 2 and 4 plus 7, all three set, named "All".
        // Partial combinations such as 3 or 5 are not named and give "<unknown>".
        switch (file.readShort()) // phase contrast flow axis
        {
            case 0:
                this.phaseContrastFlowAxis = "None";
                break;
            case 1:
                this.phaseContrastFlowAxis = "S/I";
                break;
            case 2:
                this.phaseContrastFlowAxis = "A/P";
                break;
            case 4:
                this.phaseContrastFlowAxis = "R/L";
                break;
            case 7:
                this.phaseContrastFlowAxis = "All";
                break;
            default:
                this.phaseContrastFlowAxis = "<unknown>";
                break;
        } // phase contrast flow axis
        this.phaseContrastVelocityEncoding = file.readShort();
        switch (file.readShort()) // slice thickness disclaimer
        {
            case 0:
                this.sliceThicknessDisclaimer = "No";
                break;
            case 1:
                this.sliceThicknessDisclaimer = "Yes";
                break;
            default:
                this.sliceThicknessDisclaimer = "<unknown>";
                break;
        } // slice thickness disclaimer
        // Codes 0 to 5 map to short letter labels in which case is significant ("a" and "A" are
        // different codes); other values give "<unknown>".
        switch (file.readShort())
        {
            case 0:
                this.autoManualPrescan = "None";
                break;
            case 1:
                this.autoManualPrescan = "a";
                break;
            case 2:
                this.autoManualPrescan = "A";
                break;
            case 3:
                this.autoManualPrescan = "M";
                break;
            case 4:
                this.autoManualPrescan = "aM";
                break;
            case 5:
                this.autoManualPrescan = "AM";
                break;
            default:
                this.autoManualPrescan = "<unknown>";
                break;
        } // auto/manual prescan
        // Decoded as a single value, not as a bitmask: only 1, 2, 4 or 8 alone are named, so a
        // combined code such as 3 gives "<unknown>" rather than a list like the imaging options.
        switch (file.readShort()) // prescan changes
        {
            case 1:
                this.prescanChanges = "CF";
                break;
            case 2:
                this.prescanChanges = "TA";
                break;
            case 4:
                this.prescanChanges = "R1";
                break;
            case 8:
                this.prescanChanges = "R2";
                break;
            default:
                this.prescanChanges = "<unknown>";
                break;
        } // prescan changes
        // Codes 0 to 3 are named; anything else gives "<unknown>".
        switch (file.readShort()) // image type
        {
            case 0:
                this.imageType = "Magnitude";
                break;
            case 1:
                this.imageType = "Phase";
                break;
            case 2:
                this.imageType = "Real";
                break;
            case 3:
                this.imageType = "Imaginary";
                break;
            default:
                this.imageType = "<unknown>";
                break;
        } // image type
        // Codes 0 to 7 are named; 8 and above, or negative codes, give "<unknown>".
        switch (file.readShort()) // collapse image
        {
            case 0:
                this.collapseImage = "None";
                break;
            case 1:
                this.collapseImage = "COL";
                break;
            case 2:
                this.collapseImage = "MAG";
                break;
            case 3:
                this.collapseImage = "R/L";
                break;
            case 4:
                this.collapseImage = "A/P";
                break;
            case 5:
                this.collapseImage = "S/I";
                break;
            case 6:
                this.collapseImage = "PJN";
                break;
            case 7:
                this.collapseImage = "All";
                break;
            default:
                this.collapseImage = "<unknown>";
                break;
        } // collapse image
        // User variables 23 and 24 continue the numbering of the earlier run but lie far from it
        // in the file, after collapseImage.
        this.userDefinedVariable23 = file.readFloat();
        this.userDefinedVariable24 = file.readFloat();
        // Codes 0 to 3 are named; others give "<unknown>".
        switch (file.readShort())
        {
            case 0:
                this.projectionAlgorithm = "None";
                break;
            case 1:
                this.projectionAlgorithm = "Prototype";
                break;
            case 2:
                this.projectionAlgorithm = "Min. Pixel";
                break;
            case 3:
                this.projectionAlgorithm = "Max. Pixel";
                break;
            default:
                this.projectionAlgorithm = "<unknown>";
                break;
        } // projection algorithm
        // A 13-byte name followed by one dropped byte, the same pattern as the allocation key.
        this.projectionAlgorithmName = HeaderStringReader.readString(file, 13);
        Input.ByteArray(file, 1); // skip unused one byte field
        // Three rotation floats followed by four threshold ints, kept as read.
        this.xRotation = file.readFloat();
        this.yRotation = file.readFloat();
        this.zRotation = file.readFloat();
        this.thresholdMin1 = file.readInt();
        this.thresholdMax1 = file.readInt();
        this.thresholdMin2 = file.readInt();
        this.thresholdMax2 = file.readInt();
        this.echoTrainLength = file.readShort();

        // Codes 0 to 3 are named; other values give "<unknown>".
        switch (file.readShort()) // echo type
        {
            case 0:
                this.echoType = "Normal";
                break;
            case 1:
                this.echoType = "Fractional";
                break;
            case 2:
                this.echoType = "Effective";
                break;
            case 3:
                this.echoType = "Effective Fractional";
                break;
            default:
                this.echoType = "<unknown>";
                break;
        } // echo type
        // Codes 0 to 2 are named; other values give "<unknown>".
        switch (file.readShort()) // preparatory pulse
        {
            case 0:
                this.preparatoryPulse = "None";
                break;
            case 1:
                this.preparatoryPulse = "IR";
                break;
            case 2:
                this.preparatoryPulse = "DE";
                break;
            default:
                this.preparatoryPulse = "<unknown>";
                break;
        } // preparatory pulse
        this.cardiacPhaseNumber = file.readShort();
        // Codes 0 and 1 map to Off and On; anything else gives "<unknown>".
        switch (file.readShort()) // variable echo
        {
            case 0:
                this.variableEcho = "Off";
                break;
            case 1:
                this.variableEcho = "On";
                break;
            default:
                this.variableEcho = "<unknown>";
                break;
        } // variable echo
        // Two single-byte strings back to back with no dropped byte between or after them, unlike
        // rasLetter.
        this.referenceImage = HeaderStringReader.readString(file, 1);
        this.summaryImage = HeaderStringReader.readString(file, 1);
        this.defaultWindow = file.readShort() & 0xffff;
        this.defaultLevel = file.readShort();
        // Five ints, then five floats, then two 16-byte strings, all kept without interpretation.
        this.intSlop1 = file.readInt();
        this.intSlop2 = file.readInt();
        this.intSlop3 = file.readInt();
        this.intSlop4 = file.readInt();
        this.intSlop5 = file.readInt();
        this.floatSlop1 = file.readFloat();
        this.floatSlop2 = file.readFloat();
        this.floatSlop3 = file.readFloat();
        this.floatSlop4 = file.readFloat();
        this.floatSlop5 = file.readFloat();
        this.stringSlop1 = HeaderStringReader.readString(file, 16);
        this.stringSlop2 = HeaderStringReader.readString(file, 16);
        this.scanAcquisitionNumber = file.readShort();
        this.magnitudeWeightingFlag = file.readShort();
        this.scaleWeightedVenc = file.readFloat();
        this.geImageIntegrity = file.readShort();
        // A four-byte int between two-byte fields; its width must match the file or
        // frequencyDirection and vacularMode shift.
        this.numberOfPhases = file.readInt() ;
        this.frequencyDirection = file.readShort();
        // The final read; the file pointer now rests just past the header, which callers can use
        // only if they know the layout ends here.
        this.vacularMode = file.readShort();
    } // constructor

    /**
     * Returns 1022, or 1052 when the constructor ran with niftiFormat set. Within this class only
     * the constructor changes headerLength, so the value is fixed once construction completes.
     */
    public int getHeaderLength()
    {
        return this.headerLength;
    } // public int getHeaderLength()

    /**
     * Puts all the header items in an InfoList object.
     * @return the header items represented as an InfoList object.
     */
    public InfoList toInfoList() throws InfoListException
    {
        // A new InfoList is built on each call; nothing is cached between calls, so the result
        // reflects the final fields at every call.
        InfoList theInfoList = new InfoList();
        // Lookups must use these keys character for character, including the spaces in "user_CV
        // bitmap" and "phase_contrast_flow axis"; renaming a key changes what every reader of this
        // list sees.
        theInfoList.putInfo("image_suite_ID", this.imageSuiteId);
        // Values are passed in their field types without conversion; which putInfo overload
        // receives each one is decided at compile time from that type.
        theInfoList.putInfo("total_scan_time", this.totalScanTime);
        theInfoList.putInfo("slice_thickness", this.sliceThickness);
        theInfoList.putInfo("matrix_in_x_direction", this.matrixX);
        theInfoList.putInfo("matrix_in_y_direction", this.matrixY);
        theInfoList.putInfo("FoV_x_direction", this.fovX);
        theInfoList.putInfo("FoV_y_direction", this.fovY);
        theInfoList.putInfo("image_dimension_x_direction", this.imageDimensionX);
        theInfoList.putInfo("image_dimension_y_direction", this.imageDimensionY);
        theInfoList.putInfo("pixel_size_x_direction", this.pixelSizeX);
        theInfoList.putInfo("pixel_size_y_direction", this.pixelSizeY);
        theInfoList.putInfo("IV_contrast+agent_used", this.ivContrastAgent);
        theInfoList.putInfo("oral_contrast_agent_used", this.oralContrastAgent);
        theInfoList.putInfo("image_contrast_mode", this.imageContrastMode);
        theInfoList.putInfo("series_this_image_was_prescribed_from", this.prescribedSeries);
        theInfoList.putInfo("image_this_image_was_prescribed_from", this.prescribedImage);
        theInfoList.putInfo("screen_format", this.screenFormat);
        theInfoList.putInfo("scan_spacing_mm", this.scanSpacing);
        // Compression goes in as its toString text rather than as the ImageCompression object.
        theInfoList.putInfo("image_compression", this.imageCompression.toString());
        theInfoList.putInfo("scout_type", this.scoutType);
        theInfoList.putInfo("foreign_image_revision", this.foreignImageRevision);
        theInfoList.putInfo("repetition_time", this.repetitionTime);
        theInfoList.putInfo("inversion_time", this.inversionTime);
        theInfoList.putInfo("echo_time_2", this.echoTime2);
        theInfoList.putInfo("number_of_echoes", this.numberOfEchoes);
        theInfoList.putInfo("table_delta", this.tableDelta);
        theInfoList.putInfo("number_of_excitations", this.numberOfExcitations);
        theInfoList.putInfo("contiguous_slices", this.contiguousSlices);
        theInfoList.putInfo("cardiac_heart_rate", this.cardiacHeartRate);
        theInfoList.putInfo("delay_after_trigger", this.delayAfterTrigger);
        theInfoList.putInfo("average_SAR", this.averageSar);
        theInfoList.putInfo("peak_SAR", this.peakSar);
        theInfoList.putInfo("SAR_monitored", this.sarMonitored);
        theInfoList.putInfo("trigger_window", this.triggerWindow);
        theInfoList.putInfo("cardiac_TR", this.cardiacTr);
        theInfoList.putInfo("images_per_cardiac_cycle", this.imagesPerCardiacCycle);
        theInfoList.putInfo("transmitter_gain", this.transmitterGain);
        theInfoList.putInfo("attenuator_R1", this.attenuatorR1);
        theInfoList.putInfo("attenuator_R2", this.attenuatorR2);
        theInfoList.putInfo("flip_angle", this.flipAngle);
        theInfoList.putInfo("minimum_delay_after_trigger", this.minimumDelayAfterTrigger);
        theInfoList.putInfo("total_number_of_cardiac_phases", this.totalCardiacPhases);
        theInfoList.putInfo("frequency_phase_swapped", this.frequencyPhaseSwapped);
        theInfoList.putInfo("pause_interval", this.pauseInterval);
        theInfoList.putInfo("pause_time", this.pauseTime);
        theInfoList.putInfo("oblique_plane", this.obliquePlane);
        theInfoList.putInfo("image_offset", this.imageOffset);
        theInfoList.putInfo("center_frequency", this.centerFrequency);
        theInfoList.putInfo("auto_center_frequency", this.autoCenterFrequency);
        theInfoList.putInfo("auto_transmit_gain", this.autoTransmitGain);
        theInfoList.putInfo("auto_attenuator_R1", this.autoAttenuatorR1);
        theInfoList.putInfo("auto_attenuator_R2", this.autoAttenuatorR2);
        // The key here contains a space, not an underscore, between "CV" and "bitmap".
        theInfoList.putInfo("user_CV bitmap", this.userCvBitmap);
        theInfoList.putInfo("center_frequency_method", this.centerFrequencyMethod);
        theInfoList.putInfo("imaging_mode", this.imagingMode);
        theInfoList.putInfo("imaging_options", this.imagingOptions);
        theInfoList.putInfo("pulse_sequence_type", this.pulseSequenceType);
        theInfoList.putInfo("pulse_sequence_mode", this.pulseSequenceMode);
        theInfoList.putInfo("pulse_sequence_name", this.pulseSequenceName);
        theInfoList.putInfo("PSD_creation_date_time", this.psdCreationDateTime);
        theInfoList.putInfo("pulse_sequnce_name_in_PSD", this.pulseSequenceNameInPsd);
        theInfoList.putInfo("coil_type", this.coilType);
        theInfoList.putInfo("coil_name", this.coilName);
        theInfoList.putInfo("surface_coil_type", this.surfaceCoilType);
        theInfoList.putInfo("extremity_coil", this.extremityCoil);
        theInfoList.putInfo("raw_data_run_number", this.rawDataRunNumber);
        // The only long value in the list, carrying the unsigned field strength.
        theInfoList.putInfo("calibrated_field_strength", this.calibratedFieldStrength);
        theInfoList.putInfo("saturation", this.saturation);
        theInfoList.putInfo("variable_bandwidth", this.variableBandwidth);
        theInfoList.putInfo("number_of_slices_in_scan_group", this.numberOfSlicesInScanGroup);
        theInfoList.putInfo("graphically_prescribed", this.graphicallyPrescribed);
        theInfoList.putInfo("inter_image_location_delay", this.interImageLocationDelay);
        theInfoList.putInfo("user_defined_variable_0", this.userDefinedVariable0);
        theInfoList.putInfo("user_defined_variable_1", this.userDefinedVariable1);
        theInfoList.putInfo("user_defined_variable_2", this.userDefinedVariable2);
        theInfoList.putInfo("user_defined_variable_3", this.userDefinedVariable3);
        theInfoList.putInfo("user_defined_variable_4", this.userDefinedVariable4);
        theInfoList.putInfo("user_defined_variable_5", this.userDefinedVariable5);
        theInfoList.putInfo("user_defined_variable_6", this.userDefinedVariable6);
        theInfoList.putInfo("user_defined_variable_7", this.userDefinedVariable7);
        theInfoList.putInfo("user_defined_variable_8", this.userDefinedVariable8);
        theInfoList.putInfo("user_defined_variable_9", this.userDefinedVariable9);
        theInfoList.putInfo("user_defined_variable_10", this.userDefinedVariable10);
        theInfoList.putInfo("user_defined_variable_11", this.userDefinedVariable11);
        theInfoList.putInfo("user_defined_variable_12", this.userDefinedVariable12);
        theInfoList.putInfo("user_defined_variable_13", this.userDefinedVariable13);
        theInfoList.putInfo("user_defined_variable_14", this.userDefinedVariable14);
        theInfoList.putInfo("user_defined_variable_15", this.userDefinedVariable15);
        theInfoList.putInfo("user_defined_variable_16", this.userDefinedVariable16);
        theInfoList.putInfo("user_defined_variable_17", this.userDefinedVariable17);
        theInfoList.putInfo("user_defined_variable_18", this.userDefinedVariable18);
        theInfoList.putInfo("user_defined_variable_19", this.userDefinedVariable19);
        theInfoList.putInfo("user_defined_variable_20", this.userDefinedVariable20);
        theInfoList.putInfo("user_defined_variable_21", this.userDefinedVariable21);
        theInfoList.putInfo("user_defined_variable_22", this.userDefinedVariable22);
        theInfoList.putInfo("projection_angle", this.projectionAngle);
        theInfoList.putInfo("concat_sat_type", this.concatSatType);
        theInfoList.putInfo("image_allocation_key", this.imageAllocationKey);
        theInfoList.putInfo("creating_genesis_version", this.creatingGenesisVersion);
        theInfoList.putInfo("current_genesis_version", this.currentGenesisVersion);
        theInfoList.putInfo("sat_annotation", this.satAnnotation);
        theInfoList.putInfo("intensity_correction", this.intensityCorrection);
        theInfoList.putInfo("R_sat_location", this.rSatLocation);
        theInfoList.putInfo("L_sat_location",this.lSatLocation);
        theInfoList.putInfo("A_sat_location", this.aSatLocation);
        theInfoList.putInfo("P_sat_location", this.pSatLocation);
        theInfoList.putInfo("S_sat_location", this.sSatLocation);
        theInfoList.putInfo("I_sat_location", this.iSatLocation);
        theInfoList.putInfo("X_sat_thickness", this.xSatThickness);
        theInfoList.putInfo("Y_sat_thickness", this.ySatThickness);
        theInfoList.putInfo("Z_sat_thickness", this.zSatThickness);
        // As with "user_CV bitmap", this key mixes an underscore and a space.
        theInfoList.putInfo("phase_contrast_flow axis", this.phaseContrastFlowAxis);
        theInfoList.putInfo("phase_contrast_velocity_encoding", this.phaseContrastVelocityEncoding);
        theInfoList.putInfo("slice_thickness_disclaimer", this.sliceThicknessDisclaimer);
        theInfoList.putInfo("auto_manual_prescan", this.autoManualPrescan);
        theInfoList.putInfo("prescan_changes", this.prescanChanges);
        theInfoList.putInfo("image_type", this.imageType);
        theInfoList.putInfo("collapse_image", this.collapseImage);
        theInfoList.putInfo("user_defined_variable_23", this.userDefinedVariable23);
        theInfoList.putInfo("user_defined_variable_24", this.userDefinedVariable24);
        theInfoList.putInfo("projection_algorithm", this.projectionAlgorithm);
        theInfoList.putInfo("projection_algorithm_name", this.projectionAlgorithmName);
        theInfoList.putInfo("X_rotation", this.xRotation);
        theInfoList.putInfo("Y_rotation", this.yRotation);
        theInfoList.putInfo("Z_rotation", this.zRotation);
        theInfoList.putInfo("threshold_min_1", this.thresholdMin1);
        theInfoList.putInfo("threshold_max_1", this.thresholdMax1);
        theInfoList.putInfo("threshold_min_2", this.thresholdMin2);
        theInfoList.putInfo("threshold_max_2", this.thresholdMax2);
        theInfoList.putInfo("echo_train_length", this.echoTrainLength);
        theInfoList.putInfo("echo_type", this.echoType);
        theInfoList.putInfo("preparatory_pulse", this.preparatoryPulse);
        theInfoList.putInfo("cardiac_phase_number", this.cardiacPhaseNumber);
        theInfoList.putInfo("variable_echo", this.variableEcho);
        theInfoList.putInfo("reference_image", this.referenceImage);
        theInfoList.putInfo("summary_image", this.summaryImage);
        theInfoList.putInfo("default_window", this.defaultWindow);
        theInfoList.putInfo("default_level", this.defaultLevel);
        theInfoList.putInfo("int_slop_1", this.intSlop1);
        theInfoList.putInfo("int_slop_2", this.intSlop2);
        theInfoList.putInfo("int_slop_3", this.intSlop3);
        theInfoList.putInfo("int_slop_4", this.intSlop4);
        theInfoList.putInfo("int_slop_5", this.intSlop5);
        theInfoList.putInfo("float_slop_1", this.floatSlop1);
        theInfoList.putInfo("float_slop_2", this.floatSlop2);
        theInfoList.putInfo("float_slop_3", this.floatSlop3);
        theInfoList.putInfo("float_slop_4", this.floatSlop4);
        theInfoList.putInfo("float_slop_5", this.floatSlop5);
        theInfoList.putInfo("string_slop_1", this.stringSlop1);
        theInfoList.putInfo("string_slop_2", this.stringSlop2);
        theInfoList.putInfo("scan_acquisition_number", this.scanAcquisitionNumber);
        theInfoList.putInfo("magnitude_weighting_flag", this.magnitudeWeightingFlag);
        theInfoList.putInfo("scale_weighted_VENC", this.scaleWeightedVenc);
        theInfoList.putInfo("GE_image_integrity", this.geImageIntegrity);
        theInfoList.putInfo("number_of_phases", this.numberOfPhases);
        theInfoList.putInfo("frequency_direction", this.frequencyDirection);
        theInfoList.putInfo("vacular_mode", this.vacularMode);

        // Identification, date, geometry, echo and pixel data size entries are added as a separate
        // group after all the others.
        theInfoList.putInfo("image_number", this.imageNumber);
        // Date fields are passed as the Date objects produced during construction, not as
        // formatted text.
        theInfoList.putInfo("allocated_image_date_time", this.allocatedImageDateTime);
        theInfoList.putInfo("actual_image_date_time", this.actualImageDateTime);
        theInfoList.putInfo("last_change_date_time", this.lastChangeDateTime);
        theInfoList.putInfo("plane_type", this.planeType);
        theInfoList.putInfo("RAS_letter", this.rasLetter);
        // Location, center, normal and corner coordinates go in as floats, one entry per
        // component.
        theInfoList.putInfo("image_location", this.imageLocation);
        theInfoList.putInfo("R_center_coordinate", this.rCenterCoordinate);
        theInfoList.putInfo("A_center_coordinate", this.aCenterCoordinate);
        theInfoList.putInfo("S_center_coordinate", this.sCenterCoordinate);
        theInfoList.putInfo("R_Normal_coordinate", this.rNormalCoordinate);
        theInfoList.putInfo("A_Normal_coordinate", this.aNormalCoordinate);
        theInfoList.putInfo("S_Normal_coordinate", this.sNormalCoordinate);
        theInfoList.putInfo("top_left_hand_corner_R_location", this.topLeftR);
        theInfoList.putInfo("top_left_hand_corner_A_location", this.topLeftA);
        theInfoList.putInfo("top_left_hand_corner_S_location", this.topLeftS);
        theInfoList.putInfo("top_right_hand_corner_R_location", this.topRightR);
        theInfoList.putInfo("top_right_hand_corner_A_location", this.topRightA);
        theInfoList.putInfo("top_right_hand_corner_S_location", this.topRightS);
        theInfoList.putInfo("bottom_right_hand_corner_R_location", this.bottomRightR);
        theInfoList.putInfo("bottom_right_hand_corner_A_location", this.bottomRightA);
        theInfoList.putInfo("bottom_right_hand_corner_S_location", this.bottomRightS);
        theInfoList.putInfo("echo_time", this.echoTime);
        theInfoList.putInfo("echo_number", this.echoNumber);
        theInfoList.putInfo("pixel_data_size_as_stored", this.pixelDataSizeStored);
        // The key repeats the word "compressed" and must be used exactly as written.
        theInfoList.putInfo("compressed_pixel_data_size_compressed", this.compressedPixelDataSize);
        theInfoList.putInfo("pixel_data_size_uncompressed", this.pixelDataSizeUncompressed);

        // Every putInfo call above has run by this point; an InfoListException from any of them
        // ends the method before returning.
        return theInfoList;
    }

    /**
     * Builds one line per field, each indented two spaces and ended with Platform.NEW_LINE, in the
     * same order the constructor reads the fields. Unlike toInfoList it also includes the study
     * and series numbers.
     */
    @Override
    public String toString()
    {
        // Date fields are appended through Date.toString, so their text depends on the JVM default
        // time zone, and a null Date would print as "null". Labels repeat the wording of the
        // InfoList keys, misspellings included, so the two outputs can be matched by eye.
        return "Image Header:" + Platform.NEW_LINE +
                "  Image suite ID = " + this.imageSuiteId + Platform.NEW_LINE +
                "  Image study number = " + this.imageStudyNumber + Platform.NEW_LINE +
                "  Image series number = " + this.imageSeriesNumber + Platform.NEW_LINE +
                "  Image number = " + this.imageNumber + Platform.NEW_LINE +
                "  Allocated Image date/time = " + this.allocatedImageDateTime + Platform.NEW_LINE +
                "  Actual Image date/time = " + this.actualImageDateTime + Platform.NEW_LINE +
                "  Total scan time = " + this.totalScanTime + Platform.NEW_LINE +
                "  Slice thickness = " + this.sliceThickness + Platform.NEW_LINE +
                "  Matrix in the x-direction = " + this.matrixX + Platform.NEW_LINE +
                "  Matrix in the y-direction = " + this.matrixY + Platform.NEW_LINE +
                "  Field of view in the x-direction = " + this.fovX + Platform.NEW_LINE +
                "  Field of view in the y-direction = " + this.fovY + Platform.NEW_LINE +
                "  Image dimension in the x-direction = " + this.imageDimensionX + Platform.NEW_LINE +
                "  Image dimension in the y-direction = " + this.imageDimensionY + Platform.NEW_LINE +
                "  Pixel size in the x-direction = " + this.pixelSizeX + Platform.NEW_LINE +
                "  Pixel size in the y-direction = " + this.pixelSizeY + Platform.NEW_LINE +
                "  IV contrast agent used = " + this.ivContrastAgent + Platform.NEW_LINE +
                "  Oral contrast agent used = " + this.oralContrastAgent + Platform.NEW_LINE +
                "  Image contrast mode = " + this.imageContrastMode + Platform.NEW_LINE +
                "  Series this image was prescribed from = " + this.prescribedSeries + Platform.NEW_LINE +
                "  Image this image was prescribed from = " + this.prescribedImage + Platform.NEW_LINE +
                "  Screen format = " + this.screenFormat + Platform.NEW_LINE +
                "  Plane type of this image = " + this.planeType + Platform.NEW_LINE +
                "  Scan spacing (in mm) = " + this.scanSpacing + Platform.NEW_LINE +
                "  Image compression = " + this.imageCompression.toString() + Platform.NEW_LINE +
                "  Scout type = " + this.scoutType + Platform.NEW_LINE +
                "  RAS letter = " + this.rasLetter + Platform.NEW_LINE +
                "  Image location = " + this.imageLocation + Platform.NEW_LINE +
                "  R center coordinate location = " + this.rCenterCoordinate + Platform.NEW_LINE +
                "  A center coordinate location = " + this.aCenterCoordinate + Platform.NEW_LINE +
                "  S center coordinate location = " + this.sCenterCoordinate + Platform.NEW_LINE +
                "  R Normal coordinate = " + this.rNormalCoordinate + Platform.NEW_LINE +
                "  A Normal coordinate = " + this.aNormalCoordinate + Platform.NEW_LINE +
                "  S Normal coordinate = " + this.sNormalCoordinate + Platform.NEW_LINE +
                "  Top left hand corner R location = " + this.topLeftR + Platform.NEW_LINE +
                "  Top left hand corner A location = " + this.topLeftA + Platform.NEW_LINE +
                "  Top left hand corner S location = " + this.topLeftS + Platform.NEW_LINE +
                "  Top right hand corner R location = " + this.topRightR + Platform.NEW_LINE +
                "  Top right hand corner A location = " + this.topRightA + Platform.NEW_LINE +
                "  Top right hand corner S location = " + this.topRightS + Platform.NEW_LINE +
                "  Bottom right hand corner R location = " + this.bottomRightR + Platform.NEW_LINE +
                "  Bottom right hand corner A location = " + this.bottomRightA + Platform.NEW_LINE +
                "  Bottom right hand corner S location = " + this.bottomRightS + Platform.NEW_LINE +
                "  Foreign image revision = " + this.foreignImageRevision + Platform.NEW_LINE +
                "  Repetition time = " + this.repetitionTime + Platform.NEW_LINE +
                "  Inversion time = " + this.inversionTime + Platform.NEW_LINE +
                "  Echo time = " + this.echoTime + Platform.NEW_LINE +
                "  Echo time 2 = " + this.echoTime2 + Platform.NEW_LINE +
                "  Number of echoes = " + this.numberOfEchoes + Platform.NEW_LINE +
                "  Echo number = " + this.echoNumber + Platform.NEW_LINE +
                "  Table delta = " + this.tableDelta + Platform.NEW_LINE +
                "  Number of excitations = " + this.numberOfExcitations + Platform.NEW_LINE +
                "  Contiguous slices = " + this.contiguousSlices + Platform.NEW_LINE +
                "  Cardiac heart rate = " + this.cardiacHeartRate + Platform.NEW_LINE +
                "  Delay after trigger = " + this.delayAfterTrigger + Platform.NEW_LINE +
                "  Average SAR = " + this.averageSar + Platform.NEW_LINE +
                "  Peak SAR = " + this.peakSar + Platform.NEW_LINE +
                "  SAR monitored = " + this.sarMonitored + Platform.NEW_LINE +
                "  Trigger window = " + this.triggerWindow + Platform.NEW_LINE +
                "  Cardiac TR = " + this.cardiacTr + Platform.NEW_LINE +
                "  Images per cardiac cycle = " + this.imagesPerCardiacCycle + Platform.NEW_LINE +
                "  Transmitter gain = " + this.transmitterGain + Platform.NEW_LINE +
                "  Attenuator R1 = " + this.attenuatorR1 + Platform.NEW_LINE +
                "  Attenuator R2 = " + this.attenuatorR2 + Platform.NEW_LINE +
                "  Flip angle = " + this.flipAngle + Platform.NEW_LINE +
                "  Minimum delay after trigger = " + this.minimumDelayAfterTrigger + Platform.NEW_LINE +
                "  Total number of cardiac phases = " + this.totalCardiacPhases + Platform.NEW_LINE +
                "  Frequency phase swapped = " + this.frequencyPhaseSwapped + Platform.NEW_LINE +
                "  Pause interval = " + this.pauseInterval + Platform.NEW_LINE +
                "  Pause time = " + this.pauseTime + Platform.NEW_LINE +
                "  Oblique plane = " + this.obliquePlane + Platform.NEW_LINE +
                "  Image offset = " + this.imageOffset + Platform.NEW_LINE +
                "  Center frequency = " + this.centerFrequency + Platform.NEW_LINE +
                "  Auto center frequency = " + this.autoCenterFrequency + Platform.NEW_LINE +
                "  Auto transmit gain = " + this.autoTransmitGain + Platform.NEW_LINE +
                "  Auto attenuator R1 = " + this.autoAttenuatorR1 + Platform.NEW_LINE +
                "  Auto attenuator R2 = " + this.autoAttenuatorR2 + Platform.NEW_LINE +
                "  User CV bitmap = " + this.userCvBitmap + Platform.NEW_LINE +
                "  Center frequency method = " + this.centerFrequencyMethod + Platform.NEW_LINE +
                "  Imaging mode = " + this.imagingMode + Platform.NEW_LINE +
                "  Imaging options = " + this.imagingOptions + Platform.NEW_LINE +
                "  Pulse sequence type = " + this.pulseSequenceType + Platform.NEW_LINE +
                "  Pulse sequence mode = " + this.pulseSequenceMode + Platform.NEW_LINE +
                "  Pulse sequence name = " + this.pulseSequenceName + Platform.NEW_LINE +
                "  PSD creation date/time = " + this.psdCreationDateTime + Platform.NEW_LINE +
                "  Pulse sequnce name in PSD = " + this.pulseSequenceNameInPsd + Platform.NEW_LINE +
                "  Coil type = " + this.coilType + Platform.NEW_LINE +
                "  Coil name = " + this.coilName + Platform.NEW_LINE +
                "  Surface coil type = " + this.surfaceCoilType + Platform.NEW_LINE +
                "  Extremity coil = " + this.extremityCoil + Platform.NEW_LINE +
                "  Raw data run number = " + this.rawDataRunNumber + Platform.NEW_LINE +
                "  Calibrated field strength = " + this.calibratedFieldStrength + Platform.NEW_LINE +
                "  Saturation = " + this.saturation + Platform.NEW_LINE +
                "  Variable bandwidth = " + this.variableBandwidth + Platform.NEW_LINE +
                "  Number of slices in scan group = " + this.numberOfSlicesInScanGroup + Platform.NEW_LINE +
                "  Graphically prescribed = " + this.graphicallyPrescribed + Platform.NEW_LINE +
                "  Inter-image location delay = " + this.interImageLocationDelay + Platform.NEW_LINE +
                "  User defined variable 0 = " + this.userDefinedVariable0 + Platform.NEW_LINE +
                "  User defined variable 1 = " + this.userDefinedVariable1 + Platform.NEW_LINE +
                "  User defined variable 2 = " + this.userDefinedVariable2 + Platform.NEW_LINE +
                "  User defined variable 3 = " + this.userDefinedVariable3 + Platform.NEW_LINE +
                "  User defined variable 4 = " + this.userDefinedVariable4 + Platform.NEW_LINE +
                "  User defined variable 5 = " + this.userDefinedVariable5 + Platform.NEW_LINE +
                "  User defined variable 6 = " + this.userDefinedVariable6 + Platform.NEW_LINE +
                "  User defined variable 7 = " + this.userDefinedVariable7 + Platform.NEW_LINE +
                "  User defined variable 8 = " + this.userDefinedVariable8 + Platform.NEW_LINE +
                "  User defined variable 9 = " + this.userDefinedVariable9 + Platform.NEW_LINE +
                "  User defined variable 10 = " + this.userDefinedVariable10 + Platform.NEW_LINE +
                "  User defined variable 11 = " + this.userDefinedVariable11 + Platform.NEW_LINE +
                "  User defined variable 12 = " + this.userDefinedVariable12 + Platform.NEW_LINE +
                "  User defined variable 13 = " + this.userDefinedVariable13 + Platform.NEW_LINE +
                "  User defined variable 14 = " + this.userDefinedVariable14 + Platform.NEW_LINE +
                "  User defined variable 15 = " + this.userDefinedVariable15 + Platform.NEW_LINE +
                "  User defined variable 16 = " + this.userDefinedVariable16 + Platform.NEW_LINE +
                "  User defined variable 17 = " + this.userDefinedVariable17 + Platform.NEW_LINE +
                "  User defined variable 18 = " + this.userDefinedVariable18 + Platform.NEW_LINE +
                "  User defined variable 19 = " + this.userDefinedVariable19 + Platform.NEW_LINE +
                "  User defined variable 20 = " + this.userDefinedVariable20 + Platform.NEW_LINE +
                "  User defined variable 21 = " + this.userDefinedVariable21 + Platform.NEW_LINE +
                "  User defined variable 22 = " + this.userDefinedVariable22 + Platform.NEW_LINE +
                "  Projection angle = " + this.projectionAngle + Platform.NEW_LINE +
                "  Concat sat type = " + this.concatSatType + Platform.NEW_LINE +
                "  Image allocation key = " + this.imageAllocationKey + Platform.NEW_LINE +
                "  Last change date/time for this image = " + this.lastChangeDateTime + Platform.NEW_LINE +
                "  Genesis version that created this image = " + this.creatingGenesisVersion + Platform.NEW_LINE +
                "  Current Genesis version = " + this.currentGenesisVersion + Platform.NEW_LINE +
                "  Pixel data size as stored = " + this.pixelDataSizeStored + Platform.NEW_LINE +
                "  Compressed pixel data size compressed = " + this.compressedPixelDataSize + Platform.NEW_LINE +
                "  Pixel data size uncompressed = " + this.pixelDataSizeUncompressed + Platform.NEW_LINE +
                "  Sat annotation = " + this.satAnnotation + Platform.NEW_LINE +
                "  Intensity correction = " + this.intensityCorrection + Platform.NEW_LINE +
                "  R sat location = " + this.rSatLocation + Platform.NEW_LINE +
                "  L sat location = " + this.lSatLocation + Platform.NEW_LINE +
                "  A sat location = " + this.aSatLocation + Platform.NEW_LINE +
                "  P sat location = " + this.pSatLocation + Platform.NEW_LINE +
                "  S sat location = " + this.sSatLocation + Platform.NEW_LINE +
                "  I sat location = " + this.iSatLocation + Platform.NEW_LINE +
                "  X sat thickness = " + this.xSatThickness + Platform.NEW_LINE +
                "  Y sat thickness = " + this.ySatThickness + Platform.NEW_LINE +
                "  Z sat thickness = " + this.zSatThickness + Platform.NEW_LINE +
                "  Phase contrast flow axis = " + this.phaseContrastFlowAxis + Platform.NEW_LINE +
                "  Phase contrast velocity encoding = " + this.phaseContrastVelocityEncoding + Platform.NEW_LINE +
                "  Slice thickness disclaimer = " + this.sliceThicknessDisclaimer + Platform.NEW_LINE +
                "  Auto/manual prescan = " + this.autoManualPrescan + Platform.NEW_LINE +
                "  Prescan changes = " + this.prescanChanges + Platform.NEW_LINE +
                "  Image type = " + this.imageType + Platform.NEW_LINE +
                "  Collapse image = " + this.collapseImage + Platform.NEW_LINE +
                "  User defined variable 23 = " + this.userDefinedVariable23 + Platform.NEW_LINE +
                "  User defined variable 24 = " + this.userDefinedVariable24 + Platform.NEW_LINE +
                "  Projection algorithm = " + this.projectionAlgorithm + Platform.NEW_LINE +
                "  Projection algorithm name = " + this.projectionAlgorithmName + Platform.NEW_LINE +
                "  X rotation = " + this.xRotation + Platform.NEW_LINE +
                "  Y rotation = " + this.yRotation + Platform.NEW_LINE +
                "  Z rotation = " + this.zRotation + Platform.NEW_LINE +
                "  Threshold min 1 = " + this.thresholdMin1 + Platform.NEW_LINE +
                "  Threshold max 1 = " + this.thresholdMax1 + Platform.NEW_LINE +
                "  Threshold min 2 = " + this.thresholdMin2 + Platform.NEW_LINE +
                "  Threshold max 2 = " + this.thresholdMax2 + Platform.NEW_LINE +
                "  Echo train length = " + this.echoTrainLength + Platform.NEW_LINE +
                "  Echo type = " + this.echoType + Platform.NEW_LINE +
                "  Preparatory pulse = " + this.preparatoryPulse + Platform.NEW_LINE +
                "  Cardiac phase number = " + this.cardiacPhaseNumber + Platform.NEW_LINE +
                "  Variable echo = " + this.variableEcho + Platform.NEW_LINE +
                "  Reference image = " + this.referenceImage + Platform.NEW_LINE +
                "  Summary image = " + this.summaryImage + Platform.NEW_LINE +
                "  Default window = " + this.defaultWindow + Platform.NEW_LINE +
                "  Default level = " + this.defaultLevel + Platform.NEW_LINE +
                "  Int slop 1 = " + this.intSlop1 + Platform.NEW_LINE +
                "  Int slop 2 = " + this.intSlop2 + Platform.NEW_LINE +
                "  Int slop 3 = " + this.intSlop3 + Platform.NEW_LINE +
                "  Int slop 4 = " + this.intSlop4 + Platform.NEW_LINE +
                "  Int slop 5 = " + this.intSlop5 + Platform.NEW_LINE +
                "  Float slop 1 = " + this.floatSlop1 + Platform.NEW_LINE +
                "  Float slop 2 = " + this.floatSlop2 + Platform.NEW_LINE +
                "  Float slop 3 = " + this.floatSlop3 + Platform.NEW_LINE +
                "  Float slop 4 = " + this.floatSlop4 + Platform.NEW_LINE +
                "  Float slop 5 = " + this.floatSlop5 + Platform.NEW_LINE +
                "  String slop 1 = " + this.stringSlop1 + Platform.NEW_LINE +
                "  String slop 2 = " + this.stringSlop2 + Platform.NEW_LINE +
                "  Scan acquisition number = " + this.scanAcquisitionNumber + Platform.NEW_LINE +
                "  Magnitude weighting flag = " + this.magnitudeWeightingFlag + Platform.NEW_LINE +
                "  Scale weighted VENC = " + this.scaleWeightedVenc + Platform.NEW_LINE +
                "  GE Image integrity = " + this.geImageIntegrity + Platform.NEW_LINE +
                "  Number of phases = " + this.numberOfPhases + Platform.NEW_LINE +
                "  Frequency direction = " + this.frequencyDirection + Platform.NEW_LINE +
                "  Vacular mode = " + this.vacularMode + Platform.NEW_LINE;
    }
} // ImageHeader
