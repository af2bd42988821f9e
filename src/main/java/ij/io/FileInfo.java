/*
 * Builds the description of one DICOM image from the tags that a DicomTagReader exposes: its size,
 * pixel type, byte order, calibration, rescale and window values, palette and VOI look-up tables,
 * and the references that form a key object. The DICOM constructor fills the fields in a fixed
 * order. It reads the functional group sequences before choosing a pixel spacing, and it sets the
 * bit depth before signedness, palettes and samples per pixel refine fileType. Then it computes
 * bytesPerFrame from the final values. Callers read the public fields directly, and cloneObject
 * gives a copy with its own patient position and orientation.
 */
package ij.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

import pl.com.pixel.med.dicomReader.DicomTagReader;
import pl.com.pixel.med.dicomReader.DicomTagReadersCache;
import pl.com.pixel.med.dicomReader.dicomData.DicomDataElement;
import pl.com.pixel.med.dicomReader.dicomData.DicomDataSet;
import pl.com.pixel.med.dicomReader.dicomData.DicomStream;
import pl.com.pixel.med.dicomReader.utils.PixelSpacing;
import pl.com.pixel.med.utils.Converter;
import pl.com.pixel.med.utils.coords.Point3DDouble;
import pl.com.pixel.med.utils.lut.VoiLut;

/**
 * Mutable holder whose fields are mostly public; clone is shallow, so only cloneObject separates
 * the position and orientation data of a copy from its source.
 */
public class FileInfo implements Cloneable{
	
	private static Logger LOGGER = Logger.getLogger(FileInfo.class.getName());
	
	    /**
	     * Evaluated once when the class loads, so a later change of the logger level does not
	     * switch the palette dumps in the constructor on or off.
	     */
	    private static final boolean DEBUG = LOGGER.isDebugEnabled();
		/**
		 * Pixel type codes stored in fileType; getBytesPerPixel, getType and isColorImage map each
		 * code to a size, a name and a color flag.
		 */
		public static final int GRAY8=0, GRAY16_SIGNED=1, GRAY16_UNSIGNED=2,
			GRAY32_INT=3, GRAY32_FLOAT=4, COLOR8=5, RGB=6, RGB_PLANAR=7,
			BITMAP=8, ARGB=9, BGR=10, GRAY32_UNSIGNED=11, RGB48=12,
			GRAY12_UNSIGNED=13,GRAY24_UNSIGNED=14,BARG=15,GRAY64_FLOAT=16;

		/**
		 * Format codes for fileFormat; the DICOM constructor ends with DICOM, the no-arg
		 * constructor sets UNKNOWN.
		 */
		public static final int UNKNOWN=0, RAW=1, TIFF=2, GIF_OR_JPG=3,
			FITS=4, BMP=5, DICOM=6, ZIP_ARCHIVE=7, PGM=8;
			
		/**
		 * Compression codes; the no-arg constructor sets COMPRESSION_NONE, while the DICOM
		 * constructor leaves compression at 0, which is COMPRESSION_UNKNOWN.
		 */
		public static final int COMPRESSION_UNKNOWN=0, COMPRESSION_NONE=1,
			LZW=2, LZW_WITH_DIFFERENCING=3;		

		/** File format (TIFF, GIF_OR_JPG, etc). */
		public int fileFormat;

		/** File type (GRAY8, GRAY16_UNSIGNED, RGB, etc). */
		public int fileType;

		/**Dicom modality.*/
		public String modality;
		
		/** File name */
		private String fileName;

		/** Directory */
		public String directory;
		
		/** URL that the image was loaded from */
		public String url;

		/** Image width */
		public int width;

		/** Image height */
		public int height;

		/** Offset to beginning of image data */
		public int offset = 0;

		/** Number of images */
		public int nImages;

		/** Number of gap bytes between images. */
		public int gapBetweenImages;

		/** If true, 8-bit and 16-bit pixel values are inverted in look-up tables. */
		public boolean whiteIsZero;

		/** If true, multi-byte images are in little-endian (Intel) byte order */
		public boolean intelByteOrder;

		/** LZW, PackBits, etc. */
		public int compression;

		/** Offsets to TIFF image strips */
		public int[] stripOffsets;

		/** Sizes of TIFF image strips */
		public int[] stripLengths;

		/** Number of colors in LUT */
		public int lutSize;

		/** Reds */
		public byte[] reds;

		/** Greens */
		public byte[] greens;

		/** Blues */
		public byte[] blues;

		/** Color or grayscale pixel data */
		public Object pixels;
		
		/** Debugging information. */
		public String debugInfo;

		/** Slice labels (Each label must not have a line break.) */
		public String[] sliceLabels;
		
		/** Extra un-decoded information about the image */
		public String info;

		public InputStream inputStream;

		/** Pixel width in unit */
		public double pixelWidth=1.0;

		/** Pixel height in unit */
		public double pixelHeight=1.0;

		/** Pixel depth in unit */
		public double pixelDepth=1.0;

		public String contrast;
		
		public String unit;
		
		public int calibrationFunction;
		
		public double[] coefficients;
		
		public String valueUnit;
		
		public double frameInterval;
		
		public String description;
		
		   /**
		    * toString reports this value instead of offset whenever it is positive.
		    */
		   public long longOffset;
		   public int[] metaDataTypes;
		   public byte[][] metaData;
		   
