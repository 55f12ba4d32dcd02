package oracle.ord.dicom.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomSaxHandler;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class contains a set of methods that coordinate the java core
 * with the SQL layer called by Media Plugins. 
 *
 */
public class DicomAdapter
{
    private static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.adapter.DicomAdapter"));
    private static SAXParser saxParser = null;
    private static DicomSaxHandler saxHandler = null;

    /**
     * Add mandatory tags to the required tag list
     * @param tagList - the required tag list
     * @return the tag list with the mandatory tags added
     */
    static DicomLocatorPathGroup addMandatoryTags(DicomLocatorPathGroup tagList)
    {
        return DicomLocatorPathGroup.merge
                   (tagList, DicomContext.getContext().getMandatoryTagList());
    }

    /**
     * Constructor of a DicomObj
     * @param blob - the BLOB object to read from
     *        metaData - attributes representation in xml format
     *        goBinary - if true, extract the binary from the BLOB
     * @return a DICOM object
     */
    static DicomObj createDicomObject
        (BLOB blob, CLOB metaData, BLOB extensionBlob, DicomLocatorPathGroup lpg,
         boolean goBinary) throws DicomException, SQLException
    {
        Object lock = null;
        DicomObj obj;
        if (goBinary) {
            // Need to parse the input stream to extract attributes
            s_log.finest("Extracting the attributes from the binary.");
            obj = createDicomObject(blob, lpg);
        } else {
            // Get the attributes and store them in the DicomObj
            s_log.finest("Getting the attributes from the XML document.");
            obj = createDicomObject(metaData, lpg);
        }

        if (extensionBlob != null) {
            // Extension is read directly into the DICOM object
            obj.readExtensionBlob(extensionBlob);
        }
        return obj;

    }

    /**
     * Constructor of a DicomObj
     * @param bfile - the BFILE object to read from
     *        metaData - attributes representation in xml format
     *        goBinary - if true, extract the binary from the BFILE
     * @return a DICOM object
     */
    static DicomObj createDicomObject
                        (BFILE bfile, CLOB metaData, BLOB extensionBlob,
                         DicomLocatorPathGroup lpg, boolean goBinary)
        throws DicomException, SQLException
    {
        Object lock = null;
        DicomObj obj;
        if (goBinary) {
            // Need to parse the input stream to extract attributes
            s_log.finest("Extracting the attributes from the binary.");
            obj = createDicomObject(bfile, lpg);
        } else {
            // Get the attributes and store them in the DicomObj
            s_log.finest("Getting the attributes from the XML document.");
            obj = createDicomObject(metaData, lpg);
        }

        if (extensionBlob != null) {
            // Extension is read directly into the DICOM object
            obj.readExtensionBlob(extensionBlob);
        }
        return obj;

    }

    /**
     * Constructor of a DicomObj
     * @param src - the src BLOB to read from
     * @throws DicomException
     * @return - a DicomObj created from the src BLOB
     */
    static DicomObj createDicomObject(BLOB src)
        throws DicomException
    {
        return createDicomObject(src, DicomAllAttrLPG.getInstance());
    }   

    /**
     * Constructor of a DicomObj
     * @param src - the src BLOB to read from
     * @return - a DicomObj created from the src BLOB
     * @throws DicomException
     */
    static DicomObj createDicomObject(BLOB src, DicomLocatorPathGroup lpg)
        throws DicomException
    {
        Object lock = null;
        DicomObj obj;
        DicomInputStream dis = null;

        // Create the input stream
        try 
        {
            BlobInputStream bis = ImgUtils.getPrivilegedInputStream(src);
            dis = new DicomInputStream(bis);
        }
        catch (IOException ioe)
        {
            throw new DicomException("cannot create blob input stream", ioe, 
                                     53904);
        }
        catch (SQLException sqle)
        {
            throw new DicomException("cannot create blob input stream", sqle,
                                     53910);
        }
        // Create new DicomObj
        obj = new DicomObj(dis);
        obj.setDefaultTagList(lpg);
        obj.parseInputStream();

        return obj;
    }

    /**
     * Constructor of a DicomObj
     * @param src - the src BFILE to read from
     * @throws DicomException
     * @return - a DicomObj created from the src BFILE
     */
    static DicomObj createDicomObject(BFILE src)
        throws DicomException
    {
        return createDicomObject(src, DicomAllAttrLPG.getInstance());
    }   

