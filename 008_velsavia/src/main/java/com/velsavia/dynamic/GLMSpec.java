package com.velsavia.dynamic;

import static com.velsavia.platform.Platform.NEWLINE;

import com.velsavia.dynamic.GLMCorrelates.TUnits;
import com.velsavia.dynamic.Phase.BlockPhase;
import com.velsavia.dynamic.Phase.FunctionPhase;
import com.velsavia.dynamic.Phase.RepeatingBlockPhase;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.XmlErrorHandler;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A specification of a general linear model (GLM) analysis. 
 *
 */
public class GLMSpec
{
	/**
	 * The same encoding is declared in the DTD header, used to turn that header into bytes and
	 * used as the transformer's output encoding. All three must agree.
	 */
	private static final String ENCODING = "ISO-8859-1"; // file encoding
	private static final String ROOT_ELEMENT_NAME = "GLMSpec"; // name of the element at the root of the XML document
	static final String HRF_ELEMENT_NAME ="HRF"; // name of the HRF element.
	private static final String CORRELATES_ELEMENT_NAME ="Correlates"; // name of the correlates element.
	static final String CORRELATE_ELEMENT_NAME ="Correlate"; // name of a correlate element.
	static final String NAME_NAME ="Name"; // name of the name element
	static final String PHASE_ELEMENT_NAME ="Phase"; // name of a phase element.
	static final String REPEATING_BLOCK_ELEMENT_NAME ="RepeatingBlock"; // name of a repeating block phase element.
	static final String BLOCK_PHASE_ELEMENT_NAME ="BlockPhase"; // name of a block phase element.
	static final String FUNCTION_PHASE_ELEMENT_NAME ="FunctionPhase"; // name of a function phase element.
	static final String REST_FIRST_ATTRIBUTE_NAME ="RestFirst"; // name of the RestFirst attribute.
	static final String REST_DURATION_ATTRIBUTE_NAME ="RestDuration"; // name of the RestDuration attribute.
	static final String STIMULUS_DURATION_ATTRIBUTE_NAME ="StimulusDuration"; // name of the StimulusDuration attribute.
	static final String PHASE_ONSET_ATTRIBUTE_NAME ="Onset"; // name of the onset attribute of a phase.
	static final String BLOCK_PHASE_DURATION_ATTRIBUTE_NAME ="Duration"; // name of the duration attribute of a block phase.
	static final String FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME ="Formula"; // name of the formula attribute of a function phase.
	private static final String TUNITS_ATTRIBUTE_NAME ="TUnits"; // name of the time units attribute.
	static final String T_STATS_NAME ="T-stats"; // name of the t-stats element.
	static final String CONFOUNDS_ELEMENT_NAME ="Confounds"; // name of the confounds element.
	static final String LINEAR_DRIFT_ELEMENT_NAME ="LinearDrift"; // name of the linear drift element.
	static final String N_CYCLES_ATTRIBUTE_NAME ="NCycles"; // name of the number of linear drift cycles attribute.
	static final String CONTRAST_VECTORS_ELEMENT_NAME ="ContrastVectors"; // name of the contrast vectors element
	static final String CONTRAST_VECTOR_ELEMENT_NAME ="ContrastVector"; // name of a single contrast vector element
	static final String CONTRAST_WEIGHTS_ATTRIBUTE_NAME ="Weights"; // name of the contrast vector weights attribute