		   /**
		    * Boxed so that null marks a missing tag, since both window values are read with a null
		    * default.
		    */
		   public Double   windowCenter;
		   public Double windowWidth;
		   /**
		    * The constructor assigns the same value to rescaleInterceptCopy, so
		    * getRescaleInterceptCopy still returns the value read from the file if a caller
		    * changes this public field.
		    */
		   public double rescaleIntercept;
		   public double rescaleSlope;
		   public String rescaleType;
		   public String imageOrientation;
		   public String patientPosition;
		   /**
		    * Three coordinates parsed by getImagePosition, or three Double.MAX_VALUE entries when
		    * parsing fails.
		    */
		   public double[] imagePositionPatient;
		   public Point3DDouble imagePositionPatientP;
		   /**
		    * Six direction values parsed by getImageOrientation, or six Double.MAX_VALUE entries
		    * when parsing fails.
		    */
		   public double[] imageOrientationPatient;
		   public double gantryTilt=0.;
		   /**
		    * Null when the slice location tag is missing, because it is read with a null default.
		    */
		   public Double sliceLocation;
		   public double sliceThickness;
		   public String frameOfReferenceUID;   
		   /**
		    * Both stay null when their source string has two characters or fewer or cannot be
		    * parsed.
		    */
		   public PixelSpacing pixelSpacing;
		   public PixelSpacing imagerPixelSpacing;
		   /**
		    * Records which spacing updatePixelSpacingData applied during construction; it stays
		    * null when neither spacing could be parsed.
		    */
		   public PixelSpacingCalibrationMode initialPixelSpacingMode;
  
		   /**
		    * getPixelSpacing treats BOTH like PIXEL_SPACING, and updatePixelSpacingData applies
		    * nothing when the priority is BOTH.
		    */
		   public static enum PixelSpacingCalibrationMode {
		       PIXEL_SPACING,  IMAGER_PIXEL_SPACING, BOTH};

		   public int samplesPerPixel;
		   public int bitsAllocated;
		   public int bitsStored;
		   public int pixelRepresentation;
		   public  String kVP;
		   public String mAs;
		   
			/**
			 * 0 gives the interleaved types RGB and YBR_FULL for three-sample images, and 1 gives
			 * RGB_PLANAR and YBR_FULL_PLANAR.
			 */
			public int planarConfiguration=0;
			/**
			 * Read from the same tag as photometricInterpretation, but with an empty default, so
			 * the contains and startsWith checks in the constructor and in resetWhiteIsZero get a
			 * string even when the tag is missing.
			 */
			public String photoInterpretation ="";
			public int highBit;
			public boolean signed=false;
			
			/**
			 * These codes follow GRAY64_FLOAT in the type list. getBytesPerPixel returns 0 and
			 * getType returns an empty string for them, while isColorImage returns true.
			 */
			public static final int YBR_FULL=17;
			public static final int YBR_FULL_PLANAR=18;
			public static final int YBR_FULL_422=19;
			
			/**
			 * Integer.MIN_VALUE marks that the corresponding tag was not found.
			 */
			public int smallestImagePixelValue=Integer.MIN_VALUE;
			public int largestImagePixelValue=Integer.MIN_VALUE;
			
	        public DicomDataElement getPixelDataElement() {
	                return pixelDataElement;
	        }

	        /**
	         * Stays null when the reader finds no pixel data element.
	         */
	        private DicomDataElement pixelDataElement;
	        
	        private String path;
	        
	        public String getPath(){
	                return path;
	        }
			
			/**
			 * Null when the file has no VOI LUT sequence, item or LUT data, or when building the
			 * table fails.
			 */
			private VoiLut voiLut = null;
			
			/**
			 * Opened by the DICOM constructor. The constructor closes it itself when
			 * DicomStream.isDontHoldFileStream() is true; otherwise closeDicomStream does.
			 */
			private DicomStream dicomStream;
			
			public int numberOfFrames;
			
			public String photometricInterpretation;
			
			public String transferSyntaxUid;
			
			/**
			 * Computed once, at the end of the DICOM constructor, from width, height,
			 * bitsAllocated and samplesPerPixel; later changes to those fields do not update it.
			 */
			public int bytesPerFrame;
			
			public VoiLut getVoiLut ()
			{
				return voiLut;
			}
			
		    public DicomStream getDicomStream (){
		    	return dicomStream;
		    }
			
		    private double rescaleInterceptCopy;
		    
		    public double getRescaleInterceptCopy (){
		    	return rescaleInterceptCopy;
		    }
		    
		    /**
		     * Empty unless the file supplies the tag. readFunctionalGroupsSequence may replace
		     * pixelSpacingStr, and updatePixelSpacingData parses both strings.
		     */
		    private String pixelSpacingStr ="";
			private String imagerPixelSpacingStr ="";
			
			/**
			 * Field initializers run before the constructor body, so construction always uses this
			 * PIXEL_SPACING order. updatePixelSpacingData is only called from the constructor, so
			 * changing this field later does not reapply a spacing.
			 */
			public PixelSpacingCalibrationMode priorityPixelSpacingCalibrationMode =
			        PixelSpacingCalibrationMode.PIXEL_SPACING;

			/**
			 * Set by the parse helpers when a coordinate string holds a part that is not a number.
			 */
			private boolean imageOrientationIncorrect = false;
			private boolean imagePositionIncorrect = false;
					