    /**
     * Constructor of a DicomObj
     * @param src - the src BFILE to read from
     * @return - a DicomObj created from the src BFILE
     * @throws DicomException
     */
    static DicomObj createDicomObject(final BFILE src, final DicomLocatorPathGroup lpg) 
        throws DicomException
    {
        Object lock = null;
        DicomObj obj;
        DicomInputStream dis = null;

        // Create the input stream
        try 
        {
            BfileInputStream bis = ImgUtils.getPrivilegedInputStream(src);
            dis = new DicomInputStream(bis);
        }
        catch (IOException ioe)
        {
            throw new DicomException("cannot create bfile input stream", ioe, 
                                     53904);
        }
        catch (SQLException sqle)
        {
            throw new DicomException("cannot create bfile input stream", sqle,
                                     53910);
        }
        // Create new DicomObj
        obj = new DicomObj(dis);
        obj.setDefaultTagList(lpg);
        obj.parseInputStream();

        return obj;
    }

    /**
     * Constructor of a DicomObj
     * @param metadata  - attributes representation in xml format
     * @throws DicomException 
     * @return - a DicomObj created from the given argument
     */
    static DicomObj createDicomObject(final CLOB metadata) 
        throws DicomException
    {
        try 
        {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<DicomObj>() 
            {
                public DicomObj run() throws DicomException 
                {
                    return createDicomObject(metadata, DicomAllAttrLPG.getInstance());
                }
            });
        }
        catch (PrivilegedActionException pae)
        {
            throw ((DicomException) pae.getException());
        }
    }

    /**
     * Constructor of a DicomObj
     * @param metadata  - attributes representation in xml format
     * @throws DicomException 
     * @return - a DicomObj created from the given argument
     */
    static DicomObj createDicomObject(CLOB metadata, DicomLocatorPathGroup lpg) 
        throws DicomException
    {
        DicomObj obj;

        try
        {
            // Delegate creation to Reader only method
            obj = createDicomObject(metadata.getCharacterStream(), lpg);
        
            return obj;
        }
        catch (Exception exp)
        {
            throw new DicomException("Failed to parse the document. ", exp, 53924);
        }
    }

    /**
     * Constructor of a DicomObj
     * @param metadata - attributes representation in xml format
     * @throws DicomException 
     * @return - a DicomObj created from the given argument
     */
    public static DicomObj createDicomObject(Reader metadata)
        throws DicomException
    {
        return createDicomObject(metadata, DicomAllAttrLPG.getInstance());
    }

    /**
     * Constructor of a DicomObj
     * @param metadata - attributes representation in xml format
     * @throws DicomException 
     * @return - a DicomObj created from the given argument
     */
    private static DicomObj createDicomObject(Reader metadata, final DicomLocatorPathGroup lpg)
        throws DicomException
    {
        Object lock = null;

        DicomObj obj;

        try
        {
            obj = new DicomObj();
            
            InputSource is = new InputSource(metadata);

            if (saxHandler == null) {
                saxHandler = new DicomSaxHandler();
            } else {
                saxHandler.reset();
            }
            
            saxHandler.setDicomObj(obj);
            saxHandler.setRequiredTagList(lpg);

            s_log.finest(new Lazy<String>(){ public String force() {
                return "The required tag list is: " + lpg;
            }});
            
            if (saxParser == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();

                // Do not resolve external entities in the metadata document
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                    // the parser does not support these features
                }

                saxParser = factory.newSAXParser();
            }
            
            saxParser.parse(is, saxHandler);
            
            final DicomObj parsedObj = saxHandler.getDicomObj();
            s_log.finest(new Lazy<String>(){ public String force() {
                return "The size of the DicomObj is " + parsedObj.size();
            }});

            return parsedObj;
        }
        catch (Exception exp) {
            throw new DicomException("Failed to parse the document. ", exp, 53924);
        }
    }

    /**
     * Writes DicomObj attributes, extension into one CLOB and one BLOB obj
     * @param obj        - DicomObj to be saved
     * @param metaData   - the CLOB field where the metadata is written to
     * @param seriesInst - slot 0 is set to SeriesInstanceUID
     * @param stdyInst   - slot 0 is set to StudyInstanceUID
     * @param sopInst    - if not null, slot 0 is set to SOPInstanceUID
     * @param sopClz     - slot 0 is set to SOPClassUID
     * @param extension  - the BLOB field where the extension is written to
     */
    public static void writeObjMetadata(DicomObj obj,
                                        CLOB metaData,
                                        String[] seriesInst,
                                        String[] stdyInst,
                                        String[] sopInst,
                                        String[] sopClz,
                                        BLOB extension) 
        throws DicomException
    {
        sopClz[0] = obj.getSOPClassUID();
        stdyInst[0] = obj.getStudyInstanceUID();
        seriesInst[0] = obj.getSeriesInstanceUID();
        if (sopInst != null)
            sopInst[0] = obj.getSOPInstanceUID();

        obj.setDefaultTagList(DicomContext.getContext().getStoredTagList());

        obj.writeXMLToClob(metaData, "ordcmmp.xml", "ALL");

        obj.writeExtensionBlob(extension);
    }

    /**
     * Get an XML document from a CLOB
     * @param clob - the CLOB field from which the XML document is extracted
     * @param xmlDocDesc - the string describing the xml document
     * @return - the XML document
     * @throws DicomException
     */
    public static XMLDocument getXMLDoc(final CLOB clob, final String xmlDocDesc)
        throws DicomException
    {
        Object lock = null;

        if (clob == null) {
            s_log.severe(new Lazy<String>(){ public String force() {return "clob is null when try to get xml document " + xmlDocDesc;}});
            throw new DicomAssertion("clob is null when try to get xml document " + xmlDocDesc, 
                                     53599);
        }

        try 
        {
            DOMParser parser = new DOMParser();
            parser.setValidationMode(1);
            parser.setPreserveWhitespace(false);
            // External entities in the metadata document resolve to empty content
            parser.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            parser.parse(clob.getCharacterStream());

            // Get the XML document
            XMLDocument xmlDoc = parser.getDocument();
            // Return the XMLDocument object
            return xmlDoc;
        }
        // Any exception here is reported as a parsing failure;
        // the root cause is kept in the log
        catch (Exception exp) 
        {
            s_log.log(Level.SEVERE, "fail to parse metadata", exp);
            throw new DicomException("Invalid " + xmlDocDesc, exp, 53924);
        }
    }

    /**
     * Write XML document in CLOB
     * @param clob - the CLOB field where the XML document is written
     * @param xmlDoc - the document to be stored
     * @throws SQLException, IOException
     */    
    public static void writeXMLDoc(CLOB clob, XMLDocument xmlDoc)
        throws SQLException, IOException
    {
        if (clob == null) {
            s_log.severe("clob is null when try to write xml document");
            throw new DicomAssertion("clob is null when try to write xml document", 
                                     53599);
        }

        if (xmlDoc == null) {
            s_log.severe("xml document is null when try to write xml document");
            throw new DicomAssertion("xml document is null when try to write xml document", 
                                     53599);
        }

        // Write the XML document to the clob
        clob.truncate(0);
        Writer w = clob.setCharacterStream(1);
        try {
            xmlDoc.print(w);
        } finally {
            w.close();
        }
    }

    /**
     * Get a SQL connection
     * @return - a connection instance
     * @throws SQLException
     */    
    static Connection connect() throws SQLException
    {
        return DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    /**
     * Handles exceptions
     * @param e - the caught exception
     * @param eMsg - exception message to return 
     * @return the error code associated with the exception
     */
    static int runErrorHandle(Throwable e, String[] eMsg)
    {
        int sqlErr = 0;
        int errCode = 0;
        if (sqlErr != 0) {
            eMsg[0] = "";
            return sqlErr;
        }
        
        // Look for a model load error in the cause chain
        e = checkModelLoadException(e);
        
        s_log.log(Level.SEVERE, "runtime error caught", e);

        // Get the error code of the exception
        errCode = getErrorCode(e);

        if (errCode > 735) { 
            eMsg[0] = e.getMessage();
            errCode = DicomException.getMappedVal(errCode);
            if (errCode != getErrorCode(e))
                eMsg[0] += ", error <" + getErrorCode(e) + ">";
        }

        return errCode;
    }

    /**
     * Search the cause chain for a model load error (error code 53111)
     * @param t - the caught throwable to be checked
     * @return the throwable in the chain with the model load error code,
     *         or t if there is none
     */
    static Throwable checkModelLoadException(Throwable t)
    {
        Throwable tmp = t;
        
        while (tmp != null) {
            if (getErrorCode(tmp) == 53111) {
                return tmp;
            } else {
                tmp = tmp.getCause();
            }
        }
        
        return t;
    }
    
    /**
     * Given an instance of a throwable, get the associated error code
     * @param t - the error we want to get the error code for
     * @return the error code associated with the given error
     */
    static int getErrorCode(Throwable t)
    {
        int errCode;
        if (t instanceof DicomRuntimeException)
            errCode = ((DicomRuntimeException)t).getErrorCode();
        else if (t instanceof DicomException)
            errCode = ((DicomException)t).getErrorCode(); 
        else if (t instanceof DicomAssertion)
            errCode = ((DicomAssertion)t).getErrorCode();
        else if (t instanceof SQLException)
            errCode = 53910;
        else if (t instanceof ImgException)
            errCode = ((ImgException)t).getErrorCode();
        else if (t instanceof RuntimeImgException)
            errCode = ((RuntimeImgException)t).getErrorCode();
        else
            errCode = 53990; // Uncaught exception   
        return errCode;
    }
    
    /**
     * Get the stack trace from the caught exceptions
     * @param th - the target Throwable
     * @return the string of the target Throwable
     */
    static String getStackTrace(Throwable th)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        th.printStackTrace(pw);
        pw.flush();
        return baos.toString();
    }

}