	/** DTD for a GLMSpec XML file. */
	private static final String DTD =
			  "<?xml version=\"1.0\" encoding=\"" + ENCODING + "\" standalone=\"yes\"?>" + NEWLINE +
			  "<!DOCTYPE " + ROOT_ELEMENT_NAME + " [" + NEWLINE +
			  "  <!ELEMENT " + ROOT_ELEMENT_NAME + " ((" + // specification of the document
			               CORRELATES_ELEMENT_NAME + ", " + HRF_ELEMENT_NAME + "?, " + CONFOUNDS_ELEMENT_NAME + "?, " + CONTRAST_VECTORS_ELEMENT_NAME + "?)|(" +
			               HRF_ELEMENT_NAME + "?, " + CORRELATES_ELEMENT_NAME + ", " + CONFOUNDS_ELEMENT_NAME + "?, " + CONTRAST_VECTORS_ELEMENT_NAME + "?))>" + NEWLINE +
			  "  <!ELEMENT " + HRF_ELEMENT_NAME + " EMPTY>" + NEWLINE + // HRF definition
			  "  <!ATTLIST " + HRF_ELEMENT_NAME + " " +
			               "ResponseDelay" + " CDATA #REQUIRED " +
			               "UndershootDelay" + " CDATA #REQUIRED " +
			               "ResponseDispersion" + " CDATA #REQUIRED " +
			               "UndershootDispersion" + " CDATA #REQUIRED " +
			               "ResponseUndershootRatio" + " CDATA #REQUIRED " +
			               "onsetSeconds" + " CDATA #REQUIRED " +
			               "kernelLengthSeconds" + " CDATA #REQUIRED>" + NEWLINE +
			  "  <!ATTLIST " + ROOT_ELEMENT_NAME + " " +
			               TUNITS_ATTRIBUTE_NAME + " " +
			               "(" + GLMCorrelates.TUnits.TIME.toString() + " | " +
			               GLMCorrelates.TUnits.SCAN.toString() + ") #REQUIRED>" + NEWLINE +
			  "  <!ELEMENT " + CORRELATES_ELEMENT_NAME + " (" + CORRELATE_ELEMENT_NAME + "*)>" + NEWLINE + // correlates
			  "  <!ELEMENT " + CORRELATE_ELEMENT_NAME + " (" + NAME_NAME + ", " + T_STATS_NAME + "?, " + 
			               "(" + REPEATING_BLOCK_ELEMENT_NAME + " | " + PHASE_ELEMENT_NAME + "+))>" + NEWLINE + // a correlate can only be defined in one way: repeating block or custom block
              "  <!ELEMENT " + NAME_NAME + " (#PCDATA)>" + NEWLINE + // name of a correlate
              "  <!ELEMENT " + T_STATS_NAME + " EMPTY>" + NEWLINE + // t-stats requested
			  "  <!ELEMENT " + REPEATING_BLOCK_ELEMENT_NAME + " EMPTY>" + NEWLINE + // repeating block correlate
			  "  <!ATTLIST " + REPEATING_BLOCK_ELEMENT_NAME + " " +
			  				   REST_FIRST_ATTRIBUTE_NAME + " CDATA #IMPLIED " +
			  				   REST_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED " +
			  				   STIMULUS_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + NEWLINE +
			  "  <!ELEMENT " + PHASE_ELEMENT_NAME + " (" + BLOCK_PHASE_ELEMENT_NAME + " | " + FUNCTION_PHASE_ELEMENT_NAME + ")>" + NEWLINE + // correlate phases
			  "  <!ELEMENT " + BLOCK_PHASE_ELEMENT_NAME + " EMPTY>" + NEWLINE + // block correlate phase
			  "  <!ATTLIST " + BLOCK_PHASE_ELEMENT_NAME + " " +
			  				   PHASE_ONSET_ATTRIBUTE_NAME + " CDATA #REQUIRED " + 
			  				   BLOCK_PHASE_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + NEWLINE +
			  "  <!ELEMENT " + FUNCTION_PHASE_ELEMENT_NAME + " EMPTY>" + NEWLINE + // Function correlate phase
			  "  <!ATTLIST " + FUNCTION_PHASE_ELEMENT_NAME + " " +
			  				   PHASE_ONSET_ATTRIBUTE_NAME + " CDATA #REQUIRED " + 
			  				   FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + NEWLINE +
			  "  <!ELEMENT " + CONFOUNDS_ELEMENT_NAME + " (" + LINEAR_DRIFT_ELEMENT_NAME + "?)>" + NEWLINE + // confounds
			  "  <!ELEMENT " + LINEAR_DRIFT_ELEMENT_NAME + " EMPTY>" + NEWLINE + // confounds
			  "  <!ATTLIST " + CONFOUNDS_ELEMENT_NAME + " " +
			  				   N_CYCLES_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + NEWLINE +
			  "  <!ELEMENT " + CONTRAST_VECTORS_ELEMENT_NAME + " (" + CONTRAST_VECTOR_ELEMENT_NAME + "*)>" + NEWLINE + // contrast vectors
			  "  <!ELEMENT " + CONTRAST_VECTOR_ELEMENT_NAME + " (" + NAME_NAME + ")>" + NEWLINE +
			  "  <!ATTLIST " + CONTRAST_VECTOR_ELEMENT_NAME + " " +
			  				   CONTRAST_WEIGHTS_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + NEWLINE +
			  "]>" + NEWLINE;
	