		/**
		 * Reads every value from tagReader in a fixed order that later steps depend on; throws
		 * IOException for a three-sample YBR_FULL_422 image whose planar configuration is not 0.
		 */
		public FileInfo(DicomTagReader tagReader) throws IOException
		{
			//at first find the pixel data element 
			DicomDataElement temp = tagReader.findElement(0x7FE00010);
	                // pixelDataElement stays null when the file has no pixel data element.
	                if(temp != null) {
	                    pixelDataElement = new DicomDataElement(temp);
	                }
			        path = tagReader.getPath();
             		voiLut = createVoiLut (tagReader);
             		// The two-argument DicomStream constructor is used only when the tag reader
             		// cache is switched off.
             		if(DicomTagReadersCache.isUseDicomTagReadersCache()) {
			           dicomStream = new DicomStream (path);
             		} else {
             		   dicomStream = new DicomStream (path, true);
             		}
			// Defaults to a single frame when the tag is missing, and is forced to 0 when the
			// reader reports that the file is not an image.
			numberOfFrames = tagReader.getIntValueForElement (0x00280008, 1);
            if (! tagReader.isDicomImageFile())
            {
            	numberOfFrames = 0;
            }
            
            photometricInterpretation = tagReader.getStringValueForElement (0x00280004);
                        
            transferSyntaxUid = tagReader.getStringValueForElement (0x00020010, "1.2.840.10008.1.2");
            
            imageOrientation = tagReader.getStringValueForElement (0x00200037, " "); 

            fileFormat = RAW;
            setFileName(tagReader.getFileName());
	        directory = tagReader.getDirectory();
	        offset = 0;
	        // Provisional; the byte order is set again from the reader's stream near the end of
	        // the constructor.
	        intelByteOrder = true;
	        // Any bitsAllocated other than 8, 12 or 32 leaves the image typed as unsigned 16-bit
	        // unless later steps change it.
	        fileType = GRAY16_UNSIGNED;
	        fileFormat = DICOM;
	      
	        // Modality falls back to "xx" when the tag is missing.
	        modality = tagReader.getStringValueForElement(0x00080060, "xx");
	      
	        nImages = 1;
	        samplesPerPixel = tagReader.getIntValueForElement(0x00280002, 1); 
	        photoInterpretation = tagReader.getStringValueForElement(0x00280004, "");
	        planarConfiguration = tagReader.getIntValueForElement(0x00280006, 0);
	        height = tagReader.getIntValueForElement(0x00280010, 0); 
	        width = tagReader.getIntValueForElement(0x00280011, 0); 
	        // Defaults to 0.0 here when the tag is missing, not the 1.0 that the field initializer
	        // gives.
	        pixelDepth = tagReader.getDoubleValueForElement(0x00180088,0.0);
	        
	        //value: pixelSpacing
	        pixelSpacingStr = tagReader.getStringValueForElement(0x00280030, "");
	        //value: pixelSpacing in imager space
	        imagerPixelSpacingStr = tagReader.getStringValueForElement(0x00181164, "");
	        //value:gantryTilt
           gantryTilt	 = tagReader.getDoubleValueForElement(0x00181120, 0.); 
	        sliceThickness	        = tagReader.getDoubleValueForElement(0x00180050, 0.);
	        
	        DicomDataSet sharedFunctionalGroupsSequence = tagReader.getSubDatasetFromElement(0x52009229, true);
	        // Shared groups are read before per-frame groups, so per-frame values win when both
	        // carry them. Both overwrite the pixel spacing string, the slice thickness and the
	        // gantry tilt read above from the top-level tags.
	        readFunctionalGroupsSequence(sharedFunctionalGroupsSequence);
	        
	        DicomDataSet perframeFunctionalGroupsSequence = tagReader.getSubDatasetFromElement(0x52009230, true);
	        readFunctionalGroupsSequence(perframeFunctionalGroupsSequence);
	         
	        // Must run before anything reads keyObject; it stays null when the file references no
	        // SOP instances.
	        createKeyObject (tagReader);
	        
	        //prioritize between pixel spacing and imager pixel spacing
	        updatePixelSpacingData();
	        
	        // Bit depth defaults to 16 when the tags are missing. For example, bitsAllocated 8
	        // gives GRAY8, and 16 keeps GRAY16_UNSIGNED.
	        highBit = tagReader.getIntValueForElement(0x00280102, 0);
	        bitsStored = tagReader.getIntValueForElement(0x00280101, 16);
	        bitsAllocated = tagReader.getIntValueForElement(0x00280100, 16);
	        if(bitsAllocated==8)
	        	fileType = GRAY8;
	        else if(bitsAllocated==12)
	        	fileType = GRAY12_UNSIGNED;
	        else if(bitsAllocated==32)
	        	fileType = GRAY32_UNSIGNED;

	        pixelRepresentation = tagReader.getIntValueForElement(0x00280103, 0);
	        
	        // A signed image still typed GRAY16_UNSIGNED becomes GRAY16_SIGNED here. 8-, 12- and
	        // 32-bit images keep the type chosen from bitsAllocated; a signed 32-bit one becomes
	        // GRAY32_INT below.
	        if(pixelRepresentation==1){
	        	if (fileType == GRAY16_UNSIGNED) fileType = GRAY16_SIGNED;
	        	signed = true;
	        }
	        
	         // windowWidth
            // windowCenter
	        windowCenter = tagReader.getDoubleValueForElement(0x00281050, null);
	        windowWidth = tagReader.getDoubleValueForElement(0x00281051,null);
	      
	        // The chained assignment stores one value in both fields; the intercept defaults to 0
	        // and the slope to 1, so missing tags leave values unchanged.
	        rescaleInterceptCopy = rescaleIntercept= tagReader.getDoubleValueForElement(0x00281052, 0.); 
	        rescaleSlope = tagReader.getDoubleValueForElement(0x00281053,1.);
	        rescaleType = tagReader.getStringValueForElement(0x00281054, "US"); 
	        patientPosition = tagReader.getStringValueForElement(0x00185100, " ");
	        String pos = tagReader.getStringValueForElement(0x00200032,"");
	        // Position and orientation are parsed from backslash-separated strings, and the empty
	        // default marks them incorrect.
	        imagePositionPatient = getImagePosition(pos);
	        imagePositionPatientP = new Point3DDouble (imagePositionPatient);
	        String orient = tagReader.getStringValueForElement(0x00200037, "");
            imageOrientationPatient = getImageOrientation(orient);
	        
	        smallestImagePixelValue = tagReader.getIntValueForElement(0x00280106, Integer.MIN_VALUE);
	        largestImagePixelValue = tagReader.getIntValueForElement(0x00280107, Integer.MIN_VALUE);
	       	        
	        frameOfReferenceUID = tagReader.getStringValueForElement(0x00200052, "");
	        
	        //slice location
	        sliceLocation = tagReader.getDoubleValueForElement(0x00201041, null); 
	        contrast = tagReader.getStringValueForElement(0x00180010, "");
	        kVP  = tagReader.getStringValueForElement(0x00180060, "");
	        mAs  = tagReader.getStringValueForElement(0x00181152, "");
	        
	        //color data
	        DicomDataElement redPaletteColorLookupTableDescriptor = tagReader.findElement(0x00281101);
	        // Each color channel is decoded with its own descriptor. A channel whose data element
	        // is missing yields null, which keeps the image from becoming COLOR8.
	        reds = getLut(tagReader.findElement(0x00281201),
	                        redPaletteColorLookupTableDescriptor);
	        
                DicomDataElement greenPaletteColorLookupTableDescriptor = tagReader.findElement(0x00281102);            
	        greens = getLut(tagReader.findElement(0x00281202), greenPaletteColorLookupTableDescriptor);
	        
	        DicomDataElement bluePaletteColorLookupTableDescriptor = tagReader.findElement(0x00281103);
	        blues = getLut(tagReader.findElement(0x00281203),bluePaletteColorLookupTableDescriptor);
			if (reds!=null && DEBUG) LOGGER.debug("redLut: " + Converter.arrayToString(reds));
			if (greens!=null && DEBUG) LOGGER.debug("greenLut: " + Converter.arrayToString(greens));
			if (blues!=null && DEBUG) LOGGER.debug("blueLut: " + Converter.arrayToString(blues));
			// An unsigned 8-bit image becomes indexed color only when all three tables exist with
			// equal length; for example, three 256-entry tables give lutSize 256.
			if (fileType==GRAY8 && !signed && reds!=null && greens!=null && blues!=null &&
			reds.length==greens.length && reds.length==blues.length) {
				fileType = COLOR8;
				lutSize = reds.length;
			}

			// Runs after the palette check, so only a 32-bit image that is still GRAY32_UNSIGNED
			// becomes GRAY32_INT.
			if ((fileType == GRAY32_UNSIGNED) && signed) fileType = GRAY32_INT;
	        // Color, planar, YBR or YBR_422 images
	        if (samplesPerPixel == 3) {			
	         // For three-sample images whose interpretation starts with RGB, a planar
	         // configuration other than 0 or 1 leaves the bit-depth type in place.
	         if(photoInterpretation.startsWith("RGB"))
	        	{
	            if (planarConfiguration == 0) {
	            	
	                fileType = RGB;
	                
	            } else if (planarConfiguration == 1) {
	            	
	                fileType = RGB_PLANAR;
	                
	            }
	        	} else if (photoInterpretation.contains("YBR_FULL_422")) {
				// The stream is closed before throwing, so a rejected file is not left open.
				if (planarConfiguration != 0) {
					dicomStream.close();
					throw new IOException(
							"Planar configuration must be 0 for YBR_FULL_422 photo interpretation.");
				}
	        		fileType = YBR_FULL_422;
	        	} else if (photoInterpretation.contains("YBR_FULL")) {
				// This test must follow the YBR_FULL_422 test, because "YBR_FULL_422" also
				// contains "YBR_FULL" and would otherwise be typed YBR_FULL.
				if (planarConfiguration == 0) {
					fileType = YBR_FULL;
				} else if (planarConfiguration == 1) {
					fileType = YBR_FULL_PLANAR;
				}
			}
	        	
	        }else if(photoInterpretation.contains("MONOCHROME1")){
	        	// Only images that do not have three samples per pixel are checked for
	        	// MONOCHROME1, so a three-sample image never gets whiteIsZero here.
	        	whiteIsZero=true;
	        }
	        
	      // A reader without a stream is treated as little-endian.
	      if (tagReader.getDicomStream() == null || tagReader.getDicomStream().isLittleEndian()) {
				intelByteOrder = true;
	      } else {
				intelByteOrder = false;
	      }
	      
	        // Must come after all size and type fields are final; for example, 512 by 512, 16 bits
	        // and 1 sample give 524288 bytes.
	        bytesPerFrame = calculateBytesPerFrame(this);
	        // Closes both this object's stream and the reader's stream when the platform setting
	        // says streams must not stay open.
	        if (DicomStream.isDontHoldFileStream()) {
	            dicomStream.close();
	            tagReader.closeDicomStream();
	        }
		}

	/**
	 * Close errors are logged and not rethrown, so callers need no error handling. The call may
	 * follow an earlier close done by the constructor.
	 */
	public void closeDicomStream (){
		try {
			if (dicomStream != null) {
				dicomStream.close();
			}
		} catch (IOException e) {
			LOGGER.error ("DicomStream close failed", e);
		}
	}
	

	
	/**
	 * Does nothing for null, and reads only one item of each sequence. When the pixel measures
	 * item exists, it replaces pixelSpacingStr, kept if that tag is missing, and sliceThickness,
	 * with its default if that tag is missing.
	 */
	private void readFunctionalGroupsSequence(DicomDataSet dicomDataSetSequence) {
    // some files provide pixel spacing data in a FunctionalGroupsSequence rather than in the PixelSpacing tag
    
    if (dicomDataSetSequence != null) {
        DicomDataSet item = dicomDataSetSequence.getSubDatasetFromElement(0xFFFEE000, true);
            if(item != null) {
                // Only the first item of the group is searched, so later items never change the
                // spacing, thickness or tilt.
                DicomDataSet picMeasureSeq = item.getSubDatasetFromElement(0x00289110, false);
            if(picMeasureSeq != null) {         
                DicomDataSet picMeasureSeqItem = picMeasureSeq.getSubDatasetFromElement(0xFFFEE000, true);
                if(picMeasureSeqItem != null) {
                    pixelSpacingStr = picMeasureSeqItem.getStringValueForElement(
                        0x00280030, pixelSpacingStr);
                    sliceThickness = picMeasureSeqItem.getDoubleValueForElement(0x00180050, 1.0);
                }
            }
            DicomDataSet acqDetailsSeq = item.getSubDatasetFromElement(0x00189304, false);
            if(acqDetailsSeq != null) {         
                DicomDataSet acqDetailsSeqItem = acqDetailsSeq.getSubDatasetFromElement(0xFFFEE000, true);
                if(acqDetailsSeqItem != null) {
                    // Overwrites the top-level gantry tilt whenever this item exists, using 0 when
                    // the item lacks the tag.
                    gantryTilt	 = acqDetailsSeqItem.getDoubleValueForElement(0x00181120, 0.); 
                }
            }           
            
        }  
    }
    }
    