	private static final Transformer transformer; // document transformer
	static
	{
		try
		{ 
			transformer = TransformerFactory.newInstance().newTransformer();
			// The declaration is left out here because writeDocument has already written one, with
			// the inline DTD, ahead of the transformed body. Two declarations would make the file
			// unreadable.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		}
		catch (TransformerConfigurationException e)
		{
			// The class cannot work without a transformer, so a configuration failure stops class
			// loading rather than being reported per call.
			throw new InternalError(e.getMessage());
		}
	}
	
	/** Get an instance of DocumentBuilderFactory. */
	private static final DocumentBuilderFactory documentBuilderFactory	= DocumentBuilderFactory.newInstance();
    static
    {
    	// turn on validation
        documentBuilderFactory.setValidating(true);
        // Elements are matched by their plain tag names, so namespace prefixes would not match.
        documentBuilderFactory.setNamespaceAware(false);
        // refuse external entities; the DTD is always in the internal subset
        try
        {
            // External entities are turned off, so only the internal DTD subset that writeDocument
            // emits can validate a file. A file that relies on an external DTD will not find its
            // declarations.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // feature not supported by this parser
        }
    }
    
    /**
     * The correlates of this GLMSpec.
     */
    private final GLMCorrelates correlates;
    
    /**
     * The confounds of this GLMSpec.
     */
    private final GLMConfounds confounds;
    
    /**
     * The contrast vectors of this GLMSpec.
     */
    private final GLMContrastVector[] contrastVectors;
    
    /**
     * Example correlate made of block phases.
     */
    private static final Correlate blockCorrelate;
    
    /**
     * Example correlate made of function phases.
     */
    private static final Correlate functionCorrelate;
    
    /**
     * Repeating block correlate.
     */
    private static final Correlate repeatingBlockCorrelate;
    
    /**
     * Default correlates.
     */
    private static final GLMCorrelates defaultCorrelates;
    /**
     * Empty correlates used by main to test the path with no correlates and no HRF.
     */
    private static final GLMCorrelates emptyCorrelates;
    
    /**
     * Default confounds.
     */
    private static final GLMConfounds defaultConfounds;
    
    /**
     * Default contrast vectors.
     */
    private static final GLMContrastVector[] defaultContrastVectors;
    
    static
    {
    	try
    	{
    		// Each block phase is (onset, duration). Here they give on-periods 10–20, 30–40, 50–60
    		// and 70–80, which alternate with equal off-periods.
    		final BlockPhase phase1 = new BlockPhase(10, 10); // 10-second phases
			final BlockPhase phase2 = new BlockPhase(30, 10);
			final BlockPhase phase3 = new BlockPhase(50, 10);
			final BlockPhase phase4 = new BlockPhase(70, 10);
			Phase[] phases = new Phase[] { phase1, phase2, phase3, phase4 }; 
			blockCorrelate = new Correlate("BlockCorelate", phases, false); // no t-stats
    		// A function phase is (onset, formula in t). The formula applies from this onset.
    		final Phase phase5 = new FunctionPhase(80.0f, "exp(-t/20)"); // 20-second decay constant
			final Phase phase6 = new FunctionPhase(90.0f, "sin(t/20)"); // 20-second period
			phases = new Phase[] { phase5, phase6 }; 
			functionCorrelate = new Correlate("FunctionCorrelate", phases, true); // t-stats requested
			
			// A repeating block is (restFirst, rest, stimulus). Here one cycle is 18 stimulus plus
			// 10 rest, so 28 units, starting with the stimulus.
			final Phase phase7 = new RepeatingBlockPhase(false, 10.0f, 18.0f); // stimulus first, with 10-second rest and 18-second stimulus periods
			phases = new Phase[] { phase7 }; 
			repeatingBlockCorrelate = new Correlate("RepeatingBlockCorrelate", phases, true); // t-stats requested
    	}
    	catch ( InvalidArgumentException e )
    	{
    		// Fixed example values; a rejection here stops class loading.
    		throw new InternalError(e.getMessage());
    	}
    	
        defaultConfounds = new GLMConfounds(true, 5); // 5 linear-drift cycles
        
        try
        {
            // This default set combines all three ways of defining a correlate: block, function
            // and repeating block.
            defaultCorrelates = new GLMCorrelates(new Correlate[] { blockCorrelate, functionCorrelate, repeatingBlockCorrelate }, GLMCorrelates.TUnits.SCAN,
            		new HRFParams(6.0, 1.0, 16.0, 1.0, 6.0, 0.0, 64.0));
            
            // An empty correlate set with no HRF. It is written without an HRF element and with an
            // empty Correlates element.
            emptyCorrelates = new GLMCorrelates(new Correlate[] { }, GLMCorrelates.TUnits.SCAN, (HRFParams)null);
        
            defaultContrastVectors = new GLMContrastVector[]
        		{
            		new GLMContrastVector("ContrastVect1", new float[] { 1.0f, 0.0f, -1.0f }),
            		new GLMContrastVector("ContrastVect2", new float[] { 0.0f, 0.0f, -1.0f }),
            		new GLMContrastVector("ContrastVect3", new float[] { 1.0f, -0.5f, -0.5f })
        		};
        } 
        catch (InvalidArgumentException e)
        {
            e.printStackTrace();
            // The defaults are fixed values, so a failure here stops class loading.
            throw new InternalError(e.getMessage());
        }
    }
    
    /**
     * Constructor.
     * @param correlates the Correlates for this specification.
     * @param confounds the Confounds for this specification (may be null if not required).
     * @param contrastVectors the Contrast Vectors for this specification (may be null if not required).
     */
    public GLMSpec(final GLMCorrelates correlates,
    			   final GLMConfounds confounds,
    			   final GLMContrastVector[] contrastVectors)
    {
    	this.correlates = correlates;
    	this.confounds = confounds;
    	this.contrastVectors = contrastVectors;
    }
    
    /**
     * Constructor.
     * @param istream the input stream to read from.
     * @throws IOException if there is an IO error reading from the file or the file is corrupt.
     * @throws SAXParseException if there is an error parsing a GLM specification XML file.
     */
    public GLMSpec(final InputStream istream)
    throws IOException, SAXParseException
    {
        try
        {
            // A new builder is made from the shared factory on each call, so each parse has its
            // own builder and error handler.
            final DocumentBuilder builder = GLMSpec.documentBuilderFactory.newDocumentBuilder();
            builder.setErrorHandler(XmlErrorHandler.HANDLER);

            // parse the XML
            final Document document = builder.parse(istream);
            // Strict checking only affects changes made to the DOM after parsing.
            document.setStrictErrorChecking(true);
            // item(0) returns null when no element has the root name, and that case is reported as
            // a wrong document type.
            final Element rootElement = (Element)(document.getElementsByTagName(ROOT_ELEMENT_NAME).item(0));
            if ( rootElement == null )
                throw new IOException("not a GLM Specification document");
            
            // read the HRF definition from the file
            HRFParams hrfParams = null;
            final NodeList hrfElements = document.getElementsByTagName(HRF_ELEMENT_NAME);
            final int nHRFs = hrfElements.getLength();
            // At most one HRF element is allowed. When there is none, hrfParams stays null and the
            // correlates are built without an HRF.
            if ( nHRFs > 1 )
            	throw new IOException("more than one HRF element is present");
            if ( nHRFs == 1 )
            {
            	// we have an HRF definition
            	hrfParams = new HRFParams((Element)(hrfElements.item(0)));        	
            }
            
            // read the time units from the file
            final String tUnitsText = rootElement.getAttribute(TUNITS_ATTRIBUTE_NAME);
            if ( tUnitsText == null )
            	throw new IOException("time-units specifier not present");
            final TUnits tUnits = GLMCorrelates.TUnits.getInstance(tUnitsText);
            
            // read the correlates from the file
            final NodeList correlatesNodes = document.getElementsByTagName(CORRELATES_ELEMENT_NAME); // get the correlates element
            // A file with no Correlates element is rejected. A Correlates element with zero
            // Correlate children is accepted and gives an empty set, as the second test in main
            // relies on.
            int nCorrelatesSets = correlatesNodes.getLength();
            if ( nCorrelatesSets == 0 )
            	throw new IOException("file contains no correlates");
            if ( nCorrelatesSets > 1 )
            	throw new IOException("file must contain no more than 1 set of correlates");
            
            // Exactly one Correlates element is known to exist at this point.
            final Element correlatesElement = (Element)(correlatesNodes.item(0));
            final NodeList correlatesList = correlatesElement.getElementsByTagName(CORRELATE_ELEMENT_NAME); // get the correlate elements in the correlates element
            final int nCorrelates = correlatesList.getLength(); // nr of correlates
            final Correlate[] theCorrelates = new Correlate[nCorrelates];
            for ( int iCorr = 0; iCorr < nCorrelates; iCorr++ )
            {
            	// iterate over the correlate elements
            	final Element correlateElement = (Element)(correlatesList.item(iCorr)); // get the correlate element
            	
            	// get the correlate name
            	final NodeList nameElements = correlateElement.getElementsByTagName(NAME_NAME);
            	// The DTD already requires one Name per correlate; it is checked again here to
            	// give a clearer message.
            	final int nNames = nameElements.getLength(); // there should only be 1
            	if ( nNames == 0 )
            		throw new IOException("correlate " + (iCorr + 1) + " has no name");
            	if ( nNames > 1 )
            		throw new IOException("correlate " + (iCorr + 1) + " has multiple names");
            	// The name is taken from the text content exactly as written. Surrounding
            	// whitespace is kept.
            	final String name = nameElements.item(0).getTextContent();
            	
            	// read the phases for the correlate
            	final Phase[] correlatePhases;
            	// getElementsByTagName searches all descendants, not only direct children. The
            	// count therefore covers any RepeatingBlock inside this correlate.
            	final NodeList repeatingBlockPhases = correlateElement.getElementsByTagName(REPEATING_BLOCK_ELEMENT_NAME); // get a the repeating block, if any
            	final int nRepeatingBlockPhases = repeatingBlockPhases.getLength();
            	// The DTD allows only one RepeatingBlock, or Phase elements, per correlate. More
            	// than one is reported with its count.
            	if ( nRepeatingBlockPhases > 1 )
            		throw new IOException("correlate " + (iCorr + 1) + " contains " + nRepeatingBlockPhases + " repeating blocks; only 1 is allowed");
            	
        		// set the correlate phases - there is either 1 Repeating block phase or several Block and/or Function phases
            	if ( nRepeatingBlockPhases == 1 )
            	{
            		// get the block parameters
            		final Element repeatingBlockElement = (Element)(repeatingBlockPhases.item(0));
            		// RestFirst is optional. When it is absent or empty it means true. Otherwise
            		// only "true" or "false", in any letter case, is accepted, and any other text
            		// is rejected.
            		final String restFirstText = repeatingBlockElement.getAttribute(REST_FIRST_ATTRIBUTE_NAME);
            		boolean restFirst = true;
            		if ( restFirstText != null && restFirstText.length() > 0 )
            		{
            			if ( restFirstText.equalsIgnoreCase(Boolean.FALSE.toString()) )
            				restFirst = false;
            			else if ( restFirstText.equalsIgnoreCase(Boolean.TRUE.toString()) )
            				restFirst = true;
            			else	
            				throw new IOException("malformed RestFirst: " + restFirstText);
            		}
            		final String restDurationText = repeatingBlockElement.getAttribute(REST_DURATION_ATTRIBUTE_NAME);
            		if ( restDurationText == null || restDurationText.length() == 0 )
        				throw new IOException("rest duration not present for repeating block");
            		final String stimDurationText = repeatingBlockElement.getAttribute(STIMULUS_DURATION_ATTRIBUTE_NAME);
            		if ( stimDurationText == null || stimDurationText.length() == 0 )
        				throw new IOException("stimulus duration not present for repeating block");
        			final float restPeriod;
        			final float stimDuration;
        			try
        			{
        				// Float.valueOf trims surrounding whitespace and accepts forms such as
        				// "18", "1.8e1", "NaN" or "Infinity". No range check is made here.
        				restPeriod = Float.valueOf(restDurationText).floatValue();
        			}
        			catch (NumberFormatException e)
        			{
        				throw new IOException("malformed rest period duration: " + restDurationText);
        			}
        			try
        			{
        				stimDuration = Float.valueOf(stimDurationText).floatValue();
        			}
        			catch (NumberFormatException e)
        			{
        				throw new IOException("malformed stimulus period duration: " + stimDurationText);
        			}
        			// In scans the block is built as the editor builds it, with the scan constructor.
        			correlatePhases = new Phase[] { tUnits == TUnits.SCAN
        				? new RepeatingBlockPhase(Math.round(restPeriod), Math.round(stimDuration), restFirst)
        				: new RepeatingBlockPhase(restFirst, restPeriod, stimDuration) };
            	}
            	else
            	{
            		// ordinary phases
            		final NodeList phaseList = correlateElement.getElementsByTagName(PHASE_ELEMENT_NAME); // get the phase elements in the correlate
            		final int nPhases = phaseList.getLength();
            		// Without a repeating block, a correlate needs at least one Phase. An empty
            		// correlate is rejected.
            		if ( nPhases == 0 )
            			throw new IOException("correlate " + (iCorr + 1) + " contains no phases");
            		correlatePhases = new Phase[nPhases];
            		for ( int iPhase = 0; iPhase < nPhases; iPhase++ )
            		{
            			// iterate over the phase elements
            			final Element phaseElement = (Element)(phaseList.item(iPhase)); // get the phase element
            			
            			// add the block phases
            			final NodeList blockPhases = phaseElement.getElementsByTagName(BLOCK_PHASE_ELEMENT_NAME);
            			final int nBlockPhases = blockPhases.getLength();
            			// A BlockPhase inside the Phase takes precedence; FunctionPhase is only
            			// looked for when there is none. Only the first match is used.
            			if ( nBlockPhases > 0 )
            			{
            				// we have a block phase
                    		final Element blockPhaseElement = (Element)(blockPhases.item(0));
                			final String onsetText = blockPhaseElement.getAttribute(PHASE_ONSET_ATTRIBUTE_NAME);
                			if ( onsetText == null || onsetText.length() == 0 )
                				throw new IOException("phase onset time not present for phase " + (iPhase + 1) + " of correlate " + (iCorr + 1));
                			final String durationText = blockPhaseElement.getAttribute(BLOCK_PHASE_DURATION_ATTRIBUTE_NAME);
                			if ( durationText == null || durationText.length() == 0 )
                				throw new IOException("phase duration not present for phase " + (iPhase + 1) + " of correlate " + (iCorr + 1));

                			final float onset;
                			final float duration;
                			try
                			{
                				onset = Float.valueOf(onsetText).floatValue();
                			}
                			catch (NumberFormatException e)
                			{
                				throw new IOException("malformed onset time for phase " + (iPhase + 1) + " of correlate " + (iCorr + 1) + ": " + onsetText);
                			}
                			try
                			{
                				duration = Float.valueOf(durationText).floatValue();
                			}
                			catch (NumberFormatException e)
                			{
                				throw new IOException("malformed duration for phase " + (iPhase + 1) + " of correlate " + (iCorr + 1) + ": " + durationText);
                			}
                			// Each phase keeps the position its element has in the file.
                			correlatePhases[iPhase] = new BlockPhase(onset, duration);
            			}
            			else
            			{
            				final NodeList functionPhases = phaseElement.getElementsByTagName(FUNCTION_PHASE_ELEMENT_NAME);
                			final int nFunctionPhases = functionPhases.getLength();
                			if ( nFunctionPhases > 0 )
                			{
                				final Element functionPhaseElement = (Element)(functionPhases.item(0));
                    			final String onsetText = functionPhaseElement.getAttribute(PHASE_ONSET_ATTRIBUTE_NAME);
                    			if ( onsetText == null || onsetText.length() == 0 )
                    				throw new IOException("phase onset time not present for phase " + (iPhase + 1) + " of correlate " + (iCorr + 1));
                    			final String functionText = functionPhaseElement.getAttribute(FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME);
                    			if ( functionText == null || functionText.length() == 0 )
                    				throw new IOException("phase expression not present for phase " + (iPhase + 1) + " of correlate " + (iCorr + 1));
                    			final float onset;
                    			try
                    			{
                    				onset = Float.valueOf(onsetText).floatValue();
                    			}
                    			catch (NumberFormatException e)
                    			{
                    				throw new IOException("malformed onset time for phase " + (iPhase + 1) + " of correlate " + (iCorr + 1) + ": " + onsetText);
                    			}
                    			// The formula text is passed on unparsed and is checked only by
                    			// FunctionPhase.
                    			correlatePhases[iPhase] = new FunctionPhase(onset, functionText);
                			}
            			}
            		} // for iPhase ...
            	}
            
            	// The mere presence of a T-stats element, empty as the DTD requires, turns
            	// t-statistics on. When it is absent they are off.
            	final NodeList tStatsPhases = correlateElement.getElementsByTagName(T_STATS_NAME);
            	final int nTStatsPhases = tStatsPhases.getLength();
            	final boolean outputTStats;
            	if ( nTStatsPhases > 0 )
            		outputTStats = true;
            	else
            		outputTStats = false;
            	
        		// create the correlate and add it to the correlates
            	theCorrelates[iCorr] = new Correlate(name, correlatePhases, outputTStats);
            
            } // for iCorr ...
            
            // The HRF and time units read above go to the correlates as a whole, not to each
            // correlate.
            this.correlates = new GLMCorrelates(theCorrelates, tUnits, hrfParams);
            
            // read the confounds from the file
            final NodeList confoundsNodes = document.getElementsByTagName(CONFOUNDS_ELEMENT_NAME); // get the confounds element
            int nConfoundsSets = confoundsNodes.getLength();
            if ( nConfoundsSets > 1 )
            	throw new IOException("more than one set of confounds is present");
            if ( nConfoundsSets == 1 )
            {
	            final Element confoundsElement = (Element)(confoundsNodes.item(0));
	            // Confounds are optional. When absent, the field is null and nothing is written
	            // for them.
	            confounds = new GLMConfounds(confoundsElement);
            }
            else
            	confounds = null;
            
            // read the contrast vectors from the file
            final NodeList contrastVectorsNodes = document.getElementsByTagName(CONTRAST_VECTORS_ELEMENT_NAME); // get the contrast vectors element
            int nContrastVectorsSets = contrastVectorsNodes.getLength();
            if ( nContrastVectorsSets > 1 )
            	throw new IOException("more than one set of contrast vectors is present");
            if ( nContrastVectorsSets == 1 )
            {
            	final Element contrastVectorsElement = (Element)(contrastVectorsNodes.item(0));
                final NodeList contrastVectorList = contrastVectorsElement.getElementsByTagName(CONTRAST_VECTOR_ELEMENT_NAME); // get the contrast vectors
                final int nContrastVectors = contrastVectorList.getLength();
                // At most 10 contrast vectors are accepted. The 11th or later makes the whole file
                // fail.
                if ( nContrastVectors > 10 )
                	throw new IOException("too many contrast vectors are present (maximum=10)");
                // An empty ContrastVectors element gives a zero-length array, which differs from
                // null when the element is absent.
                contrastVectors = new GLMContrastVector[nContrastVectors];
                for ( int iCV = 0; iCV < nContrastVectors; iCV++ )
                {
                    final Element contrastVectorElement = (Element)(contrastVectorList.item(iCV));
                	final NodeList contrastVectorNameList = contrastVectorElement.getElementsByTagName(NAME_NAME); // get the contrast Vector names
                	final int nContrastVectorNames = contrastVectorNameList.getLength();
                	// Each contrast vector needs exactly one Name.
                	if ( nContrastVectorNames < 1 )
                		throw new IOException("contrast vector name not present");
                	if ( nContrastVectorNames > 1 )
                		throw new IOException("multiple contrast vector names present");
                	final String contrastVectorName = contrastVectorNameList.item(0).getTextContent();
                	final String weightsText = contrastVectorElement.getAttribute(CONTRAST_WEIGHTS_ATTRIBUTE_NAME); // get the contrast vector weights as a String
                	// Weights are required. An empty attribute counts as missing.
                	if ( weightsText == null || weightsText.length() == 0 )
                		throw new IOException("contrast vector weights not present for " + contrastVectorName);
                	FloatListParser parser = new FloatListParser(weightsText);
                	try
                	{
	                	// The bounds cover the full finite float range, so no weight is rejected
	                	// for its size alone.
	                	final float[] weightsList = parser.getList(-Float.MAX_VALUE, Float.MAX_VALUE); // get the weights
	                	final GLMContrastVector contrastVector = new GLMContrastVector(contrastVectorName, weightsList);
	                	contrastVectors[iCV] = contrastVector;
                	}
                	catch (ParseException e)
                	{
                		throw new IOException("invalid contrast vector weights for " + contrastVectorName + ": " + e.getMessage());
                	}
                } // for iCV ...
            }
            else
            	contrastVectors = null;
        }
        catch (InvalidArgumentException e)
        {
        	// Value errors raised while building phases, correlates or contrast vectors reach the
        	// caller as IOException, alongside the structural errors above.
        	throw(new IOException("error in specification: " + e.getMessage()));
        }
        catch (ParserConfigurationException e)
        {
            throw new InternalError(e.getMessage());
        }
        catch (SAXException e)
        {
            // Any SAXException, parse errors included, is passed on as the cause of an
            // IOException.
            throw new IOException(e);
        }
    }

    /**
     * Write the contents of this GLMSpec to an output stream.
     *
     * @param ostream the output stream.
     *
     * @throws IOException if there was an IO error while writing the GLMSpec.
     */
    void write(final OutputStream ostream)
    throws IOException
    {
        try
        {
            final DocumentBuilder builder = GLMSpec.documentBuilderFactory.newDocumentBuilder();
            builder.setErrorHandler(XmlErrorHandler.HANDLER);
            // Builds the document in memory, so nothing is written if any part fails to build.
            final Document document = builder.newDocument(); // create the XML document in memory
            
            final Comment comment = document.createComment(new ActionHistoryItem("GLMSpec created by Sam").toString()); // add a comment
            document.appendChild(comment);
            
            final Element rootElement = document.createElement(ROOT_ELEMENT_NAME); // the document element
            document.appendChild(rootElement);
            // TUnits is #REQUIRED on the root in the DTD, so it is always written.
            rootElement.setAttribute(TUNITS_ATTRIBUTE_NAME, this.correlates.tUnits.toString()); // set the time units
            // The HRF element is optional in the DTD and is appended only when one is returned. It
            // goes before Correlates, which matches the second alternative of the root content
            // model.
            final Element hrfElement = this.correlates.getHRFElement(document);
            if ( hrfElement != null )
            	rootElement.appendChild(hrfElement);
            
            // add the correlates
            final Element correlatesElement = document.createElement(CORRELATES_ELEMENT_NAME);
            // Correlates is always written, even with zero entries, because both the DTD and the
            // reader require exactly one Correlates element.
            rootElement.appendChild(correlatesElement);
            for ( int iCorr = 0; iCorr < this.correlates.correlates.length; iCorr++ )
            {
            	// Nothing reaches the stream until writeDocument, so failing here on an empty slot
            	// leaves the output stream untouched.
            	if ( this.correlates.correlates[iCorr] == null )
            		throw new IOException("correlate " + (iCorr + 1) + " has not been setup");
            	correlatesElement.appendChild(correlates.correlates[iCorr].getElement(document));
            }
            
            // Confounds are appended before contrast vectors because the DTD fixes that sequence
            // after Correlates.
            if ( this.confounds != null )
            	rootElement.appendChild(this.confounds.getConfoundsElement(document));

            if ( this.contrastVectors != null )
            	rootElement.appendChild(GLMContrastVector.getContrastsElement(this.contrastVectors, document));
            
            GLMSpec.writeDocument(document, ostream);
        }
        catch (ParserConfigurationException e)
        {
            throw new InternalError(e.getMessage());
        }
    }
 
    /**
     * Write a DOM document to an output stream, preceded by the DTD.
     *
     * @param document the document.
     * @param ostream the output stream.
     *
     * @throws IOException if there was an IO error while writing to the OutputStream.
     */
    private static void writeDocument(final Document document, final OutputStream ostream)
    throws IOException
    {
        // The DTD string is written by hand and carries the only XML declaration, which is why the
        // transformer omits its own. Both use ENCODING, so the declared encoding matches the bytes
        // that follow.
        ostream.write(DTD.getBytes(ENCODING));
        try
        {
            final DOMSource source = new DOMSource(document);
            final StreamResult result = new StreamResult(ostream);
            // The transformer writes only the document body, since writeDocument has already sent
            // the declaration and DTD.
            transformer.transform(source, result);
        }
        catch (TransformerException e)
        {
            throw new IOException(e);
        }
    } // end writeDocument method

    /**
     * Return the GLMCorrelates of this GLMSpec.
     * @return the GLMCorrelates.
     */
    public GLMCorrelates getGLMCorrelates()
    {
    	return this.correlates;
    }
    
    /**
     * Return the confounds of this GLMSpec.
     * @return the GLMConfounds.
     */
    public GLMConfounds getGLMConfounds()
    {
    	return this.confounds;
    }
    
    /**
     * Return the contrast vectors of this GLMSpec.
     * @return the GLMContrastVector array.
     */
    public GLMContrastVector[] getGLMContrastVectors()
    {
    	return this.contrastVectors;
    }

	/**
	 * Test method for this class.
	 *
	 * @param args the command line arguments - ignored.
	 */
	public static void main(String[] args)
	{
	    try
	    {
	    	System.out.println("Testing " + GLMSpec.class.getSimpleName());
	    	System.out.println(GLMSpec.class.getSimpleName() + ": DTD is:");
	    	System.out.println(DTD);
	        // Round-trip test: a written spec must parse and validate against the DTD it was
	        // written with.
	        GLMSpec spec = new GLMSpec(defaultCorrelates, defaultConfounds, defaultContrastVectors);
	        
	        System.out.println("Testing writing " + GLMSpec.class.getSimpleName() + ".");

	        ByteArrayOutputStream baos = new ByteArrayOutputStream(); // create an output stream for the XML
	        // Writes once to the console for inspection and once to a buffer that is then read
	        // back.
	        spec.write(System.out);	// test the code
	        spec.write(baos);
	        
	        System.out.println("Testing reading " + GLMSpec.class.getSimpleName() + " from XML.");
	        new GLMSpec(new ByteArrayInputStream(baos.toByteArray()));	// read it back in again
	       
	        // The second pass covers the no-correlate, no-HRF case that the first pass does not.
	        spec = new GLMSpec(emptyCorrelates, defaultConfounds, defaultContrastVectors);
	        
	        System.out.println("Testing writing " + GLMSpec.class.getSimpleName() + ".");
	        
	        baos = new ByteArrayOutputStream(); // create an output stream for the XML
	        spec.write(System.out);	// test the code
	        spec.write(baos);
	        
	        System.out.println("Testing reading " + GLMSpec.class.getSimpleName() + " from XML.");	
	        new GLMSpec(new ByteArrayInputStream(baos.toByteArray()));	// read it back in again	    
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	        System.err.println(GLMSpec.class.getSimpleName() + ": *** FAILED ***");
	        // Any exception in either round trip ends the run with the unit-test failure status.
	        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
	    }
	    System.err.println(GLMSpec.class.getSimpleName() + ": *** PASSED ***");
	} // end of main method

} // end of GLMSpec class