    /**
     * Created lazily by createKeyObject on the first referenced SOP item found; otherwise it stays
     * null.
     */
    private KeyObject keyObject;
    
    /**
     * Takes the concept name code from the first item of its sequence, then walks every referenced
     * series and every referenced SOP item under the first evidence item. The code values stay
     * null when the concept name sequence is missing.
     */
    private void createKeyObject (DicomTagReader tagReader)
    {
    	String codeValue = null;
    	String codingSchemeDesignator = null;
    	String codeMeaning = null;
    	
    	DicomDataSet conceptNameCodeSequence = tagReader.getSubDatasetFromElement(0x0040A043, true);
    	if(conceptNameCodeSequence != null) {
            DicomDataSet conceptNameCodeSequenceItem = 
                conceptNameCodeSequence.getSubDatasetFromElement(0xFFFEE000, true);
            if(conceptNameCodeSequenceItem != null) {
            	codeValue = conceptNameCodeSequenceItem.getStringValueForElement(0x00080100);
                codingSchemeDesignator = conceptNameCodeSequenceItem.getStringValueForElement(0x00080102);
                codeMeaning = conceptNameCodeSequenceItem.getStringValueForElement(0x00080104);
                
            }
        }
    	
        DicomDataSet currentRequestedProcedureEvidenceSequence
           = tagReader.getSubDatasetFromElement(0x0040A375, true);        
     if(currentRequestedProcedureEvidenceSequence != null) {
         DicomDataSet currentRequestedProcedureEvidenceSequenceItem = 
             currentRequestedProcedureEvidenceSequence.getSubDatasetFromElement(0xFFFEE000, true);
         if(currentRequestedProcedureEvidenceSequenceItem != null) {
        	 currentRequestedProcedureEvidenceSequenceItem.getStringValueForElement(0x0020000D);
        	 DicomDataSet referencedSeriesSequence = currentRequestedProcedureEvidenceSequenceItem.getSubDatasetFromElement(0x00081115, true);
             if(referencedSeriesSequence != null) {
            	 // Each data element of the referenced series sequence is visited, and elements
            	 // without a subdataset are skipped.
            	 int numberOfDataElementsOfStudy = referencedSeriesSequence.getNumberOfDataElements();
            	 for(int j = 0; j < numberOfDataElementsOfStudy; j++) {
                         DicomDataElement referencedSeriesSequenceDataElement = referencedSeriesSequence.getDataElement(j);
                         if(referencedSeriesSequenceDataElement != null) {
                             DicomDataSet referencedSeriesSequenceSubDataSet = referencedSeriesSequenceDataElement.getSubDataSet();
                             if(referencedSeriesSequenceSubDataSet != null) {
                            	 // May be null; it is passed to addReferencedSopInstanceUid as it
                            	 // is, paired with each SOP instance UID of this series.
                            	 String referencedSeriesInstanceUID = referencedSeriesSequenceSubDataSet.getStringValueForElement(0x0020000E);
                            	 
                            	 DicomDataSet referencedSOPSequence = referencedSeriesSequenceSubDataSet.getSubDatasetFromElement(0x00081199, true);
                            	 if(referencedSOPSequence != null) {
                                	 int numberOfDataElements = referencedSOPSequence.getNumberOfDataElements();
                                	 for(int i = 0; i < numberOfDataElements; i++) {
                                             DicomDataElement referencedSOPSequenceDataElement = referencedSOPSequence.getDataElement(i);
                                             if(referencedSOPSequenceDataElement != null) {
                                                 DicomDataSet referencedSOPSequenceSubDataSet = referencedSOPSequenceDataElement.getSubDataSet();
                                                 if(referencedSOPSequenceSubDataSet!= null) {
                                                	 
                                                	 //create key as soon required
                                                	 if (keyObject == null){
                                                		 // Created from the concept code read above, once,
                                                		 // for the first referenced SOP item of any series.
                                                		 keyObject = new KeyObject (codeValue, codingSchemeDesignator, codeMeaning);
                                                	 }
                                                	 
                                                	 //create a list of referenced SOPUID
                                                	 String referencedSopInstanceUID = referencedSOPSequenceSubDataSet.getStringValueForElement(0x00081155);
                                                	 // SOP items without an instance UID add nothing,
                                                	 // although the key object may already have been
                                                	 // created for them.
                                                	 if (referencedSopInstanceUID != null) {
                                                		 
                                                		 keyObject.addReferencedSopInstanceUid(referencedSeriesInstanceUID, referencedSopInstanceUID);
                                                	 }
                                                 }
                                             }
                                	 }
                                
                                }
                            }
                         }
                         
                         
                     }
            	 
             }
        	 
        	 
         }
     }
    }
    
    
		/**
		 * Splits on single backslashes into at most six parts; "1\0\0\0\1\0" gives six doubles.
		 * Fewer parts leave the remaining entries 0.0. Any part that is not a number, including
		 * the empty string from a missing tag, makes the result six Double.MAX_VALUE entries and
		 * sets the orientation flag.
		 */
		private double[] getImageOrientation(String orient) {
			double[] res = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
			double[] resEx = new double[6];
			try {
    		    String[] str = orient.split("\\\\", 6);
    			for (int i = 0; i < str.length; i++) { 
    				resEx[i] = Double.parseDouble(str[i]); 
    			}
    			res = resEx;
			} catch (NumberFormatException ex) {
				setImageOrientationIncorrect(true);
			}
    		
			return res;
		}

		/**
		 * Same scheme as getImageOrientation with three parts; "-10\5.5\0" gives {-10, 5.5, 0}. A
		 * part that is not a number, including an empty string, gives three Double.MAX_VALUE
		 * entries and sets the position flag.
		 */
		private double[] getImagePosition(String pos) {
			double[] res = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
			double[] resEx = new double[3];
			try {
			    String[] str = pos.split("\\\\", 3);
				for (int i = 0; i < str.length; i++) resEx[i] = Double.parseDouble(str[i]);
				res= resEx;
			} catch (NumberFormatException ex) {
				setImagePositionIncorrect(true);
			}
			return res;
		}

		/**
		 * Returns null when the sequence, its first item or the LUT data is absent, including
		 * absence signaled by a NullPointerException. Any other failure is logged as a warning and
		 * also yields null.
		 */
		private VoiLut createVoiLut(DicomTagReader tagReader) {
			try {
				DicomDataSet voiLutSq = tagReader.getSubDatasetFromElement(0x00283010,true);// 00283010 - VOI LUT Sequence
				DicomDataSet voiLutItem = voiLutSq.getSubDatasetFromElement(0xFFFEE000,true);// via voi lut sequence take the voi lut item element
				DicomDataElement lutElem = voiLutItem.findElement(0x00283006);//3006 - LUT Data, the element holding the values of the lut
				if (lutElem == null || lutElem.getBytes() == null) {
					return null;
				}
				
				String name = voiLutItem.getStringValueForElement(0x00283003, null);
				
				DicomDataElement lutDescriptorElem = voiLutItem.findElement(0x00283002);//LutDescriptorElem
				// The descriptor is optional; without it the table is built with a null descriptor
				// and VR 0.
				byte[] lutDescriptor = (lutDescriptorElem != null) ? lutDescriptorElem.getBytes() : null;
				int lutDescriptorVr = (lutDescriptorElem != null) ? lutDescriptorElem.getVr() : 0;
	                                
				return new VoiLut(name, lutElem.getBytes(), lutDescriptor, lutDescriptorVr);
			} catch (NullPointerException ex) {//there is no such item
				return null;
			} catch (Exception ex) {
				LOGGER.warn("Problem in createVoiLut: " + ex.toString());
				return null;
			}
		}
		
		/**
		 * Strings of two characters or fewer are ignored, so an empty tag leaves its spacing null.
		 * The spacing preferred by priorityPixelSpacingCalibrationMode is applied, with the other
		 * one as fallback, and initialPixelSpacingMode records which one was used.
		 */
		private void updatePixelSpacingData(){
	        if (pixelSpacingStr.length() > 2) {
	             pixelSpacing = parsePixelSpacing (pixelSpacingStr);

	        }
	        if (imagerPixelSpacingStr.length() > 2) {
	        	imagerPixelSpacing = parsePixelSpacing (imagerPixelSpacingStr);
	        }

	        if (priorityPixelSpacingCalibrationMode == PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING) {
	            if (imagerPixelSpacing != null) {
	            	applyPixelSpacing (imagerPixelSpacing);
	                initialPixelSpacingMode = PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING;
	            } else if (pixelSpacing != null){
	            	applyPixelSpacing (pixelSpacing);
	                initialPixelSpacingMode = PixelSpacingCalibrationMode.PIXEL_SPACING;
	            }
	        } else if (priorityPixelSpacingCalibrationMode == PixelSpacingCalibrationMode.PIXEL_SPACING) {
	            if (pixelSpacing != null) {
	            	applyPixelSpacing (pixelSpacing);
	                initialPixelSpacingMode = PixelSpacingCalibrationMode.PIXEL_SPACING;
	            } else if (imagerPixelSpacing != null){
	            	applyPixelSpacing (imagerPixelSpacing);
	                initialPixelSpacingMode = PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING;
	            }
	        }
		}

	/**
	 * Integer arithmetic, with the division by 8 done after the multiplication; a 256 by 256 RGB
	 * image with 8 bits gives 256*256*8*3/8 = 196608.
	 */
	public static int calculateBytesPerFrame (FileInfo fi) {

		return fi.width*fi.height*fi.bitsAllocated*fi.samplesPerPixel/8;
	}
	
	
	/**
	 * Returns the lut data as a byte array, one byte per entry.
	 */
	protected byte[] getLut(DicomDataElement d, DicomDataElement descriptor) {
		// A missing data element gives no table at all.
		if(d == null) return null;
		if(descriptor != null) {
        	byte[] descriptorBytes = descriptor.getBytes();
        	// Descriptor values are read as little-endian 16-bit numbers; an odd trailing byte is
        	// ignored.
        	short[] descriptorShorts = new short[descriptorBytes != null ? descriptorBytes.length/2 : 0];
        	if (descriptorBytes != null) {
        	    ByteBuffer.wrap(descriptorBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(descriptorShorts);
        	}
        	// A third descriptor value of 8 means one byte per entry, so the bytes are copied
        	// unchanged; for example, 256 bytes give 256 entries.
        	if(descriptorShorts.length > 2 && descriptorShorts[2] == 8 ) {
        	    byte[] value = d.getBytes();
        	    if(value == null) return null;
        	    int length = lutValueLength(d, value);
        	    byte[] lut = new byte[length];
        	    for (int i=0; i<length; i++) lut[i] = value[i];
        	    return lut;
        	}
		}
		byte[] value = d.getBytes();
		
		if(value == null) return null;
		// Otherwise entries are 16 bits wide, so a 512-byte value gives 256 entries. The byte at
		// index 2i+1 is kept for each entry, and non-zero bytes at even indexes are counted and
		// logged.
		int length = lutValueLength(d, value)/2;
		byte[] lut = new byte[length];
		int unsupportedEntriesCount = 0;
		for (int i=0; i<length; i++) {
		    //keep the second byte of each 16 bit entry; entries with a non-zero first byte are not supported
		    lut[i] = value[2*i+1];
		    if (value[2*i] != 0) unsupportedEntriesCount++;
		}
		if (unsupportedEntriesCount != 0) { LOGGER.error("Unsupoorted 16 bit lut entries counnt " + unsupportedEntriesCount); }
		return lut;
	}

	/**
	 * Uses the smaller of the declared value length and the bytes actually held, never less than
	 * 0.
	 */
	private static int lutValueLength(DicomDataElement d, byte[] value) {
		return Math.max(0, Math.min(d.getValueLength(), value.length));
	}


    /**
     * A null spacing changes nothing. If either dimension is 0, the unit becomes "pixel" and the
     * current pixel width and height are kept.
     */
    protected void applyPixelSpacing (PixelSpacing ps){
    	if (ps == null) {
    			return ;
    		}

    	if (ps.pixelWidth != 0.0 && ps.pixelHeight != 0.0) {
    		pixelWidth = ps.pixelWidth;
    		pixelHeight = ps.pixelHeight;
    		setUnit (ps.unit);
    	} else {
    		setUnit ("pixel");
    	}
    	 
    }
    
    
    /**
     * Expects two numbers around the first backslash, with the first becoming yscale and the
     * second xscale; "0.7\0.5" gives xscale 0.5 and yscale 0.7. A missing or leading backslash
     * logs a warning and returns null, and a NumberFormatException returns null as well.
     */
    public static PixelSpacing parsePixelSpacing (String pixelSpacingString) {

    if (pixelSpacingString == null || pixelSpacingString.length() == 0) {
        return null;
       }
    int i = pixelSpacingString.indexOf ('\\'); // values are separated by a single backslash
    if (i <= 0) {
        LOGGER.warn ("Wrong pixel spacing string format: '" + pixelSpacingString + "'");
        return null;
    }
    PixelSpacing ps = null;

    try {
        double yscale = Converter.string2double(pixelSpacingString.substring(0, i));
        double xscale = Converter.string2double(pixelSpacingString.substring(i + 1));
        ps = new PixelSpacing (xscale, yscale);
    } catch (NumberFormatException e) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug ("Bad pixelSpacing string format: " + pixelSpacingString);
        }
    }

    return ps;
    }

    
    /**
	 * @param unit the unit to set; "pixel" is used when it is null or empty
	 */
	private void setUnit(String unit)
	{
		if (unit != null && !unit.isEmpty())
		{
			this.unit = unit;
		}
		else
		{
			this.unit = "pixel";
		}
	}
	
	 /**
	  * Each value is preceded by a tab so the row lines up under getImagePixelAttributesHeader.
	  */
	 public String getImagePixelAttributesInformation (){
	    StringBuilder sb = new StringBuilder();
           
	    sb.append ("\t" + width);
	    sb.append ("\t" + height);
	    sb.append ("\t" + numberOfFrames);
	    sb.append ("\t" + samplesPerPixel);
	    sb.append ("\t" + bitsAllocated);
	    sb.append ("\t" + planarConfiguration);
	    sb.append ("\t" + photometricInterpretation);
	    return sb.toString();
	}
	 
	/**
	 * Column titles match getImagePixelAttributesInformation in order, plus a trailing name column
	 * that the row itself does not provide.
	 */
	public static String getImagePixelAttributesHeader () {
		
		StringBuilder sb = new StringBuilder();        
		sb.append ("\twidth");
		sb.append ("\theight");
		sb.append ("\tframes");
		sb.append ("\tsamples");
		sb.append ("\tbitsAll");
		sb.append ("\tplanar");
		sb.append ("\tphoto");
		sb.append ("\t\tname");
        return sb.toString();
	}
	 
	/** Constructs a FileInfo object with default values. */
	public FileInfo() {
		// All other fields keep their initializer values; for example, pixel sizes stay 1.0 and
		// the orientation and position arrays stay null.
		fileFormat = UNKNOWN;
		fileType = GRAY8;
		setFileName("Untitled");
		directory="";
		url="";
		nImages = 1;
		compression = COMPRESSION_NONE;
	}

	/** Returns the number of bytes per pixel. */
	public int getBytesPerPixel() {
		// GRAY12_UNSIGNED and the three YBR codes fall to the default case and report 0 bytes per
		// pixel.
		switch (fileType) {
			case GRAY8: case COLOR8: case BITMAP:
				return 1;
			case GRAY16_SIGNED: case GRAY16_UNSIGNED:
				return 2;
			case GRAY64_FLOAT:
				return 8;
			case GRAY32_INT: case GRAY32_UNSIGNED: case GRAY32_FLOAT: case ARGB: 
						case GRAY24_UNSIGNED: case BARG:
				return 4;
			case RGB: case RGB_PLANAR:case BGR:
				return 3;
			case RGB48:
				return 6;
			default:
				return 0;
		}
	}

	/** Returns a string containing information about this file. */
	@Override
	public String toString() {
		// Includes the rescale values, so two images with equal geometry can be told apart by
		// calibration.
		return
			 "name=" + getFileName() + ", " +
			 "dir=" + directory + ", " +
			 "url=" + url + ", " +
			 "width=" + width + ", " +
			 "height=" + height + ", " +
			 "nImages=" + nImages + ", " +
			 "type=" + getType() + ", " +
			 "offset=" + (longOffset>0L?longOffset:offset) + ", " +
			 "whiteZero=" + (whiteIsZero?"t":"f") + ", " +
			 "Intel=" + (intelByteOrder?"t":"f") + ", " +
			 "lutSize=" + lutSize + ", " +
			 "compression=" + compression+ ", " +
			 "rescaleIntercept=" + rescaleIntercept + ", " +
			 "rescaleSlope=" + rescaleSlope+ ", " +
			 "rescaleType=" + rescaleType
			 ;
	}

	/** Returns the file type as a string. */
	public String getType() {
		// GRAY12_UNSIGNED, GRAY24_UNSIGNED and the YBR codes have no name here and give an empty
		// string.
		switch (fileType) {
			case GRAY8: return "byte";
			case GRAY16_SIGNED: return "short";
			case GRAY16_UNSIGNED: return "ushort";
			case GRAY32_INT: return "int";
			case GRAY32_FLOAT: return "float";
			case ARGB: return "ARGB";
			case BARG: return "BARG";
			case COLOR8: return "byte+lut";
			case RGB: return "RGB";
			case RGB_PLANAR: return "RGB(p)";
			case BGR: return "BGR";
			case BITMAP: return "bitmap";
			case GRAY32_UNSIGNED: return "uint";
			case GRAY64_FLOAT: return "double";
			case RGB48: return "RGB48";
			default: return "";
		}
	}
	
	/**
	 * Expects imageOrientationPatient, imagePositionPatient and imagePositionPatientP to be
	 * non-null, as the DICOM constructor leaves them. Every other array and object, such as the
	 * palette tables and pixelSpacing, stays shared with the source.
	 */
	public FileInfo cloneObject() throws CloneNotSupportedException{
		FileInfo copy = (FileInfo)clone();
		//make sure that the array objects will be deep cloned
		copy.imageOrientationPatient= imageOrientationPatient.clone();
		copy.imagePositionPatient = imagePositionPatient.clone();
		copy.imagePositionPatientP = imagePositionPatientP.copy();
		return copy;
		
	}
	
	/**
	 * Copies every field reference as it is; cloneObject builds on this.
	 */
	@Override
    protected Object clone ()         throws CloneNotSupportedException
                            {
 		//shallow copy
		return super.clone();
		
                            }


	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
		
	}


	/**
	 * @return the fileName
	 */
	public String getFileName()
	{
		return fileName;
	}


	/**
	 * @return the imageOrientationIncorrect
	 */
	public boolean isImageOrientationIncorrect()
	{
		return imageOrientationIncorrect;
	}


	/**
	 * @param imageOrientationIncorrect the imageOrientationIncorrect to set
	 */
	public void setImageOrientationIncorrect(
			boolean imageOrientationIncorrect)
	{
		this.imageOrientationIncorrect = imageOrientationIncorrect;
	}


	/**
	 * @param imageOrientationPatient the imageOrientationPatient to set
	 */
	public void setImageOrientationPatient(double[] imageOrientationPatient)
	{
		this.imageOrientationPatient = imageOrientationPatient;
	}


	/**
	 * @return the imagePositionIncorrect
	 */
	public boolean isImagePositionIncorrect()
	{
		return imagePositionIncorrect;
	}


	/**
	 * @param imagePositionIncorrect the imagePositionIncorrect to set
	 */
	public void setImagePositionIncorrect(boolean imagePositionIncorrect)
	{
		this.imagePositionIncorrect = imagePositionIncorrect;
	}


    /**
     * @return the pixelSpacing
     */
    public PixelSpacing getPixelSpacing(PixelSpacingCalibrationMode pixelSpacingCalibrationMode)
    {
        // A null mode gives no spacing.
        if (pixelSpacingCalibrationMode == null) {
            return null;
        }

        // IMAGER_PIXEL_SPACING returns the imager spacing when present. That case, PIXEL_SPACING
        // and BOTH otherwise all return pixelSpacing, which may itself be null.
        switch (pixelSpacingCalibrationMode) {
            case IMAGER_PIXEL_SPACING:
                if (imagerPixelSpacing != null) {
                    return imagerPixelSpacing;
                }
                // falls back to the pixel spacing
            case PIXEL_SPACING:
            case BOTH:
                return pixelSpacing;

            default:
                return null;
        }
    }


    /**
     * Unlike the constructor, this sets the flag from photoInterpretation whatever the number of
     * samples, and it also clears it when MONOCHROME1 is absent.
     */
    public void resetWhiteIsZero (){
        if (photoInterpretation.contains("MONOCHROME1")) {
            whiteIsZero = true;
        }else {
            whiteIsZero = false;
        }
    }

    public KeyObject getKeyObject (){        
    	return keyObject;
    }

    /**
     * Indexed, packed and YBR types count as color, and gray types do not. BITMAP and any unlisted
     * code return false.
     */
    public boolean isColorImage (){
        switch (fileType) {
        	case FileInfo.GRAY12_UNSIGNED:
        	case FileInfo.GRAY8:
			case FileInfo.GRAY16_SIGNED:
			case FileInfo.GRAY16_UNSIGNED:
			case FileInfo.GRAY24_UNSIGNED:
			case FileInfo.GRAY32_FLOAT:
			case FileInfo.GRAY32_INT:
			case FileInfo.GRAY32_UNSIGNED:
			case FileInfo.GRAY64_FLOAT:
				return false;
				
			case FileInfo.COLOR8:
			case FileInfo.ARGB:	
			case FileInfo.RGB:
			case FileInfo.RGB_PLANAR:
			case FileInfo.BGR:
			case FileInfo.RGB48:
			case FileInfo.BARG:
			case YBR_FULL:
			case YBR_FULL_PLANAR:
			case YBR_FULL_422:
				return true;
			
			case FileInfo.BITMAP:
				
			default:
				return false;
		}
    }
    
    /**
     * Returns the value read without a default, not the photoInterpretation field that defaults to
     * an empty string.
     */
    public String getPhotometricInterpretation() {
		return photometricInterpretation;
	}

}
